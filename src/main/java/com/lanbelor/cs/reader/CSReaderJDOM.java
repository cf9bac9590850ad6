/*
 * Builds code systems from directories of XML files. Public load and reload calls resolve a
 * directory and hand it to _createCS. _createCS first reads the implementation class name and
 * loads any extra classes (_findCSImpl), then creates the code system through CSFactory. Each file
 * is parsed with CSParserJDOM into that code system, and more files are read as named by Inherit
 * objects. Variables and references are resolved, unresolved Link objects are rejected, the
 * language is switched, and afterInitCS is called in a fixed order. The base directory is a
 * mutable static shared by every instance, and the static block registers the COB functions when
 * the class is initialized.
 */
package com.lanbelor.cs.reader;

import com.lanbelor.codesystem.COBOnDemandCleanThread;
import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemNotExistsException;
import com.lanbelor.codesystem.exception.CodeSystemReaderException;
import com.lanbelor.codesystem.model.COB;
import com.lanbelor.codesystem.model.COB.COBFunction;
import com.lanbelor.codesystem.model.COB.COBFunctions;
import com.lanbelor.codesystem.model.COBAttribute;
import com.lanbelor.codesystem.model.COBIteratorFilterClass;
import com.lanbelor.codesystem.model.COBType;
import com.lanbelor.codesystem.model.CS;
import com.lanbelor.codesystem.model.CSFactory;
import com.lanbelor.codesystem.model.IteratorCOB;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.codesystem.model.Link;
import com.lanbelor.codesystem.reader.CSReader;
import com.lanbelor.cs.model.ext.Inherit;
import com.lanbelor.cs.thread.COBReloadThread;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.xml.XmlFileParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.xml.sax.SAXException;

/**
 * Reader implementation that the code system created in _createCS receives as its reader through
 * CSFactory.initCS(..., this).
 */
public class CSReaderJDOM implements CSReader {
	
	/** functions registered at COB for use by code objects */
	public static final COBFunction<String, String> FUNCTION_SYS_PROP = new COBFunction<String, String>() {
		// Takes the argument as a system property key and returns its value, or null when the
		// property is not set.
		@Override
		public String handle(CodeObject cob, String property) {
			return System.getProperty(property);
		}
	};
	
	/**
	 * Ignores its argument and returns the address of the local host as reported by SUtil.
	 */
	public static final COBFunction<String, Object> FUNCTION_LOCAL_IP = new COBFunction<String, Object>() {
		@Override
		public String handle(CodeObject cob, Object notUsed) {
			return SUtil.localHost().getHostAddress();
		}
	};
	
	/**
	 * Ignores its argument and returns the host name of the local host as reported by SUtil.
	 */
	public static final COBFunction<String, Object> FUNCTION_LOCAL_HOST = new COBFunction<String, Object>() {
		@Override
		public String handle(CodeObject cob, Object notUsed) {
			return SUtil.localHost().getHostName();
		}
	};
	
	/**
	 * Ignores its argument and returns a new random UUID string on every call.
	 */
	public static final COBFunction<String, Object> FUNCTION_GENERATE_UUID = new COBFunction<String, Object>() {
		@Override
		public String handle(CodeObject cob, Object notUsed) {
			return UUID.randomUUID().toString();
		}
	};

	static {
		// These registrations run once, when CSReaderJDOM is first initialized, so code objects
		// can call these functions only after this class has been loaded.
		COB.addFunction(COBFunctions.SYS_PROP, FUNCTION_SYS_PROP);
		COB.addFunction(COBFunctions.LOCAL_IP, FUNCTION_LOCAL_IP);
		COB.addFunction(COBFunctions.LOCAL_HOST, FUNCTION_LOCAL_HOST);
		COB.addFunction(COBFunctions.GENERATE_UUID, FUNCTION_GENERATE_UUID);
	}
	
	private static final Logger logger = Logger.getLogger(CSReaderJDOM.class.getName());

	/**
	 * Resolved against the JVM working directory at class initialization, giving
	 * "<cwd>/spiritCfg/cs". Relative cs names, inherit paths and reloads are all looked up under
	 * it.
	 */
	private static String SPIRIT_CODESYSTEM_DIR = new File("spiritCfg").getAbsolutePath() + File.separatorChar + "cs";
	
