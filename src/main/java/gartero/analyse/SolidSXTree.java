package gartero.analyse;

import java.util.ArrayList;
import java.util.List;

import recoder.CrossReferenceServiceConfiguration;
import recoder.abstraction.ArrayType;
import recoder.abstraction.ClassType;
import recoder.abstraction.Constructor;
import recoder.abstraction.Field;
import recoder.abstraction.Method;
import recoder.abstraction.PrimitiveType;
import recoder.abstraction.ProgramModelElement;
import recoder.abstraction.Type;
import recoder.abstraction.TypeParameter;
import recoder.convenience.TreeWalker;
import recoder.java.CompilationUnit;
import recoder.java.declaration.ConstructorDeclaration;
import recoder.java.declaration.MethodDeclaration;
import recoder.java.declaration.TypeDeclaration;
import recoder.service.NameInfo;
import recoder.service.SourceInfo;

import gartero.solidsxtree.SolidSXClassNode;
import gartero.solidsxtree.SolidSXConstructorNode;
import gartero.solidsxtree.SolidSXFieldNode;
import gartero.solidsxtree.SolidSXMethodNode;
import gartero.solidsxtree.SolidSXNode;
import gartero.solidsxtree.SolidSXPackageNode;
import gartero.solidsxtree.SolidSXReference;
import gartero.solidsxtree.SolidSXReference.ReferenceType;
import gartero.solidsxtree.SolidSXRootNode;

/**
 * Builds a tree of packages, classes and members for one revision. Referenced elements that are
 * not declared in the units become extra leaf nodes.
 */
public class SolidSXTree {
	
	/**
	 * The root of the java revision
	 */
	private SolidSXRootNode rootNode;
	
	/**
	 * Source info to walk through the syntax tree and add all available references
	 */
	private SourceInfo si;
	
	/**
	 * Name info to add not resolved classes
	 */
	private NameInfo ni;
	
	/**
	 * List that contains all unique references to generate the leaf nodes out of
	 */
	private List<ProgramModelElement> references;
	
	/**
	 * Generate the SolidSXTree with the given CrossReferenceServiceConfiguration and list of compilation units
	 * @param crsc Cross reference service configuration to use for the source info and name info
	 * @param units List of CompilationUnit
	 * @param revision Revision number of the tree
	 * @return RootNode of the solidsxtree
	 */
	public SolidSXRootNode generateTree(CrossReferenceServiceConfiguration crsc, List<CompilationUnit> units, long revision) {
		System.out.println("STATUS_MESSAGE: Generating tree");
		this.rootNode = new SolidSXRootNode(revision);
		this.si = crsc.getSourceInfo();
		this.ni = crsc.getNameInfo();
		this.references = new ArrayList<ProgramModelElement>();
		
		// Order matters. Declared members must exist before processReferences, which only adds
		// nodes for paths not yet in the tree. Sorting runs last so those added leaves are sorted
		// too.
		processCompilationUnits(units);
		processReferences();
		sortNodes(this.rootNode);
		
		return this.rootNode;
	}
	
	/**
	 * Sorts the children of the given node and its children
	 * @param node Node to sort
	 */
	private void sortNodes(SolidSXNode node) {
		node.sortChildren();
		
		for(SolidSXNode child : node.getChildren()) {
			sortNodes(child);
		}
	}
	
	/**
	 * Processes the references and creates the leaf nodes out of them
	 */
	private void processReferences() {
		for(ProgramModelElement pme : this.references) {
			// Unresolved class types get no node.
			if( pme.getFullName().equals("<unknownClassType>")) {
				continue;
			}
			
			// Methods are keyed by signature, e.g. "a.B.foo(int)", so overloads become separate
			// nodes.
			String path = (pme instanceof Method) ? getPath(pme.getFullName()).concat(".").concat(getMethodSignature((Method) pme)) : pme.getFullName();
			boolean isPrimitive = isPrimitive(path);
			if(isPrimitive) {
				// Primitives and arrays of primitives are placed under "<build-ins>".
				path = "<build-ins>." + path;
			}
			
			if(!rootNode.nodeExists(path, rootNode.getRevision())) {
				
				String classPath;
				if(pme instanceof ClassType) {
					// A referenced class is its own class node. For a member, the last segment is
					// stripped to get its class.
					classPath = isPrimitive ? "<build-ins>." + pme.getFullName() : pme.getFullName();
				}
				else {
					classPath = pme.getFullName().contains(".") ? pme.getFullName().substring(0, pme.getFullName().lastIndexOf(".")) : pme.getFullName();
					classPath = isPrimitive ? String.format("<build-ins>.%s", classPath) : classPath;
				}
				
				// Unresolved methods get no node.
				if(classPath.equals("<unknownMethod>")) {
					continue;
				}
				
				SolidSXClassNode classNode = addClassNode(classPath);
				
				if(pme instanceof Field) {
					Field f = (Field) pme;
					classNode.addChildNode(new SolidSXFieldNode(f, rootNode.getRevision()));
				}
				else if(pme instanceof Constructor) {
					Constructor c = (Constructor) pme;
					classNode.addChildNode(new SolidSXConstructorNode(getMethodSignature(c), rootNode.getRevision(), c));
				}
				else if(pme instanceof Method) {
					Method m = (Method) pme;
					classNode.addChildNode(new SolidSXMethodNode(getMethodSignature(m), rootNode.getRevision(), m));
				}
			}
		}
	}
	
