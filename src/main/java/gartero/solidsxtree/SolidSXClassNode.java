/*
 * A node tagged with the Class type; it adds no state.
 */
package gartero.solidsxtree;

public class SolidSXClassNode extends SolidSXNode
{
    public SolidSXClassNode(String name, long revision)
    {
        super(name, revision, NodeType.Class);
    }
}
