/*
 * Builds a SolidSX2 XML document from the node tree under a SolidSXRootNode and writes it to a
 * file. generateXML numbers the nodes and creates an in-memory DOM whose SolidSXDataset root holds
 * nodes, hierarchy and edges sections. It then walks the tree depth-first, appending a node
 * element, a parent link and the reference edges for each node. The document and its section
 * elements live in static fields, so createBasicXmlDoc has to run before the walk, and the walk
 * has to finish before writeToFile serializes the whole document.
 */
package gartero.output;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import gartero.solidsxtree.SolidSXNode;
import gartero.solidsxtree.SolidSXReference;
import gartero.solidsxtree.SolidSXRootNode;

/**
 * A class that is able to write a SolidSX XML file.
 */
public class TreeToSolidSX2XML {
	
	/**
	 * The document under construction and its three section elements; createBasicXmlDoc sets them,
	 * and the create helpers append to them.
	 */
	private static Document xmlDoc;
	private static Element nodes;
	private static Element hierarchy;
	private static Element edges;
	/**
	 * Progress counters reset by generateXML: the node count from updateNodeIDs, the 1-based index
	 * of the current node, and the last printed percentage, which starts at -1 so the first value
	 * always prints.
	 */
	private static long numberOfNodes;
	private static long nodesProcessed;
	private static int lastPercentage; 
	
	/**
	 * Start to generate a XML SolidSX2 output file.
	 * 
	 * @param rootNode the rootnode to start the generation at.
	 */
	public static void generateXML(SolidSXRootNode rootNode, String outputPath) {
		System.out.println("STATUS_MESSAGE: Generating SolidSX2 XML");
		// Numbering must happen before the walk because every element uses getID; the returned
		// count drives the percentage.
		TreeToSolidSX2XML.numberOfNodes = rootNode.updateNodeIDs();
		TreeToSolidSX2XML.nodesProcessed = 1;
		TreeToSolidSX2XML.lastPercentage = -1;
		
		createBasicXmlDoc();
		processSolidSXNode(rootNode, rootNode);
		
		String filePath = outputPath;
		// A path without a .xml ending is used as a prefix, so "out/" with revision string "123"
		// writes "out/123.xml".
		if(!filePath.toLowerCase().endsWith(".xml")) {
			filePath = String.format("%s%s.xml", outputPath, rootNode.getStringRevision());
		}
		
		// For such a prefix, the path itself is created as a directory tree before writing.
		if(!outputPath.toLowerCase().endsWith(".xml")) {
			(new File(outputPath)).mkdirs();
		}
		
		writeToFile(filePath);	
	}
	
	private static void createBasicXmlDoc() {
		try {
			xmlDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			
			Element solidSXDataset = xmlDoc.createElement("SolidSXDataset");
			xmlDoc.appendChild(solidSXDataset);
			
			nodes = xmlDoc.createElement("nodes");
			solidSXDataset.appendChild(nodes);
			
			hierarchy = xmlDoc.createElement("hierarchy");
			// A single hierarchy named default is written; it holds parent-to-child edge elements.
			hierarchy.setAttribute("name", "default");
			solidSXDataset.appendChild(hierarchy);
			
			edges = xmlDoc.createElement("edges");
			solidSXDataset.appendChild(edges);
		} catch(ParserConfigurationException pce) {
			System.err.println("ParseConfigurationException: " + pce.getMessage());
		}
	}
	