	/**
	 * Go through all compilation units and create the tree out of them
	 * @param units List of compilation units
	 */
	private void processCompilationUnits(List<CompilationUnit> units) {
		// Starts at 1 so each unit reports its own completion: with 4 units it prints 25, 50, 75
		// and 100. lastPercentage suppresses repeats when many units round to the same value.
		int unitsProcessed = 1;
		int lastPercentage = -1;
		
		for(CompilationUnit cu : units) {
			int calculatedPercentage = unitsProcessed*100 / units.size();
			if(lastPercentage != calculatedPercentage) {
				System.out.println(String.format("STATUS_VALUE: %d%%", calculatedPercentage));
				lastPercentage = calculatedPercentage;
			}
			unitsProcessed++;
			
			for(TypeDeclaration td : cu.getDeclarations()) {
				if(td instanceof ClassType) {
					processClassType(td);
				}
			}
		}
	}
	
	/**
	 * Process the given classype and return the created SolidSXClassNode
	 * @param ct Classtype to process
	 * @return SolidSXClassNode of the classtype
	 */
	private SolidSXClassNode processClassType(ClassType ct) {
		SolidSXClassNode classNode = addClassNode(ct.getFullName());
		
		for(ClassType inheritClass : ct.getSupertypes()) {
			addReference(classNode, inheritClass.getFullName(), inheritClass, ReferenceType.Inheritance);
		}

		for(Constructor c : ct.getConstructors()) {
			ConstructorDeclaration cd = si.getConstructorDeclaration(c);
			
			// Constructors with no source declaration get no node and are not walked.
			if(cd == null) {
				continue;
			}
			
			SolidSXConstructorNode constructorNode = (SolidSXConstructorNode) classNode.addChildNode(new SolidSXConstructorNode(getMethodSignature(c), rootNode.getRevision(), c));
			
			SolidSXMethodVisitor methodVisitor = new SolidSXMethodVisitor(constructorNode, si, this);
			TreeWalker tw = new TreeWalker(cd);
			// Walks every element below the declaration, so each reference in the body is attached
			// to this node.
			while(tw.next()) {
				tw.getProgramElement().accept(methodVisitor);
			}
		}
		
		for(Field f : ct.getFields()) {
			SolidSXFieldNode fieldNode = (SolidSXFieldNode) classNode.addChildNode(new SolidSXFieldNode(f, rootNode.getRevision()));
			
			addReference(fieldNode, f.getType().getFullName(), f.getType(), ReferenceType.IsA);
		}
		
		for(Method m : ct.getMethods()) {
			MethodDeclaration md = si.getMethodDeclaration(m);
			
			if(md == null) {
				continue;
			}
			
			SolidSXMethodNode methodNode = (SolidSXMethodNode) classNode.addChildNode(new SolidSXMethodNode(getMethodSignature(m), rootNode.getRevision(), m));
			
			if(md.getReturnType() != null) {
				addReference(methodNode, md.getReturnType().getFullName(), md.getReturnType(), ReferenceType.Uses);
			}
			
			for(Type t : md.getSignature()) {
				addReference(methodNode, t.getFullName(), t, ReferenceType.Uses);
			}
			
			SolidSXMethodVisitor methodVisitor = new SolidSXMethodVisitor(methodNode, si, this);
			TreeWalker tw = new TreeWalker(md);
			while(tw.next()) {
				tw.getProgramElement().accept(methodVisitor);
			}
		}
		
		// Nested types are processed recursively. addClassNode places them under the outer class
		// node, because their outer path resolves to a class type.
		for(ClassType classType : ct.getTypes()) {
			processClassType(classType);
		}
		
		return classNode;
	}
	
