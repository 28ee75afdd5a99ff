/*
 * Writes the node tree under a SolidSXRootNode into a new SQLite database using the SolidSX2 table
 * layout. generateDB numbers the nodes, opens a JDBC connection with auto-commit off and creates
 * the tables. It then walks the tree depth-first, and each node adds its attribute rows, its
 * parent link and one edge per distinct reference target. The helpers share the static statement
 * and counters, which generateDB resets at the start of each run, and everything is committed once
 * at the end.
 */
package gartero.output;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.List;

import gartero.solidsxtree.SolidSXNode;
import gartero.solidsxtree.SolidSXReference;
import gartero.solidsxtree.SolidSXRootNode;

public class TreeToSolidSX2DB {

	/**
	 * Next eid to hand out; it starts at 1 each run and is shared by the edges row and the
	 * edgeattr rows of one edge.
	 */
	private static long edgeID;
	/**
	 * Progress counters: the node count returned by updateNodeIDs, the 1-based index of the node
	 * being written, and the last printed percentage, which starts at -1 so the first value always
	 * prints.
	 */
	private static long numberOfNodes;
	private static long nodesProcessed;
	private static int lastPercentage;
	private static Statement statement;
	
	public static void generateDB(SolidSXRootNode rootNode, String outputPath) {
		System.out.println("STATUS_MESSAGE: Generating SolidSX2 database");
		String filePath = outputPath;
		// A path that does not end in .db (in any case) is used as a prefix: outputPath "out/"
		// with revision string "123" gives "out/123.db".
		if(!filePath.toLowerCase().endsWith(".db")) {
			filePath = String.format("%s%s.db", outputPath, rootNode.getStringRevision());
		}
		
		TreeToSolidSX2DB.edgeID = 1;
		// Must run before the walk so that every node's getID is assigned; its return value is the
		// denominator of the progress percentage.
		TreeToSolidSX2DB.numberOfNodes = rootNode.updateNodeIDs();
		TreeToSolidSX2DB.nodesProcessed = 1;
		TreeToSolidSX2DB.lastPercentage = -1;
		Connection connection = null;
		
		File dbFile = new File(filePath);
		// Removing an old file lets the CREATE TABLE statements start from an empty database
		// instead of failing on existing tables.
		if(dbFile.exists()) {
			dbFile.delete();
		}
		
		try {
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection(String.format("jdbc:sqlite:%s", filePath));
			// With auto-commit off, nothing is stored until the commit below; on an SQLException
			// that commit is skipped and the connection is only closed.
			connection.setAutoCommit(false);
			
			statement = connection.createStatement();
			createTables();			
			
			processSolidSXNode(rootNode, rootNode);
			
			System.out.println(String.format("STATUS_MESSAGE: Writing file %s", filePath));
			connection.commit();
		} catch(ClassNotFoundException cnfe) {
			System.err.println(String.format("ClassNotFoundException: %s", cnfe.getMessage()));
		} catch(SQLException e) {
			System.err.println(String.format("SQLException: %s", e.getMessage()));
		} finally {
			try {
				if(connection != null) {
					connection.close();
				}
			} catch(SQLException e) {
				System.err.println(String.format("SQLException: %s", e.getMessage()));
			}
		}
	}
	
	private static void createTables() throws SQLException {
		statement.executeUpdate("CREATE TABLE edgeattr (eid INTEGER KEY, key STRING, value STRING, type STRING);");
		statement.executeUpdate("CREATE TABLE edges (eid INTEGER PRIMARY KEY, fromnid INTEGER, tonid INTEGER);");
		statement.executeUpdate("CREATE TABLE hierarchy (hid INTEGER, nid INTEGER, parentnid INTEGER, childorder INTEGER);");
		statement.executeUpdate("CREATE TABLE nodeattr (nid INTEGER KEY, key STRING, value STRING, type STRING);");
		statement.executeUpdate("CREATE TABLE information(key TEXT, value);");
		
		statement.executeUpdate("CREATE INDEX edgeattr_eid ON edgeattr (eid)");
		statement.executeUpdate("CREATE INDEX hierarchy_parentnid ON hierarchy (parentnid);");
		statement.executeUpdate("CREATE INDEX hierarchy_parentnid_hid ON hierarchy (parentnid,hid);");
		statement.executeUpdate("CREATE INDEX nodeattr_nid ON nodeattr (nid);");
		
		statement.executeUpdate("INSERT INTO information VALUES('information','Produced by Revision Analyser (developed by Alex Doe and Sam Roe).');");
		statement.executeUpdate("INSERT INTO information VALUES('database format version',2);");
		statement.executeUpdate(String.format("INSERT INTO information VALUES('creation date','%s');", Calendar.getInstance().getTime().toString()));
	}
	
