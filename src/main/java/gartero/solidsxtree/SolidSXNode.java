/*
 * Holds one node of the revision tree: a name, a type, an ID, a parent link, its children, the
 * revisions it appears in and its references. addChildNode sets the child's parent before
 * appending, and getChildren returns the live list, so parent links stay right only for children
 * added through addChildNode. Equality and hash use name and type alone, so nodes of different
 * revisions with the same name and type count as equal, while getNodeByName also asks for the
 * revision. addRevision and addReference skip values already present.
 */
package gartero.solidsxtree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class SolidSXNode implements Serializable
{
    public static enum NodeType
    {
        Root,
        Package,
        Class,
        Constructor,
        Method,
        Field
    }

    protected NodeType type;

    private String name;
    /**
     * Stays 0 until setID is called.
     */
    private long id;
    private SolidSXNode parent;
    private List<SolidSXNode> children = new ArrayList<SolidSXNode>();
    /**
     * Starts with the constructor's revision and keeps revisions in the order added.
     */
    private List<Long> revisions = new ArrayList<Long>();
    private List<SolidSXReference> references = new ArrayList<SolidSXReference>();

    public SolidSXNode(String name, long revision, NodeType type)
    {
        this.name = name;
        this.type = type;
        revisions.add(revision);
    }

    public String getName()
    {
        return name;
    }

    public NodeType getType()
    {
        return type;
    }

    public long getID()
    {
        return id;
    }

    public void setID(long id)
    {
        this.id = id;
    }

    public SolidSXNode getParent()
    {
        return parent;
    }

    public List<SolidSXNode> getChildren()
    {
        return children;
    }

    public SolidSXNode addChildNode(SolidSXNode child)
    {
        child.parent = this;
        children.add(child);
        return child;
    }

    // Returns the child with the given name that belongs to the given revision, else null
    public SolidSXNode getNodeByName(String name, long revision)
    {
        for(SolidSXNode child : children)
        {
            // Both must match, so a same-named child present only in another revision is skipped
            // and the result may be null.
            if(child.name.equals(name) && child.revisions.contains(revision))
                return child;
        }
        return null;
    }

    public void sortChildren()
    {
        // List.sort is stable, so children sharing a name keep their relative order.
        children.sort(Comparator.comparing(SolidSXNode::getName));
    }

    public List<Long> getRevisions()
    {
        return revisions;
    }

    public void addRevision(long revision)
    {
        // Linear search in a List; a repeated revision is ignored, so merging one revision twice
        // adds it once.
        if(!revisions.contains(revision))
            revisions.add(revision);
    }

    public List<SolidSXReference> getReferences()
    {
        return references;
    }

    public void addReference(SolidSXReference reference)
    {
        if(!references.contains(reference))
            references.add(reference);
    }

    // Nodes of different revisions are counterparts when name and type match
    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof SolidSXNode))
            return false;

        SolidSXNode inputObj = (SolidSXNode) obj;
        return name.equals(inputObj.name) && type == inputObj.type;
    }

    @Override
    public int hashCode()
    {
        // Built from the same two fields as equals, so equal nodes always get equal hashes.
        return 73 * name.hashCode() + type.hashCode();
    }
}
