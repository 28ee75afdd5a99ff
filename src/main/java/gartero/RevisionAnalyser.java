package gartero;

import java.io.File;
import java.util.List;

import recoder.CrossReferenceServiceConfiguration;
import recoder.ParserException;
import recoder.io.ProjectSettings;
import recoder.io.PropertyNames;
import recoder.java.CompilationUnit;
import recoder.service.DefaultErrorHandler;

import gartero.analyse.SolidSXTree;
import gartero.output.TreeToSolidSX2DB;
import gartero.output.TreeToSolidSX2XML;
import gartero.solidsxtree.SolidSXRootNode;

/**
 * Starts Revision Analyser: analyses the sources of each given revision, merges the trees of several revisions into
 * the first and writes the result as a SolidSX XML file or database.
 */
public class RevisionAnalyser {
	
	public static void main(String[] args) throws Exception {
		// Needs at least four arguments and an even count: mode, output, then one or more revision
		// and folder pairs. For example "xml out/ 1 src" is four.
		if(args.length < 4 || args.length % 2 != 0 || !(args[0].equals("xml") || args[0].equals("db"))) {
			System.err.println("Usage: java -Dinput.path=<class path> -jar revision-analyser.jar <xml|db> <output> <revision> <source folder> [<revision> <source folder> ...]");
			System.exit(1);
		}
		
		// The first revision's tree becomes the tree that every later revision is merged into.
		SolidSXRootNode rootNode = analyse(Long.parseLong(args[2]), args[3]);
		for(int i = 4; i < args.length; i += 2) {
			rootNode.merge(analyse(Long.parseLong(args[i]), args[i + 1]));
		}
		
		if(args[0].equals("xml")) {
			TreeToSolidSX2XML.generateXML(rootNode, args[1]);
		}
		else {
			TreeToSolidSX2DB.generateDB(rootNode, args[1]);
		}
	}
	
	/**
	 * Parses the sources of one revision and generates its tree
	 * @param revision Revision number of the sources
	 * @param sourcePath Folder that holds the sources
	 * @return RootNode of the revision's tree
	 */
	private static SolidSXRootNode analyse(long revision, String sourcePath) throws ParserException {
		CrossReferenceServiceConfiguration crsc = new CrossReferenceServiceConfiguration();
		ProjectSettings settings = crsc.getProjectSettings();
		// The source folder goes in front of the path given by -Dinput.path, so that path still
		// follows it.
		settings.setProperty(PropertyNames.INPUT_PATH, sourcePath + File.pathSeparator + settings.getProperty(PropertyNames.INPUT_PATH));
		if(!settings.ensureSystemClassesAreInPath()) {
			System.err.println("No java.lang.Object found: -Dinput.path must name a Java runtime library such as target/rt.jar");
			System.exit(1);
		}
		
		// Unresolved references are expected: every error is still printed, but the run goes on
		settings.setErrorHandler(new DefaultErrorHandler() {
			@Override
			protected void exitAction() {
			}
		});
		
		// Units are read before the model update so that cross references resolve over every file
		// of the revision.
		List<CompilationUnit> units = crsc.getSourceFileRepository().getAllCompilationUnitsFromPath();
		crsc.getChangeHistory().updateModel();
		return new SolidSXTree().generateTree(crsc, units, revision);
	}
}