	private static void processSolidSXNode(SolidSXNode node, SolidSXRootNode rootNode) throws SQLException {
		// Example: with 200 nodes the first call gives 1*100/200 = 0 and prints 0%; a line is
		// printed only when the integer percentage changes.
		int calculatedPercentage = (int)((nodesProcessed * 100)/numberOfNodes);
		if(lastPercentage != calculatedPercentage) {			
			System.out.println(String.format("STATUS_VALUE: %d%%", calculatedPercentage));
			lastPercentage = calculatedPercentage;			
		}			
		
		nodesProcessed++;
				
		createNode(node);
		createHierarchy(node);
		
		// Each reference path is looked up in every revision of this node, and the target IDs with
		// their revisions go into SolidSXEdges; each SolidSXEdge returned, with its target ID and
		// revision list, becomes one edge.
		for(SolidSXReference ref : node.getReferences()) {
			SolidSXEdges solidSXEdges = new SolidSXEdges();
			
			for(long revision : node.getRevisions()) {
				SolidSXNode result = rootNode.getNodeByPath(ref.getPath(), revision);
				if(result == null) {
					System.err.println("WARNING: Could not find reference: " + ref.getPath() + " (for revision " + revision + ")");
					continue;
				}
				
				solidSXEdges.addEdge(result.getID(), revision);
			}
			
			for(SolidSXEdge edge : solidSXEdges.getEdgeList()) {
				createEdge(node.getID(), edge.getToNodeID(), ref.getType().toString(), edge.getRevisionList());
			}
		}
		
		for(SolidSXNode child : node.getChildren()) {
			processSolidSXNode(child, rootNode);
		}
	}
	
	private static void createNode(SolidSXNode node) throws SQLException {
		// Quotes in the name are doubled so they stay inside the SQL string literal
		statement.executeUpdate(String.format("INSERT INTO nodeattr VALUES(%d,'name','%s',NULL);", node.getID(), node.getName() == null ? null : node.getName().replace("'", "''")));
		statement.executeUpdate(String.format("INSERT INTO nodeattr VALUES(%d,'type','%s',NULL);", node.getID(), node.getType().toString()));
		statement.executeUpdate(String.format("INSERT INTO nodeattr VALUES(%d,'_icon','%s',NULL);", node.getID(), getIconType(node.getType())));
		statement.executeUpdate(String.format("INSERT INTO nodeattr VALUES(%d,'numberOfRevisions','%d',NULL);", node.getID(), node.getRevisions().size()));
		
		for(long revision : node.getRevisions()) {
			// Each revision becomes its own attribute; for example, revision 57 gives key
			// 'revision57' with value '57'.
			statement.executeUpdate(String.format("INSERT INTO nodeattr VALUES(%d,'revision%d','%d',NULL);", node.getID(), revision, revision));
		}
	}
	
	private static void createHierarchy(SolidSXNode node) throws SQLException {
		if(node.getParent() != null) {
			// Every row uses hierarchy ID 1 and child order 0, and the root is stored with a NULL
			// parent.
			statement.executeUpdate(String.format("INSERT INTO hierarchy VALUES(1,%d,%d,0);", node.getID(), node.getParent().getID()));
		} else {
			statement.executeUpdate(String.format("INSERT INTO hierarchy VALUES(1,%d,NULL,0);", node.getID()));
		}
	}
	
	private static void createEdge(long fromID, long toID, String type, List<Long> revisions) throws SQLException {
		statement.executeUpdate(String.format("INSERT INTO edges VALUES(%d,%d,%d);", edgeID, fromID, toID));
		statement.executeUpdate(String.format("INSERT INTO edgeattr VALUES(%d,'type','%s',NULL);", edgeID, type));
		
		for(long revision : revisions) {
			statement.executeUpdate(String.format("INSERT INTO edgeattr VALUES(%d,'revision%d','%d',NULL);", edgeID, revision, revision));
		}
		
		// The count is 1 for every edge; edgeID advances afterwards so that the next edge gets a
		// new eid.
		statement.executeUpdate(String.format("INSERT INTO edgeattr VALUES(%d,'count',%d,NULL);", edgeID, 1));
		edgeID++;
	}
	
	private static String getIconType(SolidSXNode.NodeType type) {
		// Constructor and Method share one icon, and any type not listed gets an empty string.
		switch(type) {
			case Root:
				return "database";
			case Package:
				return "namespace";
			case Class:
				return "class";
			case Constructor:
			case Method:
				return "method_public";
			case Field:
				return "field";
			default:
				return "";
		}
	}
}
