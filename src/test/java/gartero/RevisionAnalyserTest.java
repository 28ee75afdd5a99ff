/*
 * Each test runs main with a plain argument array, then reads the written dataset into four maps
 * keyed by node or edge ID and checks the built strings by containment only, so extra nodes or
 * edges never fail a test. readXML and readDB fill the same maps, which lets one set of assertions
 * check both formats. JUnit makes a new instance per test, so the maps start empty, and
 * TemporaryFolder gives each test its own output folder.
 */
package gartero;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs Revision Analyser on the sources under src/test/resources and reads the written dataset back as
 * "parent/name type revisions" for each node and "from -> to type revisions" for each edge.
 */
public class RevisionAnalyserTest {
	
	/**
	 * Relative path, so the tests need the project root as working directory.
	 */
	private static final String SOURCES = "src/test/resources/";
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	/**
	 * Node ID to name; edges and node strings look names up here.
	 */
	private Map<String, String> names = new HashMap<String, String>();
	/**
	 * Child node ID to parent node ID.
	 */
	private Map<String, String> parents = new HashMap<String, String>();
	/**
	 * Node ID to the type and revisions, each prefixed by a space, e.g. " Class 1 2".
	 */
	private Map<String, String> nodeValues = new HashMap<String, String>();
	/**
	 * Edge key to "from -> to type revisions".
	 */
	private Map<String, String> edges = new HashMap<String, String>();
	
	@Test
	public void writesOneRevisionAsXML() throws Exception {
		// The output is a folder ending in "/", and the test then reads 1.xml, named after the
		// only revision.
		RevisionAnalyser.main(new String[] { "xml", folder.getRoot() + "/", "1", SOURCES + "revision1" });
		readXML(new File(folder.getRoot(), "1.xml"));
		assertRevision1();
		
		// A named output file is expected to be written under exactly that name, upper-case
		// extension included.
		RevisionAnalyser.main(new String[] { "xml", folder.getRoot() + "/shop.XML", "1", SOURCES + "revision1" });
		assertTrue(new File(folder.getRoot(), "shop.XML").isFile());
	}
	
	@Test
	public void writesOneRevisionAsDB() throws Exception {
		File db = new File(folder.getRoot(), "shop.db");
		RevisionAnalyser.main(new String[] { "db", db.getPath(), "1", SOURCES + "revision1" });
		readDB(db);
		assertRevision1();
	}
	
	@Test
	public void mergesRevisions() throws Exception {
		// Two revisions written to a folder are expected in merged.xml.
		RevisionAnalyser.main(new String[] { "xml", folder.getRoot() + "/", "1", SOURCES + "revision1", "2", SOURCES + "revision2" });
		readXML(new File(folder.getRoot(), "merged.xml"));
		// Book exists in both revisions, hence "1 2"; Magazine and its constructor only in
		// revision 2.
		assertHas(nodes(), "shop/Book Class 1 2", "shop/Magazine Class 2", "Magazine/Magazine(String) Constructor 2");
		assertHas(edges.values(), "add(String) -> Book(String) Call 1 2", "Magazine -> Item Inheritance 2");
	}
	