	/**
	 * Creates a class node out of the given classPath
	 * @param classPath Path of the class to create
	 * @return SolidSXClassNode generated by the class path
	 */
	private SolidSXClassNode addClassNode(final String classPath) {
		// Check if node exists
		SolidSXClassNode node = (SolidSXClassNode) rootNode.getNodeByPath(classPath, rootNode.getRevision());
		
		// Create class and corresponding packages
		if(node == null) {
			SolidSXNode parent = rootNode;
			
			String path = "";
			// Process the parent packages of the class
			for(String nodeName : classPath.contains(".") ? getPath(classPath).split("\\.") : new String[0]) {
				// Add current node name to path
				path = path.isEmpty() ?  nodeName : path.concat(".").concat(nodeName);
				
				SolidSXNode foundNode = parent.getNodeByName(nodeName, rootNode.getRevision());
				if(foundNode == null) {
					if(ni.getClassType(path) != null) {
						parent = parent.addChildNode(new SolidSXClassNode(nodeName, rootNode.getRevision()));
					}
					else {
						parent = parent.addChildNode(new SolidSXPackageNode(nodeName, rootNode.getRevision()));
					}
				}
				else {
					parent = foundNode;
				}
			}
			
			return (SolidSXClassNode) parent.addChildNode(new SolidSXClassNode(getName(classPath), rootNode.getRevision()));
		}
		
		return node;
	}
	
	/**
	 * Adds a new reference to the node on the reference that is represented by the given pme and type
	 * @param node Node that contains the reference
	 * @param ref Reference full path
	 * @param pme ProgrammModelElement that the reference is related to
	 * @param type Type of the reference
	 */
	public void addReference(SolidSXNode node, String ref, ProgramModelElement pme, ReferenceType type) {
		// Check if reference is of build ins type to prefix the path so it can be located
		if(isPrimitive(ref)) {
			// The prefix lets the path be found under the "<build-ins>" node created in
			// processReferences.
			ref = String.format("<build-ins>.%s", ref);
		}
		
		node.addReference(new SolidSXReference(ref, type));
		// Each element is kept once. contains is a linear search, so the cost grows with the
		// number of references.
		if(!this.references.contains(pme)) {
			this.references.add(pme);
		}
	}
	
	/**
	 * Check if the given reference is a primitive (or build-in) type
	 * @param ref Reference name
	 * @return True if the reference is a primitive type
	 */
	private boolean isPrimitive(String ref) {
		// Only the text before the first dot is looked up, or the whole string if there is no dot.
		Type type = ref.contains(".") ? ni.getType(ref.substring(0, ref.indexOf(".")))  : ni.getType(ref);
		if(type instanceof PrimitiveType) {
			return true;
		}
		else {
			// Unwraps nested arrays, e.g. int[][] down to int.
			while(type instanceof ArrayType) {
				type = ((ArrayType)type).getBaseType();
				
				if(type instanceof PrimitiveType) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Get the signature representation for the given method
	 * @param m Method to get the signature name representation from
	 * @return Signature name representation
	 */
	public String getMethodSignature(Method m) {
		StringBuilder name = new StringBuilder(getName(m.getFullName()));
		name.append("(");
		for(Type type : m.getSignature()) {
			// A bounded type parameter is written as the simple name of its first bound: "T
			// extends java.lang.Comparable" gives "Comparable".
			if(getFullSignature(type).startsWith(String.format("%s extends", type.getName()))) {
				name.append(getFullSignature(type).substring(getFullSignature(type).lastIndexOf(".") + 1));
			}
			else {
				name.append(type.getName());
			}
			
			name.append(", ");
		}
		// Removes the trailing ", " only when there was at least one parameter, so a method with
		// none gives "foo()".
		if(!name.toString().endsWith("(")) {
			name.delete(name.length() - 2, name.length());
		}
		name.append(")");
		
		return name.toString();
	}
	
	/**
	 * Get the full signature of the given type: for a type parameter with a bound its name and the full name of its bound
	 * @param type Type to get the full signature from
	 * @return Full signature, such as "T extends java.lang.Comparable", else the full name of the type
	 */
	private String getFullSignature(Type type) {
		if(type instanceof TypeParameter && ((TypeParameter) type).getBoundCount() > 0) {
			return String.format("%s extends %s", type.getName(), ((TypeParameter) type).getSupertypes().get(0).getFullName());
		}
		return type.getFullName();
	}
	
	/**
	 * Get only the path from the given full path
	 * @param fullPath Name that includes the path and the name itself
	 * @return The name of the path
	 */
	private String getPath(String fullPath) {
		// "<unknownMethod>" and names without a dot are returned unchanged.
		return !fullPath.equals("<unknownMethod>") && fullPath.contains(".") ? fullPath.substring(0, fullPath.lastIndexOf(".")) : fullPath;
	}
	
	/**
	 * Get only the name from the given full path
	 * @param fullPath Name that includes the path and the name itself
	 * @return The name
	 */
	private String getName(String fullPath) {
		// With no dot, lastIndexOf gives -1, so the whole string is returned.
		return fullPath.substring(fullPath.lastIndexOf(".") + 1);
	}
	
	/**
	 * Getter for the root node
	 * @return Root node
	 */
	public SolidSXRootNode getRootNode() {
		return this.rootNode;
	}

}
