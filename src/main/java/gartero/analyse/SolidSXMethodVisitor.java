package gartero.analyse;

import java.util.List;

import recoder.abstraction.Constructor;
import recoder.abstraction.Field;
import recoder.abstraction.Method;
import recoder.abstraction.Type;
import recoder.bytecode.ClassFile;
import recoder.java.Expression;
import recoder.java.SourceVisitor;
import recoder.java.declaration.TypeDeclaration;
import recoder.java.expression.operator.New;
import recoder.java.reference.FieldReference;
import recoder.java.reference.MethodReference;
import recoder.java.reference.TypeReference;
import recoder.service.SourceInfo;

import gartero.solidsxtree.SolidSXMethodNode;
import gartero.solidsxtree.SolidSXReference.ReferenceType;

/**
 * Visits every element of one constructor or method body and records each type, field, method and
 * constructor it names as a reference on the given method node.
 */
public class SolidSXMethodVisitor extends SourceVisitor {
	
	private SourceInfo si;
	
	private SolidSXMethodNode methodNode;
	
	private SolidSXTree solidSXTree;
	
	SolidSXMethodVisitor(SolidSXMethodNode methodNode, SourceInfo si, SolidSXTree solidSXTree) {
		// Define the Method Node to use for the references
		this.methodNode = methodNode;
		
		// Define the SourceInfo
		this.si = si;
		
		this.solidSXTree = solidSXTree;
	}
	
	/**
	 * Returns the full path of the given method
	 * @param m Method representing the method
	 * @return Full path for the method
	 */
	private String getFullMethodPath(Method m) {
		// Keeps the declaring path up to and including the last dot and appends the signature,
		// e.g. "a.B.foo" becomes "a.B.foo(int)". With no dot, lastIndexOf gives -1, so the prefix
		// is empty.
		StringBuilder fullPath = new StringBuilder(m.getFullName().substring(0, m.getFullName().lastIndexOf(".") + 1));
		fullPath.append(solidSXTree.getMethodSignature(m));
		
		return fullPath.toString();
	}
	
	/**
	 * Add uses reference to method node of type reference
	 * @param x Type reference to create reference from
	 */
	public void visitTypeReference(TypeReference x) {
		// The void keyword has no type to reference, so it is skipped.
		if(!x.getName().equals("void")) {
			Type t = si.getType(x);
			solidSXTree.addReference(methodNode, t.getFullName(), t, ReferenceType.Uses);
		}
	}
	
	/**
	 * Add access reference to method node of field reference
	 * @param x Field reference to create reference from
	 */
	public void visitFieldReference(FieldReference x) {
		Field f = si.getField(x);
		
		if(f != null) {
			solidSXTree.addReference(methodNode, f.getFullName(), f, ReferenceType.Access);
		}
		//else the parent is a fieldaccess which is used to access methods from the package (org.junit.Test)
	}
	
	/**
	 * Add call reference to method node of method reference
	 * @param x Method reference to create reference from
	 */
	public void visitMethodReference(MethodReference x) {
		Method m = si.getMethod(x);
		solidSXTree.addReference(methodNode, getFullMethodPath(m), m, ReferenceType.Call);
	}
	
	/**
	 * Add call reference to method node of new
	 * @param x New to create reference from
	 */
	public void visitNew(New x) {
		Type type = si.getType(x);
		List<? extends Constructor> constructorList = null;
		
		if(type instanceof ClassFile) {
			constructorList = si.getConstructors((ClassFile) type);
		}
		else if(type instanceof TypeDeclaration) {
			constructorList = si.getConstructors((TypeDeclaration) type);
		}
		
		// Only add the reference when a constructor was found
		if(constructorList != null) {
			Constructor foundConstructor = null;
			
			// Check if the constructor List contains only 1 constructor
			if(constructorList.size() == 1) {
				foundConstructor = constructorList.get(0);
			}
			// Else loop through all constructors to find the matching constructor
			else if(constructorList.size() > 1) {
				// Builds the same form as getFullMethodPath, e.g. "a.B.B(int, String)". Only a
				// candidate whose path matches this string exactly is used.
				StringBuilder constructorPath = new StringBuilder(type.getFullName());
				constructorPath.append(".").append(type.getName()).append("(");
				if(x.getArguments() != null) {
					for(Expression e : x.getArguments()) {
						// An argument with no resolved type still writes a name, so the argument
						// count in the string stays right.
						String typeName = si.getType(e) == null ? "<unknown type>" : si.getType(e).getName();
						constructorPath.append(typeName);
						constructorPath.append(", ");
					}
					// Drops the ", " left after the last argument.
					constructorPath.delete(constructorPath.length() - 2, constructorPath.length());
				}
				constructorPath.append(")");
				
				for(Constructor c : constructorList) {
					if(getFullMethodPath(c).equals(constructorPath.toString())) {
						foundConstructor = c;
						break;
					}
				}
			}
			
			// Add the constructor call as a reference
			if(foundConstructor != null) {
				solidSXTree.addReference(methodNode, getFullMethodPath(foundConstructor), foundConstructor, ReferenceType.Call);
			}
		}
	}
	
}