	private static void processSolidSXNode(SolidSXNode node, SolidSXRootNode rootNode) {
		// Example: with 50 nodes the first node gives 1*100/50 = 2, so the first line printed is
		// 2%; after that a line appears only when the integer value changes.
		int calculatedPercentage = (int)((nodesProcessed * 100)/numberOfNodes);
		if(lastPercentage != calculatedPercentage) {			
			System.out.println(String.format("STATUS_VALUE: %d%%", calculatedPercentage));
			lastPercentage = calculatedPercentage;			
		}			
		
		nodesProcessed++;
		createXmlNode(node.getID(), node.getName(), node.getType(), node.getRevisions());
		
		// The root has no parent, so unlike in the database writer it gets no hierarchy entry.
		if(node.getParent() != null) {
			createHierarchy(node.getParent().getID(), node.getID());
		}
		
		// Each reference path is resolved in every revision of this node; the hits are grouped
		// through SolidSXEdges, and each resulting SolidSXEdge becomes one edge element carrying
		// its revisions.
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
	
	private static void writeToFile(String filePath) {
		System.out.println(String.format("STATUS_MESSAGE: Writing file %s", filePath));
		try {
			// An identity transform serializes the DOM as UTF-8 with indentation; the
			// indent-amount key is a Xalan output property that sets four spaces per level.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			
			StreamResult result = new StreamResult(new File(filePath));			
			transformer.transform(new DOMSource(xmlDoc), result);
		} catch(TransformerException tfe) {
			// Failures are only printed, so generateXML returns normally even when no file was
			// written.
			System.err.println(String.format("TransformerException: %s", tfe.getMessage()));
		}
	}
	
	/**
	 * Children are appended in a fixed order: name, type, _icon, numberOfRevisions, then one
	 * attribute per revision; for example, revisions [3, 7] give numberOfRevisions 2, revision3=3
	 * and revision7=7.
	 */
	private static void createXmlNode(long nodeID, String name, SolidSXNode.NodeType type, List<Long> revisions) {
		Element node = xmlDoc.createElement("node");
		node.setAttribute("nid", Long.toString(nodeID));
		
		Element nameAttribute = xmlDoc.createElement("attribute");
		nameAttribute.setAttribute("key", "name");
		nameAttribute.setAttribute("value", name);
		node.appendChild(nameAttribute);
		
		Element typeAttribute = xmlDoc.createElement("attribute");
		typeAttribute.setAttribute("key", "type");
		typeAttribute.setAttribute("value", type.toString());
		node.appendChild(typeAttribute);
		
		Element iconAttribute = xmlDoc.createElement("attribute");
		iconAttribute.setAttribute("key", "_icon");
		iconAttribute.setAttribute("value", getIconType(type));
		node.appendChild(iconAttribute);
		
		Element numberOfRevisionAttribute = xmlDoc.createElement("attribute");
		numberOfRevisionAttribute.setAttribute("key", "numberOfRevisions");
		numberOfRevisionAttribute.setAttribute("value", Integer.toString(revisions.size()));
		node.appendChild(numberOfRevisionAttribute);
		
		for(Long revision : revisions) {
			Element revisionAttribute = xmlDoc.createElement("attribute");
			revisionAttribute.setAttribute("key", String.format("revision%d", revision));
			revisionAttribute.setAttribute("value", Long.toString(revision));
			node.appendChild(revisionAttribute);
		}
		
		nodes.appendChild(node);
	}
	
	private static String getIconType(SolidSXNode.NodeType type) {
		// This is the same mapping as in the database writer: Constructor and Method share
		// method_public, and unlisted types map to an empty string.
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
	
	private static void createHierarchy(long fromID, long toID) {
		// Here fromnid is the parent's ID and tonid is the child's.
		Element edge = xmlDoc.createElement("edge");
		edge.setAttribute("fromnid", Long.toString(fromID));
		edge.setAttribute("tonid", Long.toString(toID));
		
		hierarchy.appendChild(edge);
	}
	
	private static void createEdge(long fromID, long toID, String type, List<Long> revisions) {
		Element edge = xmlDoc.createElement("edge");
		edge.setAttribute("fromnid", Long.toString(fromID));
		edge.setAttribute("tonid", Long.toString(toID));
		
		Element typeAttribute = xmlDoc.createElement("attribute");
		typeAttribute.setAttribute("key", "type");
		typeAttribute.setAttribute("value", type);
		edge.appendChild(typeAttribute);
		
		// Revisions use the same revision<N> key scheme as node elements, and count below is 1 for
		// every edge.
		for(long revision : revisions) {
			Element revisionAttribute = xmlDoc.createElement("attribute");
			revisionAttribute.setAttribute("key", String.format("revision%d", revision));
			revisionAttribute.setAttribute("value", Long.toString(revision));
			edge.appendChild(revisionAttribute);
		}
		
		Element countAttribute = xmlDoc.createElement("attribute");
		countAttribute.setAttribute("key", "count");
		countAttribute.setAttribute("value", "1");
		edge.appendChild(countAttribute);
		
		edges.appendChild(edge);
	}
}
