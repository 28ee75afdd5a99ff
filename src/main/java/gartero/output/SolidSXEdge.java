/*
 * Holds the target node ID of one outgoing edge and the revisions in which it occurs; the
 * constructor records the first revision and addRevision appends more.
 */
package gartero.output;

import java.util.ArrayList;
import java.util.List;

public class SolidSXEdge {

	private long toNodeID;
	private List<Long> revisions;
	
	public SolidSXEdge(long toNodeID, long revision) {
		this.toNodeID = toNodeID;
		revisions = new ArrayList<Long>();
		revisions.add(revision);
	}
	
	public boolean addRevision(long revision) {
		return this.revisions.add(revision);
	}
	
	public long getToNodeID() {
		return toNodeID;
	}
	
	public List<Long> getRevisionList() {
		return this.revisions;
	}
}
