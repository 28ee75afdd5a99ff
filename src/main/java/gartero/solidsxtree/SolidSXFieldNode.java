/*
 * A Field-typed node named after a recoder field that also records the full name of the field's
 * declared type.
 */
package gartero.solidsxtree;

import recoder.abstraction.Field;

public class SolidSXFieldNode extends SolidSXNode
{
    private String fieldType;

    public SolidSXFieldNode(Field f, long revision)
    {
        super(f.getName(), revision, NodeType.Field);
        fieldType = f.getType().getFullName();
    }

    public String getFieldType()
    {
        return fieldType;
    }
}
