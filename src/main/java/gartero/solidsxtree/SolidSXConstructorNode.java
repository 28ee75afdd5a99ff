/*
 * A method node retyped as Constructor after the method constructor has set it to Method.
 */
package gartero.solidsxtree;

import recoder.abstraction.Constructor;

public class SolidSXConstructorNode extends SolidSXMethodNode
{
    public SolidSXConstructorNode(String name, long revision, Constructor c)
    {
        super(name, revision, c);
        this.type = NodeType.Constructor;
    }
}
