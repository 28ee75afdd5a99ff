/*
 * Builds small trees by hand, each a package p holding given classes, and checks merge and
 * removeRevision through getNodeByPath and getRevisions. mergedTree joins revision 1 holding A
 * with revision 2 holding A and B, so A has a counterpart while B exists only in revision 2.
 */
package gartero.solidsxtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class SolidSXRootNodeTest
{
    // A tree of one revision holding package p with the given classes
    private static SolidSXRootNode tree(long revision, String... classNames)
    {
        SolidSXRootNode root = new SolidSXRootNode(revision);
        SolidSXNode packageNode = root.addChildNode(new SolidSXPackageNode("p", revision));
        for(String className : classNames)
            packageNode.addChildNode(new SolidSXClassNode(className, revision));
        return root;
    }

    private static SolidSXRootNode mergedTree() throws Exception
    {
        SolidSXRootNode merged = tree(1, "A");
        merged.merge(tree(2, "A", "B"));
        return merged;
    }

    @Test
    public void mergeJoinsCounterpartsAndKeepsNodesOfOneRevision() throws Exception
    {
        SolidSXRootNode merged = mergedTree();

        // A merged root reports MERGED instead of a revision number.
        assertEquals(SolidSXRootNode.MERGED, merged.getRevision());
        // A appears once, not once per revision, next to B.
        assertEquals(2, merged.getNodeByPath("p", 1).getChildren().size());
        assertEquals(Arrays.asList(1L, 2L), merged.getNodeByPath("p.A", 2).getRevisions());
        assertEquals(Arrays.asList(2L), merged.getNodeByPath("p.B", 2).getRevisions());
        // B is missing from revision 1, so lookup by that revision yields null.
        assertNull(merged.getNodeByPath("p.B", 1));
    }

    @Test(expected = Exception.class)
    public void mergeRefusesAnAlreadyMergedTree() throws Exception
    {
        // Merging an already merged tree into another must throw.
        tree(3, "A").merge(mergedTree());
    }

    @Test
    public void removeRevisionDropsNodesOfThatRevisionOnly() throws Exception
    {
        SolidSXRootNode merged = mergedTree();
        merged.removeRevision(2);

        // Removing revision 2 drops B, which had no other revision.
        assertEquals(1, merged.getNodeByPath("p", 1).getChildren().size());
        assertEquals(Arrays.asList(1L), merged.getNodeByPath("p.A", 1).getRevisions());
        // A stays but no longer answers to revision 2.
        assertNull(merged.getNodeByPath("p.A", 2));
    }
}
