/*
 * A node tagged with the Package type; it adds no state.
 */
package gartero.solidsxtree;

public class SolidSXPackageNode extends SolidSXNode
{
    public SolidSXPackageNode(String name, long revision)
    {
        super(name, revision, NodeType.Package);
    }
}
