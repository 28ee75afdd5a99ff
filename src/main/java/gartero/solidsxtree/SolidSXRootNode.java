/*
 * Root of a node tree for one revision, or for several revisions merged together. Nodes are found
 * by walking dot-separated names down from the root and are numbered depth-first. merge marks this
 * tree as merged and tags matching nodes with the other tree's revision, while removeRevision
 * strips one revision and prunes nodes left with none.
 */
package gartero.solidsxtree;

import java.util.List;

public class SolidSXRootNode extends SolidSXNode
{
    // Revision value of a tree that holds several merged revisions
    public static final long MERGED = -1;
    
    private long nodeID, revision;

    public SolidSXRootNode(long revision)
    {
        super("Root", revision, NodeType.Root);
        // Every tree starts with this one package child before any other node is added.
        addChildNode(new SolidSXPackageNode("<build-ins>", revision));
        this.revision = revision;
    }

    public SolidSXNode getNodeByPath(String path, long revision)
    {
        SolidSXNode node = this;
        // The dot is escaped because split takes a regex; for "a.b.C" the walk visits a, b, then
        // C, and returns null at the first name not found.
        for(String nodeName : path.split("\\."))
        {
            node = node.getNodeByName(nodeName, revision);
            if(node == null)
                return null;
        }
        return node;
    }

    public boolean nodeExists(String path, long revision)
    {
        return getNodeByPath(path, revision) != null;
    }

    // Numbers all nodes depth-first starting at 1 and returns the node count
    public long updateNodeIDs()
    {
        nodeID = 1;
        setNodeID(this);
        // The counter ends one past the last ID given, so a root with two leaf children numbers 1,
        // 2, 3 and returns 3.
        return nodeID - 1;
    }

    public long getRevision()
    {
        return revision;
    }

    public String getStringRevision()
    {
        if(revision == MERGED)
            return "merged";
        return Long.toString(revision);
    }

    private void setNodeID(SolidSXNode node)
    {
        node.setID(nodeID++);

        for(SolidSXNode child : node.getChildren())
            setNodeID(child);
    }

    public void merge(SolidSXRootNode mergeWith) throws Exception
    {
        if(mergeWith.getRevision() == MERGED)
            throw new Exception("Merge error: could not merge with an already merged file");

        revision = MERGED;
        mergeNode(mergeWith, this, mergeWith.getRevision());
    }

    private void mergeNode(SolidSXNode node, SolidSXNode mergedNode, long revision)
    {
        mergedNode.addRevision(revision);
        
        for(SolidSXNode child : node.getChildren())
        {
            // Matching relies on the node class's equals; unmatched children are added under the
            // merged node, and matched ones are merged recursively.
            int index = mergedNode.getChildren().indexOf(child);

            if(index == -1)
            {
                mergedNode.addChildNode(child);
            }
            else
            {
                mergeNode(child, mergedNode.getChildren().get(index), revision);
            }
        }
    }

    public void removeRevision(long revision)
    {
        removeRevisionFromNode(this, revision);
    }

    // Returns true when the node belongs to no revision anymore and should be removed by its parent
    private boolean removeRevisionFromNode(SolidSXNode node, long revision)
    {
        node.getRevisions().remove(revision);

        if(node.getRevisions().isEmpty())
            return true;

        List<SolidSXNode> children = node.getChildren();
        for(int i = 0; i < children.size(); ++i)
        {
            if(removeRevisionFromNode(children.get(i), revision))
            {
                node.getChildren().remove(i);
                // Step back so the child that shifted into slot i is not skipped.
                i--;
            }
        }

        return false;
    }
}
