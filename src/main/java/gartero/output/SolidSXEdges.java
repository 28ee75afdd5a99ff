package gartero.output;

import java.util.ArrayList;
import java.util.List;

/**
 * The edges of one reference of a node: one edge for each node it points to, with the revisions it is found in.
 */
public class SolidSXEdges {

	private List<SolidSXEdge> edgeList = new ArrayList<SolidSXEdge>();
	
	/**
	 * Adds the revision to the edge that points to the given node, or a new edge when there is none yet.
	 * @param toNodeID ID of the node the edge points to
	 * @param revision Revision in which the edge exists
	 */
	public void addEdge(long toNodeID, long revision) {
		// Keeps at most one edge per target node. The cost of each call grows with the number of
		// edges.
		for(SolidSXEdge edge : edgeList) {
			if(edge.getToNodeID() == toNodeID) {
				edge.addRevision(revision);
				return;
			}
		}
		edgeList.add(new SolidSXEdge(toNodeID, revision));
	}
	
	public List<SolidSXEdge> getEdgeList() {
		return edgeList;
	}
}
