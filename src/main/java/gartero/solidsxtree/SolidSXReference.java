/*
 * A serializable link to a dotted node path plus its kind, such as a call, import or inheritance.
 * Equality and hashing both use path and kind, so references work as hash set or map keys.
 */
package gartero.solidsxtree;

import java.io.Serializable;

public class SolidSXReference implements Serializable
{
    private String path;

    private ReferenceType type;

    public static enum ReferenceType
    {
        Import,
        Call,
        Uses,
        Access,
        IsA,
        Inheritance
    }

    public SolidSXReference(String path, ReferenceType type)
    {
        this.path = path;
        this.type = type;
    }

    public String getPath()
    {
        return path;
    }

    public ReferenceType getType()
    {
        return type;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof SolidSXReference))
            return false;

        SolidSXReference inputObj = (SolidSXReference) obj;
        return path.equals(inputObj.path) && type.equals(inputObj.type);
    }

    @Override
    public int hashCode()
    {
        // Combines both fields by multiply-and-add, counting a null field as zero, so it matches
        // the fields equals compares.
        int hash = 7;
        hash = 73 * hash + (this.path != null ? this.path.hashCode() : 0);
        hash = 73 * hash + (this.type != null ? this.type.hashCode() : 0);
        return hash;
    }
}