	/**
	 * Returns true when the named entry under the base directory lists at least one entry.
	 * File.list() returns null for a missing path or a plain file, so both give false. A directory
	 * holding only subdirectories or non-XML files still gives true.
	 */
	public boolean csExists(String cs) {
		if (cs == null) {
			throw new IllegalArgumentException("Given CodeSystemName (DirectoryName) to check existence for is NULL!");
		}
		if (cs.length() == 0) {
			throw new IllegalArgumentException("Given CodeSystemName (DirectoryName) to check existence for is EMPTY!");
		}
		
		File f = new File(SPIRIT_CODESYSTEM_DIR + File.separatorChar + cs);
		
		String[] files = f.list();
		
		if (files == null || files.length == 0) {
			return false;
		}
		
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.lanbelor.codesystem.reader.CSReader#loadCS(java.lang.String)
	 */
	public SpiritCodeSystem loadCS(String cs) throws CodeSystemException{
		// Null and empty names are rejected before any file access.
		if (cs == null) {
			throw new IllegalArgumentException("Given CodeSystemName (DirectoryName) to load is NULL!");
		}
		if (cs.length() == 0) {
			throw new IllegalArgumentException("Given CodeSystemName (DirectoryName) to load is EMPTY!");
		}
	
		// Only existence is checked here. A plain file passes this test and is then handed to
		// _createCS.
		File f = new File(SPIRIT_CODESYSTEM_DIR + File.separatorChar + cs);
		if (!f.exists()) {
			throw new CodeSystemNotExistsException("CodeSystem with name '" + cs + "' not found :" + f.getAbsolutePath());
		}
		
		// each directory is a CodeSystem
		SpiritCodeSystem codeSystem = null;
		try {
			codeSystem = _createCS(f);
			// _createCS returns null when no .xml file was found under the directory, so an empty
			// directory is reported as not found.
			if (codeSystem == null) {
				throw new CodeSystemNotExistsException("CodeSystem with name '" + cs + "' not found :" + f.getAbsolutePath() + " (directory empty ?)");
			}
			// Only a positive reloadScanTime attribute changes the scan time. It is set through a
			// static call on COBReloadThread, not per code system, so the last loaded code system
			// with the attribute wins.
			int reloadTime = codeSystem.getAttrValInt("reloadScanTime", -1);
			if (reloadTime > 0) {
				COBReloadThread.setScanTimeSec(reloadTime);
			}
			return codeSystem;
		}
		catch (CodeSystemException e) {
			throw new CodeSystemReaderException("could not create CS for name '" + cs + "' [" + e.getMessage() + "]", e);
		}
	}

	/**
	 * Unlike loadCS(String), dirStr is used as a path as given, relative to the working directory
	 * when not absolute, not under the base directory. An empty string is not rejected here.
	 */
	public SpiritCodeSystem loadCS(String dirStr, boolean add2ReloadMonitor) throws CodeSystemException {
		if (dirStr == null) {
			throw new IllegalArgumentException("Given CodeSystemName (DirectoryName) to load is NULL!");
		}
	
		File f = new File(dirStr);
		if (!f.exists()) {
			throw new CodeSystemNotExistsException("CodeSystem with name '" + dirStr + "' not found :" + f.getAbsolutePath());
		}
		
		// each directory is a CodeSystem
		SpiritCodeSystem codeSystem = null;
		try {
			codeSystem = _createCS(f);
			if (codeSystem == null) {
				throw new CodeSystemNotExistsException("CodeSystem with name '" + dirStr + "' not found :" + f.getAbsolutePath() + " (directory empty ?)");
			}
			// add2ReloadMonitor is not read.
			int reloadTime = codeSystem.getAttrValInt("reloadScanTime", -1);
			if (reloadTime > 0) {
				COBReloadThread.setScanTimeSec(reloadTime);
			}
			return codeSystem;
		}
		catch (CodeSystemException e) {
			throw new CodeSystemReaderException("could not create CS for name '" + dirStr + "' [" + e.getMessage() + "]", e);
		}
	}

	/**
	 * Builds a fresh code system from the directory named by cs.getKey() under the base directory
	 * and returns it; the passed instance is not changed. Unlike loadCS, reloadScanTime is not
	 * applied and CodeSystemException from _createCS is not wrapped.
	 */
	public SpiritCodeSystem reloadCS(SpiritCodeSystem cs) throws CodeSystemException{
		// A code system first loaded through loadCS(String, boolean) from another location is
		// still reloaded from the base directory.
		File f = new File(SPIRIT_CODESYSTEM_DIR + File.separatorChar + cs.getKey());
		
		logger.debug("load CS :" + f.getAbsolutePath());
		
		// each directory is a CodeSystem
		SpiritCodeSystem reloadedCS = _createCS(f);
			
		if (reloadedCS == null) {
			throw new CodeSystemReaderException("reload failed for " + COBType.CodeSystem + " '" + cs.getKey() + "'");
		}
		
		return reloadedCS;
	}
	
	/**
	 * Parses the data source file registered for cl into the code list.
	 */
	public void loadCL(CodeList cl, SpiritCodeSystem cs) throws CodeSystemException {
		logger.debug("loadCL: '" + cl.getKey() + "'");
		File csFile = (File)CSFactory.getDataSrcRef(cl);
		try {
			Document jDomDoc = new XmlFileParser().readWithJDom(csFile);
			logger.trace("csFile :" + csFile.getAbsolutePath());
			// The reference and variable lists are fresh and empty, so nothing is shared with the
			// lists built when the whole code system was created.
			new CSParserJDOM(cs, jDomDoc, csFile, new ArrayList<CodeObject>(), new ArrayList<CodeObject>()).parse(cl);
		} catch (JDOMException e) {
			throw new CodeSystemException("unable to load CL:" + cl.getKey(), e);
		} catch (IOException e) {
			throw new CodeSystemException("unable to load CL:" + cl.getKey(), e);
		}
	}
	
	@SuppressWarnings("unused")
	private SpiritCodeSystem createCS(File subDir) throws CodeSystemException{
		return _createCS(subDir);
	}
	
	private SpiritCodeSystem _createCS(File subDir) throws CodeSystemException{
		ArrayList<File> xmlFiles = new ArrayList<File>();
		// Collects the .xml files of the directory into xmlFiles; their order decides parse order.
		FileSystemUtil.listFiles(subDir, ".xml", xmlFiles, true);
		
		// Returning null instead of throwing lets the callers choose their own "not found" error.
		if (xmlFiles.size() == 0){
			logger.trace("_createCS: ignoring empty CS-Dir: " + subDir.getAbsolutePath());
			return null;
		}
		
		// Start time despite its name; used for the total elapsed time logged at the end.
		long stop = System.currentTimeMillis();
		
		// Must run before initCS, since it supplies the implementation class and registers the
		// .loadClass classes that parsing may need.
		String implClass = _findCSImpl(subDir);
		logger.info("CS <" + subDir.getName() + "> create " + COBType.CodeSystem + " with implClass from file '" + implClass + "'");
		// The directory name becomes the code system key, which reloadCS later uses to find the
		// directory again.
		SpiritCodeSystem cs = CSFactory.initCS(subDir.getName(), implClass, this);
		((CS)cs).setName(subDir.getName());
		((CS)cs).setCsDir(subDir.getAbsolutePath());
		
		ArrayList<CodeObject> _mapCLR = new ArrayList<CodeObject>();
		ArrayList<CodeObject> mapVariables = new ArrayList<CodeObject>();
		CSParserJDOM parser = null;
		
		logger.info("CS <" + subDir.getName() + "> having '" + xmlFiles.size() + "' files to read");
		Iterator<File> itXmlFiles = xmlFiles.iterator();
		while(itXmlFiles.hasNext()){
			File csFile = itXmlFiles.next();
			
			try {
				// Every file adds to the same cs and the same two lists, so resolution later
				// covers all files even though only the last parser is kept. Any failure stops the
				// whole load and names the file.
				parser = _readFile(csFile, cs, _mapCLR, mapVariables);
			}
			catch(Throwable e) {
				throw new CodeSystemReaderException("Unable to read CSFile :" + csFile.getAbsolutePath() + " [" + e.getMessage() + "]", e);
			}
		}
	
		// Inherit objects are searched among the code system's children only after all files of
		// the directory have been parsed.
		IteratorCOBImpl<Inherit> inherits = new IteratorCOBImpl<Inherit>(cs.getChilds(), new COBIteratorFilterClass(Inherit.class)){};
		
		int inheritsCnt = inherits.calculateCount();
		
		logger.info("CS <" + subDir.getName() + "> having '" + inheritsCnt + "' inherits for CS :" + cs.getName());
		
		for(Inherit i : inherits){
			logger.debug("createCS: read inherit :" + i.toString());
			
			// process single files
			String file = i.getFile();
			String watchFile = i.getWatchFile();
			
			// A watch file starting with "/" is taken as absolute; otherwise it is resolved under
			// the base directory, not the code system's own directory. It is added to filesWatched
			// only if not already present.
			if (watchFile != null) {
				logger.debug("createCS: inherit watchFile :" + watchFile + " TO :" + subDir.getName());
				if (watchFile.startsWith("/")){
					//absolute csFile
					watchFile = new File(watchFile).getAbsolutePath();
				}
				else{
					//relative csFile
					watchFile = new File(SPIRIT_CODESYSTEM_DIR,watchFile).getAbsolutePath();
				}
				if (!cs.filesWatched().contains(watchFile)) {
					cs.filesWatched().add(watchFile);
				}
			}
			
			// Resolved like the watch file. A directory is rejected, while a missing file is only
			// caught when parsing fails, and that error is wrapped with the path.
			if(file != null){
				logger.debug("createCS: inherit file :" + file + " TO :" + subDir.getName());
				if (file.startsWith("/")){
					//absolute csFile
					File f = new File(file);
				
					if (f.isDirectory()){
						throw new CodeSystemReaderException("Unable to read inherited CSFile :" + f.getAbsolutePath() + ", - inherited file is a directory");
					}
					
					logger.debug("createCS: inherit file :" + f.getAbsolutePath() + " TO :" + subDir.getName());
					
					try{
						parser = _readFile(f, cs, _mapCLR,mapVariables);
					}
					catch(Throwable e){
						throw new CodeSystemReaderException("Unable to read inherited CSFile :" + f.getAbsolutePath(),e);
					}
				}
				else{
					//relative csFile
					File f = new File(SPIRIT_CODESYSTEM_DIR,file);
					
					if (f.isDirectory()){
						throw new CodeSystemReaderException("Unable to read inherited CSFile :" + f.getAbsolutePath() + ", - inherited file is a directory");
					}
					
					logger.debug("createCS: inherit file :" + f.getAbsolutePath() + " TO :" + subDir.getName());
					
					try{
						parser = _readFile(f, cs, _mapCLR,mapVariables);
					}
					catch(Throwable e){
						throw new CodeSystemReaderException("Unable to read inherited CSFile :" + f.getAbsolutePath(),e);
					}
				}
			}
			
			// process directories
			String dir = i.getDir();
			
			// The inherited directory must exist as a directory. All of its .xml files are parsed
			// into the same cs and lists, in listing order.
			if(dir != null){
				logger.debug("createCS: inherit dir :" + dir + " TO :" + subDir.getName());
				ArrayList<File> files = new ArrayList<File>();
				
				if (dir.startsWith("/")){
					//absolute csDir
					File f = new File(dir);
				
					if (!f.isDirectory()){
						throw new CodeSystemReaderException("Unable to read inherited CSDir :" + f.getAbsolutePath() + ", - inherited dir is NO directory");
					}
					
					FileSystemUtil.listFiles(f, ".xml", files,true);
				}
				else{
					//relative csDir
					File f = new File(SPIRIT_CODESYSTEM_DIR,dir);
					
					if (!f.isDirectory()){
						throw new CodeSystemReaderException("Unable to read inherited CSDir :" + f.getAbsolutePath() + ", - inherited dir is NO directory");
					}
					
					FileSystemUtil.listFiles(f, ".xml", files,true);
				}
				
				for(File f : files){
					try{
						logger.debug("createCS: inherit file :" + f.getAbsolutePath() + " TO :" + subDir.getName());
						parser = _readFile(f, cs, _mapCLR,mapVariables);
					}
					catch(Throwable e){
						throw new CodeSystemReaderException("Unable to read inherited CSFile :" + f.getAbsolutePath(),e);
					}
				}
			}
		}
		
		// Counts are taken before resolution and are passed to setCountStat as statistics.
		int vars = mapVariables.size();
		int clrs = _mapCLR.size();
		
		// Resolution runs once, through the last parser, after every file has been read. Variables
		// are resolved before the two reference passes, in this order.
		if (parser != null) {
			logger.info("CS <" + cs.getName() + "> having '" + mapVariables.size() + "' variables and '" + _mapCLR.size() + "' references to resolve");
			parser.resolveVariables();
			parser._replaceCLR(false, false);
			parser._replaceCLR(true, true);
		}
		
		// Any Link object still present after resolution counts as unresolved. The walk below only
		// logs what each link would point to.
		long stopL = System.currentTimeMillis();
		List<Link> links = new ArrayList<Link>();
		cs.findObjects(new COBIteratorFilterClass(Link.class), links, false);
		logger.debug("checked unresolved links :" + links.size() + ", in :" + (System.currentTimeMillis() - stopL));

		// Each link path is split on "/" and walked from the code system. For example, "a/b" looks
		// up "a" under the CS with the link's type, then "b" under that result. The first missing
		// step throws with its name.
		for (Link l : links) {
			logger.error(l);
			logger.error("having LINK - (resolved:" + (l.getReference() == null ? "" : l.getReference().isResolved()) + " => " + l.buildCfgHierarchyInfo() + " -> " + l.toStringShort() + " in parent :" + (l.getParent() != null ? l.getParent().buildCfgHierarchyInfo() : "null"));
			String[] refs = null;
			if (l.getAttrVal("link") != null) {
				refs = l.getAttrVal("link").split("/");
			}
			else if (l.getAttrVal("linkChilds") != null) {
				refs = l.getAttrVal("linkChilds").split("/");
			}
			else {
				// A Link object without either attribute cannot be walked and stops the load.
				throw new CodeSystemException("you must use link or linkChilds attribute in a Link COB :" + l.buildCfgHierarchyInfo());
			}
			CodeObject refCL = null;
			for (int i = 0; i < refs.length; i++) {
					CodeObject parent = refCL != null ? refCL : l.getCS();
					refCL = CSFactory.getCodeObject(parent, refs[i], l.getType());
					if (refCL == null) {
						throw new CodeSystemReaderException("referenced COB '" + l.getAttrVal("link") + ":" + l.getType() + " refStep '" + refs[i] + "' not found in parent " + parent.getType() + "[" + parent.getKey() + " referencedIN :" + l.getParent().getKey());
					}
			}
			logger.error("resolvedLink would be :" + refCL);
			logger.error("link path :" + l.buildCfgHierarchyInfo());
			logger.error("link parent :" + l.getParent().toStringShort());
			
		}
		// Even when every path walk succeeds, remaining links fail the load.
		if (links.size() > 0) {
			throw new CodeSystemException("having unresolved LINKS :" + links);
		}
		
		// switch to the language set as lang attr of the CS
		String lang = cs.getAttrVal(COBAttribute.lang.name());
		
		// Keyed by the object's hashCode as a string, so each object is entered into at most one
		// list.
		HashMap<String, String> called = new HashMap<String, String>();
		ArrayList<CodeObject> prioInitList = new ArrayList<CodeObject>();
		ArrayList<CodeObject> reverseOrderList = new ArrayList<CodeObject>();
		// Added first so that the reverse loop calls the code system itself last.
		reverseOrderList.add(cs);
		createReverseOrderList(cs.iteratorChilds(), reverseOrderList, prioInitList,called,false);
		
		HashMap<String,String> hashCheckLang = new HashMap<String, String>();
		// The language is switched before any afterInitCS call, so initialization sees the chosen
		// language.
		LangUtil.switchLangInCOB(cs, null, lang,hashCheckLang );
		
		////call first prioInit classes
		for(int j = prioInitList.size()-1; j >=0; j--){
			CodeObject cob = prioInitList.get(j);
			if (!cob.isAfterInitCsCalled()) {
				((COB)cob).afterInitCS();
			}
		}
		
		//call afterInitCS reverse inheritence order
		for(int j = reverseOrderList.size()-1; j >= 0;j--){
			CodeObject cob = reverseOrderList.get(j);
			if (!cob.isAfterInitCsCalled()) {
				((COB)cob).afterInitCS();
			}
		}
		
		//throw away language not set as lang attr
		COBOnDemandCleanThread.instance().unloadLangLanguage(lang);
				
		((CS)cs).setCountStat(inheritsCnt, clrs, vars);
		
		// Total time from the start of _createCS, after listing the XML files.
		logger.info(((CS)cs).toCountString() + " - fully created in :" + (System.currentTimeMillis() - stop) + ".ms");
		
		return cs;
	}

	/**
	 * Walks the tree depth-first, adding each object before its children. Objects with a non-null
	 * reference are skipped along with their subtree. Once an object is a prio-init class, it and
	 * all its descendants go to prioInitList, because callPrioChilds stays true below it.
	 */
	private void createReverseOrderList(IteratorCOB<CodeObject> childs,ArrayList<CodeObject> reverseOrderList,ArrayList<CodeObject> prioInitList,HashMap<String,String> called,boolean callPrioChilds){
		for(CodeObject c : childs){
			if (c.getReference() == null){
				if (!called.containsKey(c.hashCode()+"")){
					called.put(c.hashCode()+"", null);
					if (!callPrioChilds && !COBClassModel.instance().isPrioInitClass(c)){
						reverseOrderList.add(c);
						createReverseOrderList(c.iteratorChilds(),reverseOrderList,prioInitList,called,false);
					}else{
						prioInitList.add(c);
						createReverseOrderList(c.iteratorChilds(),reverseOrderList,prioInitList,called,true);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the trimmed content of the single csImpl file, or null when there is none. It also
	 * loads and registers every class named in .loadClass files of the directory.
	 */
	private String _findCSImpl(File subDir) throws CodeSystemException{
		logger.trace("_findCSImpl for subDir :" + subDir.getAbsolutePath());
		
		String implClass = null;
		ArrayList<File> csImpl = new ArrayList<File>();
		FileSystemUtil.listFiles(subDir, "csImpl", csImpl,false);
		
		// More than one csImpl file is an error, since the choice would be ambiguous.
		if (csImpl.size() > 1){
			throw new CodeSystemException("multiple csImpl files found in :" + csImpl);	
		}
		else if (csImpl.size() == 1){
			try{
				implClass = new String(FileSystemUtil.readFromFile(csImpl.get(0))).trim();
				logger.trace("CS impl class read from .csImpl is :" + implClass);
			}
			catch(Throwable e){
				throw new CodeSystemException(e);
			}
		}
		else{
			logger.trace("no .csImpl found in  :" + subDir.getAbsolutePath());
		}
		
		ArrayList<File> loadExtClasses = new ArrayList<File>();
		FileSystemUtil.listFiles(subDir, ".loadClass", loadExtClasses, false);
		logger.trace("found '" + loadExtClasses.size() + "' .loadClass files" + implClass + " for subDir :" + subDir.getAbsolutePath());
		for(File f : loadExtClasses){
			try{
				// Each non-blank line is a class name, or "name,class": the class is registered
				// under name and loaded.
				// Lines end in "\n" or "\r\n".
				String[] classesToLoad = new String(FileSystemUtil.readFromFile(f)).split("\r?\n");
				for(String c : classesToLoad){
					if (c.trim().length() != 0){
						// Only the first two comma-separated fields are used, and they are not
						// trimmed, so spaces around the comma become part of the name or class.
						String[] registerCOB = c.split(",");	
						if (registerCOB.length > 1){
							COBClassModel.instance().addClassDef(registerCOB[0],registerCOB[1]);
							logger.trace("registeredCOB '" + registerCOB[0] + "' loading .loadClass " + registerCOB[1]);
							// newInstance runs the class's static initializer and needs an
							// accessible no-argument constructor. The instance itself is
							// discarded.
							Class.forName(registerCOB[1]).newInstance();
						}
						else{
							logger.trace("loading .loadClass " + c);
							Class.forName(c).newInstance();
						}
					}
				}
			}
			catch(Exception e){
				// Any failing line, such as an unknown class, stops the whole code system load.
				throw new CodeSystemException("unable to laod .loadClass file '" + f.getAbsolutePath() + "' msg :" + e.getMessage(),e);
			}
		}
		
		return implClass;
	}
	
	/**
	 * A new parser is made per file. parse() adds objects to cs and appends to the shared lists,
	 * and the parser is returned so the caller can run resolution through it.
	 */
	private CSParserJDOM _readFile(File csFile,SpiritCodeSystem cs,ArrayList<CodeObject> mapCLR,ArrayList<CodeObject> mapVariables) throws JDOMException, IOException, ParserConfigurationException, SAXException, CodeSystemException{
		logger.debug("_readFile: " + csFile.getAbsolutePath());
		Document jDomDoc = new XmlFileParser().readWithJDom(csFile);
		CSParserJDOM parser = new CSParserJDOM(cs, jDomDoc, csFile, mapCLR,mapVariables);	
		parser.parse();
		return parser;
	}

	/**
	 * Base directory currently used for relative code system names, inherit paths and reloads.
	 */
	public static String getSPIRIT_CODESYSTEM_DIR() {
		return SPIRIT_CODESYSTEM_DIR;
	}

	/**
	 * Affects only later calls, for every instance, since the value is static. Code systems
	 * already loaded keep the directory they were created from.
	 */
	public static void setSPIRIT_CODESYSTEM_DIR(String sPIRIT_CODESYSTEM_DIR) {
		SPIRIT_CODESYSTEM_DIR = sPIRIT_CODESYSTEM_DIR;
	}
}