	@Test
	public void writesTheResolvedPartOfSourcesWithUnresolvedReferences() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Captures warnings printed by the parser's error handler.
		System.setErr(new PrintStream(captured, true));
		try {
			// Order uses Courier, which no source defines; main must finish rather than exit,
			// because the error handler's exitAction does nothing.
			RevisionAnalyser.main(new String[] { "xml", folder.getRoot() + "/", "5", SOURCES + "unresolved" });
		} finally {
			// Restored in finally so later tests print normally even when main throws.
			System.setErr(err);
		}
		assertTrue(captured.toString(), captured.toString().contains("WARNING: Could not find reference"));
		readXML(new File(folder.getRoot(), "5.xml"));
		assertHas(nodes(), "shop/Order Class 5", "Order/send() Method 5");
		// The reference that does resolve still yields its edge.
		assertHas(edges.values(), "send() -> count Access 5");
	}
	
	private void assertRevision1() {
		assertHas(nodes(), "Root/shop Package 1", "shop/Book Class 1", "Book/Book(String) Constructor 1", "Item/getName() Method 1", "Shop/items Field 1");
		assertHas(edges.values(), "add(String) -> Book(String) Call 1", "add(String) -> items Access 1", "items -> List IsA 1", "Book -> Item Inheritance 1", "add() -> count Access 1");
		// A class in the default package sits right under the root, not under a node of its own name
		assertHas(nodes(), "Root/Stock Class 1", "Stock/count Field 1");
		// Guards against a default-package class being nested under a node of its own name.
		assertFalse(nodes().contains("Stock/Stock Class 1"));
	}
	
	private static void assertHas(Collection<String> found, String... expected) {
		for(String e : expected) {
			assertTrue(e + " not in " + found, found.contains(e));
		}
	}
	
	private List<String> nodes() {
		List<String> nodes = new ArrayList<String>();
		for(String nid : names.keySet()) {
			// Builds e.g. "shop/Book Class 1"; the root has no parent entry, so its own string
			// starts with "null/".
			nodes.add(names.get(parents.get(nid)) + "/" + names.get(nid) + nodeValues.get(nid));
		}
		return nodes;
	}
	
	private void nodeAttribute(String nid, String key, String value) {
		if(key.equals("name")) {
			names.put(nid, value);
		}
		else if(key.equals("type") || key.startsWith("revision")) {
			// Appends in reading order, so type then revisions gives " Class" then " Class 1".
			nodeValues.merge(nid, " " + value, String::concat);
		}
	}
	
	private void edgeAttribute(String eid, String fromID, String toID, String key, String value) {
		// Set once, at an edge's first attribute; nodes are read before edges in both readers, so
		// the names are already known.
		edges.putIfAbsent(eid, names.get(fromID) + " -> " + names.get(toID));
		if(key.equals("type") || key.startsWith("revision")) {
			edges.put(eid, edges.get(eid) + " " + value);
		}
	}
	
	private void readXML(File file) throws Exception {
		Element dataset = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		NodeList nodeList = dataset.getElementsByTagName("node");
		NodeList edgeList = dataset.getElementsByTagName("edge");
		// One loop over both lists: indexes below the node count are nodes, the rest are edges
		// shifted by that count.
		for(int i = 0; i < nodeList.getLength() + edgeList.getLength(); i++) {
			boolean isNode = i < nodeList.getLength();
			Element element = (Element) (isNode ? nodeList.item(i) : edgeList.item(i - nodeList.getLength()));
			// Only edges inside a hierarchy element give parent links, from fromnid to tonid.
			if(element.getParentNode().getNodeName().equals("hierarchy")) {
				parents.put(element.getAttribute("tonid"), element.getAttribute("fromnid"));
			}
			// Searches all descendants for attribute elements.
			NodeList attributes = element.getElementsByTagName("attribute");
			for(int j = 0; j < attributes.getLength(); j++) {
				String key = ((Element) attributes.item(j)).getAttribute("key");
				String value = ((Element) attributes.item(j)).getAttribute("value");
				if(isNode) {
					nodeAttribute(element.getAttribute("nid"), key, value);
				}
				else {
					// XML edges carry no ID read here, so the loop index keys them.
					edgeAttribute(Integer.toString(i), element.getAttribute("fromnid"), element.getAttribute("tonid"), key, value);
				}
			}
		}
	}
	
	private void readDB(File file) throws Exception {
		// Try-with-resources closes statement and connection; the SQLite JDBC driver must be on
		// the test classpath.
		try(Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file); Statement statement = connection.createStatement()) {
			ResultSet result = statement.executeQuery("SELECT nid, key, value FROM nodeattr");
			while(result.next()) {
				nodeAttribute(result.getString(1), result.getString(2), result.getString(3));
			}
			result = statement.executeQuery("SELECT nid, parentnid FROM hierarchy");
			while(result.next()) {
				parents.put(result.getString(1), result.getString(2));
			}
			// Ordering by rowid keeps attributes in insertion order, so type precedes revisions as
			// in the XML reader.
			result = statement.executeQuery("SELECT e.eid, fromnid, tonid, key, value FROM edges e JOIN edgeattr a ON a.eid = e.eid ORDER BY a.rowid");
			while(result.next()) {
				edgeAttribute(result.getString(1), result.getString(2), result.getString(3), result.getString(4), result.getString(5));
			}
		}
	}
}
