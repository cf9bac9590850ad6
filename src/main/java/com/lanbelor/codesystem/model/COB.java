/*
 * Holds the shared tree node behind code systems, code lists, code items and code properties: a
 * type, an attribute map, optional text, an ordered child list and a parent link. Code items and
 * code lists are also entered in the parent's index map under type-prefixed keys, so lookups by
 * key skip the child list. Lists marked onDemand are loaded through the owning code system the
 * first time getCL asks for them, and unLoadOnDemand clears them again. A static table maps
 * COBFunctions names to handlers that derive values from a node, such as its slash-separated path.
 * Most read accessors set the touched flag, which the package can read and reset.
 */
package com.lanbelor.codesystem.model;

import com.google.gwt.user.client.rpc.GwtTransient;
import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.access.CodeProperty;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.define.COBReferenceTypes;
import com.lanbelor.codesystem.exception.CodeSystemAttributeNotFoundException;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemItemNotFoundException;
import com.lanbelor.codesystem.exception.CodeSystemUniqueAttributeConstraintViolation;
import com.lanbelor.codesystem.reader.BaseReader;
import com.lanbelor.codesystem.reader.CSReader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Base node; concrete subclasses pick the type and can override the index and key attribute lists.
 */
public abstract class COB implements CodeObject, Serializable {

	/**
	 * Fixed so Java serialization keeps accepting stored instances of this class.
	 */
	private static final long serialVersionUID = -5198314072004875374L;

	/**
	 * GwtTransient fields are left out of GWT RPC serialization, so on the client the type,
	 * data-source reference, code system, reader and reference arrive as null.
	 */
	@GwtTransient
	private COBType _type = null;

	private String _text = null;
	/**
	 * Read from the onDemand attribute in _init unless setOnDemand already set it; it decides the
	 * starting value of _loaded.
	 */
	private boolean _onDemand = false;
	private boolean _loaded = false;
	private HashMap<String,String> attributes = null;
	/**
	 * Children in insertion order; stays null until the first addChild, and the iterators and
	 * getters are given that null as is.
	 */
	private ArrayList<CodeObject> _childs = null;
	/**
	 * Maps type-prefixed keys (see _createIndexKey) and raw selfIndex keys to children; null until
	 * the first code item or code list is indexed.
	 */
	private HashMap<String,CodeObject> _indexMap = null;
	private CodeObject _parent = null;
	@GwtTransient
	private Object _dataSrcRef = null; //reference to internal storage mechanism
	@GwtTransient
	private SpiritCodeSystem _cs = null;
	@GwtTransient
	private CSReader _reader = null;
	@GwtTransient
	private COBReference _reference = null;
	/**
	 * Set for nodes built from a reference or referenceChilds attribute, from the clone attribute,
	 * or by cloneMe; addChild uses it to decide whether a referenced child gets this node as
	 * parent.
	 */
	private boolean _clone = false;
	/**
	 * Set by most accessors and cleared by unLoadOnDemand; only the package reads it, through
	 * isTouched.
	 */
	private boolean touched = false;	
	
	private String elementClassRef = null;
	
	/**
	 * Handler that derives a value of type A from a node and an input of type B.
	 */
	public static interface COBFunction<A,B>{
		public A handle(CodeObject cob,B input);
	}
	
	public static enum COBFunctions{
		GENERATE_UUID, PATH_VALUE, SYS_PROP, LOCAL_HOST, LOCAL_IP,
		ATTRIBUTE_VALUE
	}
	
	/**
	 * Shared by all nodes; only PATH_VALUE and ATTRIBUTE_VALUE are put here by this class, the
	 * other names need addFunction first.
	 */
	@GwtTransient
	private static final HashMap<COBFunctions, COBFunction> functions = new HashMap<COBFunctions, COBFunction>();
	/**
	 * Registering a name that is already present replaces its handler for every node.
	 */
	public static void addFunction(COBFunctions name, COBFunction<?,?> function){
		functions.put(name, function);
	}
	
	/**
	 * Returns the node's cached slash path, ignoring the input.
	 */
	public static final COB.COBFunction<String,Object> FUNCTION_PATH_VALUE = new COB.COBFunction<String, Object>() {
		@Override
		public String handle(CodeObject cob, Object obj) {
			return cob.buildCfgHierarchyInfo();
		}
	};
	/**
	 * The name display goes through getDisplay and so falls back to value and then key; every
	 * other name is a plain attribute lookup.
	 */
	public static final COB.COBFunction<String,String> FUNCTION_ATTRIBUTE_VALUE = new COB.COBFunction<String, String>() {
		@Override
		public String handle(CodeObject cob,String attribute) {
			if(attribute.equals(COBAttribute.display.name())){
				return cob.getDisplay();
			}
			return cob.getAttrVal(attribute);
		}
	};
	
	static{
		functions.put(COBFunctions.PATH_VALUE, FUNCTION_PATH_VALUE);
		functions.put(COBFunctions.ATTRIBUTE_VALUE, FUNCTION_ATTRIBUTE_VALUE);
	}
	
	/**
	 * No-arg constructor for serialization and reflection; the node has no type or attributes
	 * until init or _init runs.
	 */
	public COB(){
	}
	
	COB(COBType objType){
		this(objType,null,null,null,null);
	}
	
	/**
	 * Builds a code-system root: initCS gives it the CodeSystem type and a key attribute, whatever
	 * objType is passed.
	 */
	COB(COBType objType,String key,CSReader reader){
		initCS(key,reader);
	}
	
	COB(COBType objType,HashMap<String,String> attributes,SpiritCodeSystem cs){
		this(objType,attributes,null,null,cs);
	}
	
	COB(COBType objType,HashMap<String,String> attributes,String text,SpiritCodeSystem cs){
		this(objType,attributes,text,null,cs);
	}
	
	private COB(COBType objType,HashMap<String,String> attributes,String text,CSReader reader,SpiritCodeSystem cs){
		_init(objType,attributes,text,reader,cs);
	}
	
	/**
	 * Leaves the type as it is, because _init only sets it when non-null.
	 */
	void init(HashMap<String,String> attributes,String text,CSReader reader,SpiritCodeSystem cs){
		_init(null,attributes,text,reader,cs);
	}
	
	/**
	 * Cached result of buildCfgHierarchyInfo; setParent, addChild and printPathes reset it so a
	 * moved node gets a fresh path.
	 */
	private String hierarchyInfo = null;
	public void clearHierarchyInfo(){
		hierarchyInfo = null;
	}
	/**
	 * Path is built once and reused until cleared; children cache their own paths, so a rename of
	 * an ancestor shows only after their caches are cleared.
	 */
	public String buildCfgHierarchyInfo(){
		if(hierarchyInfo==null){
			hierarchyInfo = buildCfgHierarchyInfo("", this);
		}
		return hierarchyInfo;
	}
	
	/**
	 * Each step puts the node's key in front of the path so far and then recurses into the parent.
	 * For key b under root key a: "" becomes "b/", then "a/b/", the result.
	 */
	private String buildCfgHierarchyInfo(String sb,CodeObject cob){
  		sb=cob.getKey()+"/"+sb;
  		if(cob.getParent()!=null){
  			sb=buildCfgHierarchyInfo(sb, cob.getParent());
  		}
		return sb;
	}

	
	/**
	 * Filled from the comma-separated altIndexKeys attribute in _init; when null the subclass
	 * defaults apply.
	 */
	private List<String> indexKeys = null;
	private List<String> keyAttributes = null;
	/**
	 * Attribute names whose values index this node in its parent's map; the default is the key
	 * attribute alone.
	 */
	public List<String> indexKeys(){
		if(indexKeys!=null){
			return indexKeys;
		}
		return this.alternativeIndexAttributes();
	}
	public List<String> keyAttributes(){
		if(keyAttributes!=null){
			return keyAttributes;
		}
		return this.alternativeKeyAttribute();
	}
	protected List<String> alternativeIndexAttributes(){
		return defaultIndexKeys;
	}
	/**
	 * Returns null unless a subclass overrides it.
	 */
	protected List<String> alternativeKeyAttribute(){
		return null;
	}
	
	/**
	 * Shared default index list holding only the key attribute name; also used for any node that
	 * carries a reference.
	 */
	private static List<String> defaultIndexKeys = new ArrayList<String>();
	static{
		defaultIndexKeys.add(COBAttribute.key.name());		
	}
	
	/**
	 * A new map is built here, so the node never shares an attribute map with a caller on this
	 * path; no code system is passed, as the root is its own code system (see getCS).
	 */
	void initCS(String key,CSReader reader){
		HashMap<String,String> attrib = new HashMap<String, String>();
		attrib.put(COBAttribute.key.name(), key);
		_init(COBType.CodeSystem, attrib,null, reader, null);
	}
	
	/**
	 * The attribute map is kept by reference, not copied, so later changes to the caller's map
	 * show on the node.
	 */
	protected void _init(COBType objType,HashMap<String,String> attributes,String text,CSReader reader,SpiritCodeSystem cs){
		if(objType!=null){
			_type = objType;
		}
		this.attributes = attributes;

		if(attributes!=null){
			
			// A value already set, for example through setOnDemand, is not turned off by a missing
			// or false attribute.
			if(!_onDemand){
				_onDemand=Boolean.parseBoolean(attributes.get(COBAttribute.onDemand.name()));
			}

			// Only one reference kind is kept, checked in this order: reference, link, collect,
			// referenceChilds, linkChilds; the first attribute present wins and the rest are not
			// read.
			String ref=attributes.get(COBAttribute.reference.name());
			if(ref!=null){
				_reference=new COBReference(COBReferenceTypes.reference,ref,this);
				_clone=true;
			}
			
			if(ref==null){
				ref=attributes.get(COBReferenceTypes.link.name());
				if(ref!=null){
					_reference=new COBReference(COBReferenceTypes.link,ref,this);
				}
			}
			if(ref==null){
				ref=attributes.get(COBReferenceTypes.collect.name());
				if(ref!=null){
					_reference=new COBReference(COBReferenceTypes.collect,ref,this);
				}
			}
			if(ref==null){
				ref=attributes.get(COBAttribute.referenceChilds.name());
				if(ref==null){
					ref=attributes.get(COBAttribute.linkChilds.name());
					if(ref!=null){
						_reference=new COBReference(COBReferenceTypes.linkChilds,ref,this);
					}
				}else{
					_reference=new COBReference(COBReferenceTypes.referenceChilds,ref,this);
					_clone=true;
				}
			}
			
			// The clone attribute is read only when no reference or referenceChilds attribute
			// already set the flag.
			if(!_clone){
				_clone=Boolean.parseBoolean(attributes.get(COBAttribute.clone.name()));
			}
			
			// Split on commas without trimming, so "key, code" yields "key" and " code" with the
			// leading space kept; an empty string leaves the default in place.
			String keys = attributes.get("altIndexKeys");
			if(keys!=null && keys.length()>0){
				String[] args = keys.split(",");
				indexKeys = new ArrayList<String>(args.length);
				for(String str : args){
					indexKeys.add(str);
				}				
			}
			
			keys = attributes.get("altKeyAttributes");
			if(keys!=null && keys.length()>0){
				String[] args = keys.split(",");
				keyAttributes = new ArrayList<String>(args.length);
				for(String str : args){
					keyAttributes.add(str);
				}				
			}
		}
		
		// Non-on-demand nodes count as loaded from the start; on-demand ones wait for the code
		// system to load them.
		_loaded = !_onDemand;
		_text = text;
		_reader = reader;
		
		_cs = cs;
		// The code system is told about every node created with it; nodes created without one are
		// not registered.
		if(cs!=null){
			((CS)cs).cobCreated(this);
		}
		
	}
	
	/**
	 * Makes a copy of the subtree without touching the original's code-system or parent links; the
	 * copy's nodes are all flagged as clones.
	 */
	public synchronized COB cloneMe(){
		return cloneMe(false);
	}
	
	/**
	 * With clearCSBeforeClone, the code system and parent are saved first, cleared across the
	 * whole subtree before the copy is made, and then set again on both copy and original, so each
	 * ends up with the same code system and parent.
	 */
	synchronized COB cloneMe(boolean clearCSBeforeClone){
		CS cs=(CS)_cs;
		CodeObject parent = getParent();
		if(clearCSBeforeClone){
			clearCsRef(this);
		}
		COB c=BaseReader.cloneMe(this);
		if(clearCSBeforeClone){
			setCsRef(c,cs,parent);
			setCsRef(this,cs,parent);
		}else{
			setIsClone(c);
		}
		return c;
	}
	
	/**
	 * Walks the subtree depth-first, dropping each node's code system and parent and setting its
	 * clone flag.
	 */
	private static void clearCsRef(COB c){
		c._cs=null;
		c.setParent(null);
		c._clone=true;
		ArrayList<CodeObject> childs=c.getChilds();
		if(childs!=null){
			for(CodeObject cc:childs){
				clearCsRef((COB)cc);
			}
		}
	}
	
	private static void setIsClone(COB c){
		c._clone=true;
		ArrayList<CodeObject> childs=c.getChilds();
		if(childs!=null){
			for(CodeObject cc:childs){
				setIsClone((COB)cc);
			}
		}
	}
	
	/**
	 * Rebuilds the links top-down: the given node gets the given parent, and each child gets its
	 * own parent node and the same code system.
	 */
	private static void setCsRef(COB c,CS cs,CodeObject parent){
		c._cs=cs;
		c.setParent(parent);
		ArrayList<CodeObject> childs=c.getChilds();
		if(childs!=null){
			for(CodeObject cc:childs){
				setCsRef((COB)cc,cs,c);
			}
		}
	}
	
	
	/**
	 * Every node returns the same shared default mapping array.
	 */
	public COBLangMapping[] getLangKeyMappings() {
		touched = true;
		return COBLangMapping.DefaultLangMapping;
	}

	/**
	 * Each iterator gets the raw child list, which may be null for a node with no children.
	 */
	public IteratorCP iteratorCP() {
		touched = true;
		return new IteratorCP(_childs);
	}

	public IteratorCI iteratorCI() {
		touched = true;
		return new IteratorCI(_childs);
	}

	public IteratorCL iteratorCL() {
		touched = true;
		return new IteratorCL(_childs);
	}

	public IteratorChilds iteratorChilds() {
		touched = true;
		return new IteratorChilds(_childs);
	}

	/**
	 * Unlike getCP this throws, an IllegalArgumentException carrying the node's path, when no
	 * property has the key.
	 */
	public CodeProperty getCPNotNull(String key) throws CodeSystemException {
		touched = true;
		CodeProperty cpReturn = getCPNoWarn(key);
		if (cpReturn == null)
			throw new IllegalArgumentException(
					"getCPNotNull - value for key '" + key + "' is null in COB :"+buildCfgHierarchyInfo());
		return cpReturn;
	}

	public CodeProperty getCP(String key) {
		touched = true;
		CodeProperty cpReturn = getCPNoWarn(key);
		return cpReturn;
	}

	/**
	 * Linear scan over the property children; the first one whose key equals the argument is
	 * returned, so a later duplicate is never seen here.
	 */
	CodeProperty getCPNoWarn(String key) {
		touched = true;
		CodeProperty cpReturn = null;
		Iterator<CodeProperty> it = iteratorCP();
		while (it.hasNext()) {
			CodeProperty cp = (CodeProperty) it.next();
			if (cp.getKey().equals(key)) {
				cpReturn = cp;
				break;
			}
		}

		return cpReturn;
	}

	/**
	 * Collects every property child with the key, in child order; an empty list means none
	 * matched.
	 */
	public ArrayList<CodeProperty> getCPs(String key) throws CodeSystemException {
		touched = true;
		ArrayList<CodeProperty> list = new ArrayList<CodeProperty>();
		Iterator<CodeProperty> it = iteratorCP();
		while (it.hasNext()) {
			CodeProperty cp = (CodeProperty) it.next();
			if (cp.getKey().equals(key)) {
				list.add(cp);
			}
		}
		return list;
	}

	public CodeList getCL(String key) throws CodeSystemException {
		return _getCL(key, false);
	}

	/**
	 * Throws when the list is missing; an on-demand list is loaded first through getCL.
	 */
	public CodeList getCLNotNull(String key) throws CodeSystemException {
		CodeList cl = getCL(key);
		if (cl == null)
			throw new IllegalArgumentException(
					"getCLNotNull - value for key '" + key + "' is null in COB :"+buildCfgHierarchyInfo());
		return cl;
	}

	/**
	 * Finds a code list without loading it, so an on-demand list may still have no children.
	 */
	CodeList getCLNoLoad(String key) throws CodeSystemException {
		return _getCL(key, true);
	}

	/**
	 * Lists are found through the index, not the child list, so a list that was never indexed
	 * cannot be found. An on-demand list that is not yet loaded is handed to the owning code
	 * system for loading, unless ignoreOnDemand is set; any failure there is wrapped in a
	 * CodeSystemException naming the list's path.
	 */
	private CodeList _getCL(String key, boolean ignoreOnDemand) throws CodeSystemException {
		touched = true;
		if (_indexMap == null) {
			return null;
		}
		CL cl = (CL) _indexGet(COBType.CodeList, key);
		if (cl == null) {
			return null;
		}
		if (!ignoreOnDemand && cl.isOnDemand() && !cl.isLoaded()) {
			try {
				((CS) getCS()).loadCL(cl);
			} catch (Exception e) {
				throw new CodeSystemException("Unable to load onDemand :"+cl.buildCfgHierarchyInfo(), e);
			}
		}
		return cl;
	}

	/**
	 * Prefixes the key with the type's string form and two underscores; a key that already has the
	 * prefix is returned as is. For a type that prints as CodeItem and key abc the result is
	 * CodeItem__abc, and passing CodeItem__abc again gives the same string.
	 */
	private static String _createIndexKey(COBType type, String key) {
		String typMarker = type + "__";
		if (key != null && key.startsWith(typMarker)) {
			return key;
		}
		return typMarker + key;
	}

	/**
	 * A null type means the key is used raw, as selfIndex stores it.
	 */
	CodeObject _indexGet(COBType type, String key) {
		touched = true;
		if (_indexMap == null) {
			return null;
		}
		String index = null;
		if (type != null) {
			index = _createIndexKey(type, key);
		} else {
			index = key;
		}
		return (CodeObject) _indexMap.get(index);
	}
	
	/**
	 * Stores under the raw key with no type prefix, so getSelfIndexed can find it; the index map
	 * must already exist, and a key that is already taken throws.
	 */
	public void selfIndex(String key, CodeObject cob) throws CodeSystemException {
		CodeObject cobInIndex = (CodeObject) _indexMap.get(key);
		if (cobInIndex != null) {
			throw new CodeSystemUniqueAttributeConstraintViolation("'" + key
					+ "' of COB '" + cob.buildCfgHierarchyInfo() + "' already exists in index of :"+buildCfgHierarchyInfo()+"\n - INDEX :"+_indexMap.keySet()+", class :"+cob.getClass().getName()+", file :"+getDatasourceInfo());
		}
		_indexMap.put(key, cob);
	}

	/**
	 * Moves the object's entry from the old key to the new key, so the old key is free again.
	 */
	public void switchIndex(String attribute, String oldKey, String newKey,
			CodeObject cob) throws CodeSystemException {
		// Nothing happens when this node has no index, when the attribute is not one of the
		// object's index keys, or when the old key has no entry.
		touched = true;
		if (_indexMap == null) {
			return;
		}
		List<String> indexKeys = null;
		// A node with a reference is indexed by the default key attribute only, as in _indexAdd.
		if (cob.getReference() != null) {
			indexKeys = defaultIndexKeys;
		} else {
			indexKeys = ((COB)cob).indexKeys();
		}
		boolean isIndexKey = false;
		for (String key : indexKeys) {
			if (key.equals(attribute)) {
				isIndexKey = true;
				break;
			}
		}
		if (!isIndexKey)
			return;
		String index = _createIndexKey(cob.getType(), oldKey);

		CodeObject cobInIndex = (CodeObject) _indexMap.get(index);
		if (cobInIndex == null)
			return;
		// Two-argument remove deletes the entry only while it still maps to this same object.
		_indexMap.remove(index, cob);

		String indexNew = _createIndexKey(cob.getType(), newKey);

		cobInIndex = (CodeObject) _indexMap.get(indexNew);
		// The object already stored under the new key is accepted silently; any other object there
		// is a unique-key violation.
		if (cobInIndex != null) {
			if (cobInIndex.equals(cob))
				return;
			throw new CodeSystemUniqueAttributeConstraintViolation("'" + indexNew
					+ "' of COB '" + cob.buildCfgHierarchyInfo() + "' already exists in index of :"+buildCfgHierarchyInfo()+"\n - INDEX :"+_indexMap.keySet()+", class :"+cob.getClass().getName()+", file :"+getDatasourceInfo());
		}
		_indexMap.put(indexNew, cob);

	}

	/**
	 * Adds one entry per index-key attribute of the child, all pointing at the child; the map is
	 * created on first use.
	 */
	private void _indexAdd(CodeObject cob) throws CodeSystemException {
		if (_indexMap == null) {
			_indexMap = new HashMap<String, CodeObject>();
		}

		List<String> indexKeys = null;
		if (cob.getReference() != null) {
			indexKeys = defaultIndexKeys;
		} else {
			indexKeys = ((COB)cob).indexKeys();
		}
		
		String lastKeyAdded = null;
		for (String key : indexKeys) {
			// Every index-key attribute must be present on the child, or the add fails with the
			// child's path in the message.
			String keyVal = (String) cob.getAttributes().get(key);
			if (keyVal == null) {
				throw new CodeSystemAttributeNotFoundException(
						"key attribute :" + key + ", not found in COB :"
								+ cob.buildCfgHierarchyInfo());
			}
			// An empty value is skipped once some key has been stored, but is an error for the
			// first key, so each indexed child gets at least one entry.
			if (keyVal.length() == 0) {
				if (lastKeyAdded != null)
					continue;
				throw new CodeSystemAttributeNotFoundException(
						"key attribute :" + key + ", is empty in COB :"
								+ cob.buildCfgHierarchyInfo());
			}
			String index = _createIndexKey(cob.getType(), keyVal);

			// Two index attributes with the same value give the same index string; the repeat is
			// skipped instead of counting as a clash with itself.
			if (lastKeyAdded != null && index.equals(lastKeyAdded))
				continue;

			CodeObject cobInIndex = (CodeObject) _indexMap.get(index);
			// Any other object under the same typed key is a unique-key violation; the message
			// lists the current index keys and the data source.
			if (cobInIndex != null) {
				throw new CodeSystemUniqueAttributeConstraintViolation("'"
						+ index + "' key:"+keyVal+" of COB '" + cob.buildCfgHierarchyInfo()
						+ "', already exists in index of :"+buildCfgHierarchyInfo()+"\n - INDEX :"+_indexMap.keySet()+", class :"+cob.getClass().getName()+", file :"+getDatasourceInfo());
			}
			_indexMap.put(index, cob);
			lastKeyAdded = index;
		}
	}

	/**
	 * Reverse lookup by scanning every entry; with several keys per object, whichever one the
	 * map's iteration meets first is returned.
	 */
	String lookupIndexKeyforObject(CodeObject cob) {
		if (_indexMap == null) {
			return null;
		}
		Iterator<String> keys = _indexMap.keySet().iterator();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			CodeObject cIndex = (CodeObject) _indexMap.get(key);
			if (cIndex.equals(cob))
				return key;
		}
		return null;
	}

	/**
	 * Removes the typed entries built from the child's current attribute values; empty or missing
	 * values are skipped.
	 */
	private void _indexRemove(CodeObject cob) {
		touched = true;
		if (_indexMap == null) {
			return;
		}
		// As in _indexAdd, a reference is indexed by the default keys alone.
		List<String> indexKeys = cob.getReference() != null ? defaultIndexKeys : ((COB)cob).indexKeys();
		for (String key : indexKeys) {
			String keyVal = (String) cob.getAttributes().get(key);
			if (keyVal == null || keyVal.length() == 0) {
				continue;
			}
			String index = _createIndexKey(cob.getType(), keyVal);
			_indexMap.remove(index);
		}
	}

	public CodeItem getCINotNull(String key) throws CodeSystemException {
		CodeItem cl = getCI(key);
		if (cl == null)
			throw new CodeSystemItemNotFoundException(
					"getCINotNull - value for key '" + key + "' is null in COB :"+buildCfgHierarchyInfo());
		return cl;
	}
	
	/**
	 * Looks up the raw key as stored by selfIndex, without a type prefix.
	 */
	public CodeObject getSelfIndexed(String key) {
		return (CodeObject) _indexGet(null, key);
	}

	/**
	 * Lookup goes through the index with the CodeItem prefix; a missing index or key gives null.
	 */
	public CodeItem getCI(String key) throws CodeSystemException {
		touched = true;
		if (_indexMap == null) {
			return null;
		}
		CodeItem ci = (CodeItem) _indexGet(COBType.CodeItem, key);
		return ci;
	}

	public CodeObject getParent() {
		touched = true;
		return _parent;
	}

	/**
	 * Full dump including all children; toString(false) lists the child count only.
	 */
	public String toString() {
		return _toString(true, 0, new HashMap<String, Object>());
	}

	public String toString(boolean dumpChilds) {
		return _toString(dumpChilds, 0, new HashMap<String, Object>());
	}

	/**
	 * hashCheck holds the hash codes already printed, so a node reached twice, for example through
	 * a cycle, is printed only the first time.
	 */
	private String _toString(boolean dumpChilds, int level,
			HashMap<String, Object> hashCheck) {
		hashCheck.put(this.hashCode() + "", null);
		StringBuffer sb = new StringBuffer();
		String className = this.getClass().getName();
		_prefixIt(level, sb, "*** <" + className + ">" + " (" + getType()
				+ ")" + " [#" + this.hashCode() + "] ***" + "\n");
		if (attributes == null) {
			_prefixIt(level, sb, "No Attributes set" + "\n");
		} else {
			StringBuffer ssb = new StringBuffer("* Attributes ("
					+ attributes.size() + "): ");
			for (Iterator<String> iterator = attributes.keySet().iterator(); iterator
					.hasNext();) {
				String key = iterator.next();
				ssb.append(key + "=" + attributes.get(key) + ", ");
			}
			String s = ssb.toString();
			// Drops the trailing comma and space after the last attribute; with no attributes
			// there is no comma and the string is kept whole.
			int lastComma = s.lastIndexOf(",");
			_prefixIt(level, sb,
					(lastComma == -1 ? s : s.substring(0, lastComma)) + "" + "\n");
		}
		if (_text != null) {
			_prefixIt(level, sb, "* Text: " + _text + "" + "\n");
		}
		if (_childs != null && _childs.size() > 0) {
			_prefixIt(level, sb, "* Childs (" + _childs.size() + "):" + "\n"
					+ "" + "\n");
			if (dumpChilds) {
				for (int i = 0; i < _childs.size(); i++) {
					COB cob = (COB) _childs.get(i);
					if (!hashCheck.containsKey(cob.hashCode() + "")) {
						_prefixIt(level + 1, sb, "Child [" + (i + 1) + "/"
								+ _childs.size() + "]" + "\n"
								+ cob._toString(dumpChilds, level + 1, hashCheck));
					}
				}
			}
		}
		sb.append("\n");
		return sb.toString();
	}

	public String toStringShort() {
		return getType() + "(" + getClass().getName() + ")" + " '"
				+ buildCfgHierarchyInfo() + "'" + " [#" + this.hashCode() + "]";
	}

	private void _prefixIt(int prefItLevel, StringBuffer sb, String s) {
		_prefixIt(prefItLevel, sb, s, true);
	}

	/**
	 * Indents by three spaces per level and, with addNr, adds the level in brackets; level 2 gives
	 * six spaces, then "[2] ", then the text.
	 */
	private void _prefixIt(int prefItLevel, StringBuffer sb, String s,
			boolean addNr) {
		String pref = "";
		for (int i = 0; i < prefItLevel; i++) {
			pref = "   " + pref;
		}
		if (addNr)
			s = pref + "[" + prefItLevel + "] " + s;
		else
			s = pref + s;
		sb.append(s);
	}


	/**
	 * Appends without treating the child as a reference, so the child always gets this node as
	 * parent.
	 */
	public synchronized void addChild(CodeObject child) throws CodeSystemException {
		addChild(child,false);
	}
	
	
	
	/**
	 * Dispatches on type to the matching getter, so a code list may be loaded on demand; any other
	 * type throws.
	 */
	synchronized CodeObject getChild(String key,COBType type) throws CodeSystemException {
		touched = true;
		if(type==COBType.CodeItem){
			return getCI(key);
		}
		if(type==COBType.CodeList){
			return getCL(key);
		}
		if(type==COBType.CodeProperty){
			return getCPNoWarn(key);
		}
		throw new CodeSystemException("Unknown COBType :"+type);
	}
	
	synchronized void addChild(CodeObject child, boolean isRef) throws CodeSystemException {
		addChild(child,isRef,-1);
	}
	
	/**
	 * Indexing comes first, so a duplicate key throws before the child is linked or put in the
	 * list. A referenced child that is not a clone keeps its own parent and cached path; every
	 * other child is moved under this node. A childListIndex of -1 appends; any other value
	 * inserts at that position. A child already in the list (by equals) is not added a second
	 * time.
	 */
	protected synchronized void addChild(CodeObject child, boolean isRef, int childListIndex) throws CodeSystemException {
		touched = true;
		if (child == null) {
			return;
		}
		if (child.getType() == COBType.CodeItem
				|| child.getType() == COBType.CodeList) {
			_indexAdd(child);
		}
		if(!isRef || child.isClone()){
			((COB)child).clearHierarchyInfo();
			this.clearHierarchyInfo();
			((COB)child).setParent(this);
		}
		if (_childs == null) {
			_childs = new ArrayList<CodeObject>();
		}
		if(!_childs.contains(child)){
			if(childListIndex==-1){
				_childs.add(child);
			}else{
				_childs.add(childListIndex,child);
			}
		}
		
	}

	/**
	 * Index entries are dropped before the list removal; the result only says whether the child
	 * was in the list.
	 */
	public synchronized boolean removeChild(CodeObject child) {
		touched = true;
		if (child == null) {
			return false;
		}
		if (_childs == null) {
			return false;
		}
		if (child.getType() == COBType.CodeItem
				|| child.getType() == COBType.CodeList) {
			_indexRemove(child);
		}
		return _childs.remove(child);
	}

	/**
	 * Clears the cached path of this node only, not of its children.
	 */
	public void setParent(CodeObject cob) {
		touched = true;
		_parent = cob;
		hierarchyInfo = null;
	}

	public String getElemName() {
		return getAttrVal(COBAttribute.elemName);
	}

	public String getKey() {
		return getAttrVal(COBAttribute.key);
	}
	
	public String getValue() {
		return getAttrVal(COBAttribute.value);
	}


	/**
	 * Falls back from display to value to key, so null comes back only when all three are missing.
	 */
	public String getDisplay() {
		String d = getAttrVal(COBAttribute.display);
		if(d==null){
			d = getValue();
		}
		if(d==null){
			d = getKey();
		}
		return d;
	}

	/**
	 * Like getDisplay but without the key fallback.
	 */
	public String getDisplayOrValueAttr(){
		String d = getAttrVal(COBAttribute.display);
		if(d==null){
			d = getValue();
		}
		return d;
	}

	public COBType getType() {
		return _type;
	}

	public String getAttrVal(COBAttribute attribute) {
		return getAttrVal(attribute.name());
	}
	
	/**
	 * An empty value counts as missing and yields the default.
	 */
	public String getAttrVal(String attribute,String defValue) {
		String val = getAttrVal(attribute);
		if(val==null || val.length()==0){
			return defValue;
		}
		return val;
	}
	
	public String getAttrVal(String attribute) {
		touched = true;
		if(attributes==null){
			return null;
		}
		return (String) attributes.get(attribute);
	}
	

	
	public String getAttrValNotNull(String attribute) throws CodeSystemAttributeNotFoundException {
		String v = getAttrVal(attribute);
		if(v==null||v.trim().length()==0){
			throw new CodeSystemAttributeNotFoundException("attribute :"+attribute+", not found in :"+buildCfgHierarchyInfo()+"\n"+this.hashCode());
		}
		return v;
	}
	
	/**
	 * A missing attribute gives the default; any present value must be exactly true or false after
	 * trimming, otherwise saveParseBoolean throws.
	 */
	public Boolean getAttrValBool(String attribute,boolean def) {
		String val = getAttrVal(attribute);
		if(val==null){
			return def;
		}
		return saveParseBoolean(val.trim(), attribute);
	}
	
	public Boolean getAttrValBool(String attribute) {
		String val = getAttrVal(attribute);
		if(val==null){
			return false;
		}
		return saveParseBoolean(val.trim(), attribute);
		
	}
	
	public Boolean getAttrValBoolNotNull(String attribute) throws CodeSystemException {
		String val = getAttrVal(attribute);
		if(val==null){
			throw new CodeSystemException("attribute :"+attribute+", not found in :"+this);
		}
		return saveParseBoolean(val.trim(), attribute);
		
	}
	
	/**
	 * Blank or missing yields the default; a non-numeric value makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public Integer getAttrValInt(String attribute,int i) {
		String val = getAttrVal(attribute);
		if(val==null||val.trim().length()==0){
			return i;
		}
		return Integer.parseInt(val);
	}
	
	/**
	 * Returns -1 when the attribute is blank or missing.
	 */
	public Integer getAttrValInt(String attribute) {
		String val = getAttrVal(attribute);
		if(val==null||val.trim().length()==0){
			return -1;
		}
		return Integer.parseInt(val);
	}
	

	/**
	 * Matching is case-sensitive: True or TRUE is rejected with an IllegalArgumentException naming
	 * the key and the node's path; an empty string gives false.
	 */
	private boolean saveParseBoolean(String val, String key){
		if(val==null||val.trim().length()==0){
			return false;
		} 
		if(val.equals("true")){return true;}
		if(val.equals("false")){return false;}
		throw new IllegalArgumentException("The Boolean value for key :"+key+", in the COB :"+buildCfgHierarchyInfo()+" is not true and not false - probably a typo :"+val);
	}
	
	public Integer getAttrValIntNotNull(String attribute) throws CodeSystemException {
		String val = getAttrVal(attribute);
		if(val==null||val.trim().length()==0){
			throw new CodeSystemException("attribute :"+attribute+", not found in :"+this);
		}
		return Integer.parseInt(val);
	}
	
	public String[] getAttrValStrgA(String attribute) {
		return getAttrValStrgA(attribute,null);
	}
	
	/**
	 * Splits on commas without trimming; String.split drops trailing empty parts, so "a,b," gives
	 * two entries. A blank value uses the default split the same way, or an empty array when there
	 * is no default.
	 */
	public String[] getAttrValStrgA(String attribute,String defaultV) {
		String val = getAttrVal(attribute);
		if(val==null||val.trim().length()==0){
			if(defaultV==null){
				return new String[0];
			}
			return defaultV.split(",");
		}
		return val.split(",");
	}
	
	public List<String> getAttrValStrgList(String attribute,String defaultV) {
		List<String> l = new ArrayList<String>();
		String[] stra = getAttrValStrgA(attribute, defaultV);
		for(String s : stra){
			l.add(s);
		}
		return l;
	}
	
	public String[] getAttrValStrgANotNull(String attribute) throws CodeSystemException {
		String val = getAttrVal(attribute);
		if(val==null||val.trim().length()==0){
			throw new CodeSystemException("attribute :"+attribute+", not found in :"+this);
		}
		return val.split(",");
	}
	
	/**
	 * Assumes the attribute map exists; unlike setAttribute it does not create one.
	 */
	synchronized void replaceAttrVal(String attribute,String newValue){
		attributes.put(attribute, newValue);
	}
	
	boolean isOnDemand() {
		return _onDemand;
	}

	boolean isLoaded() {
		return _loaded;
	}

	void setLoaded(boolean loaded) {
		_loaded = loaded;
	}

	String getText() {
		touched = true;
		return _text;
	}
	
	CSReader getReader(){
		return _reader;
	}

	String getText(String defaultValue) {
		touched = true;
		if (_text == null) {
			return defaultValue;
		}
		return _text;
	}
	
	public String getCPText(String key) throws CodeSystemException {
		return getCPText(key, null);
	}

	public String getCPText(String key, String defaultValue)
			throws CodeSystemException {
		touched = true;
		CodeProperty cp = getCP(key);
		if (cp == null && defaultValue != null)
			return defaultValue;
		if(cp == null)return null;
		return cp.getText();
	}

	void setText(String text) {
		_text = text;
	}

	void setDataSrcRef(Object dataSrcRef) {
		_dataSrcRef = dataSrcRef;
	}
	
	public void setAttribute(String key,String value) {
		touched = true;
		if(attributes==null){
			attributes=new HashMap<String,String>();
		}
		attributes.put(key,value);
	}

	/**
	 * Sets the attributes by reference !!! So values might get modified when a value in Map is modified.
	 */
	public void setAttributes(HashMap<String, String> attibutes) {
		this.attributes = attibutes;
	}

	Object getDataSrcRef() {
		return _dataSrcRef;
	}

	public HashMap<String,CodeObject> getIndexMap() {
		return _indexMap;
	}

	void setIndexMap(HashMap<String,CodeObject> _indexMap) {
		this._indexMap = _indexMap;
	}


	/**
	 * A code-system node is its own code system; every other node returns the one it was built
	 * with or given through setCsRef.
	 */
	public SpiritCodeSystem getCS() {
		return (SpiritCodeSystem) (_type == COBType.CodeSystem ? this : _cs);
	}

	public COBReference getReference(){
		return _reference;
	}
	
	public boolean isClone(){
		return _clone;
	}

	public ArrayList<CodeObject> getChilds() {
		return _childs;
	}
	
	public void setChilds(ArrayList<CodeObject> childs){
		_childs = childs;
	}

	public ArrayList<?> getChildCOBs() {
		return getChilds();
	}

	/**
	 * Gives the string "null" when no data source reference was set.
	 */
	public String getDatasourceInfo() {
		return _dataSrcRef + "";
	}
	
	public HashMap<String,String> getAttributes(){
		touched = true;
		return attributes;
	}
	

	public String getCode() {
		touched = true;
		return getKey();
	}

	/**
	 * Stays false until afterInitCS runs; subclasses that override afterInitCS keep the flag only
	 * if they call this version.
	 */
	boolean afterInitCsCalled = false;
	public void afterInitCS() throws CodeSystemException {
		afterInitCsCalled=true;
	}
	public boolean isAfterInitCsCalled(){
		return afterInitCsCalled;
	}

	
	
	protected void setOnDemand(boolean b){
		_onDemand=b;
	}
	
	boolean isTouched(){
		return touched;
	}
	
	void setTouched(boolean b){
		touched = b;
	}

	/** resets the tree downwards */
	public void unLoadOnDemand() {
		if(_childs!=null){
			for(CodeObject c : getChilds()){
				((COB)c).unLoadOnDemand();
			}
			_childs.clear();
		}
		if(_indexMap!=null){
			_indexMap.clear();
		}
		setTouched(false);
		setLoaded(false);
	}

	public String getElementClassRef() {
		return elementClassRef;
	}

	public void setElementClassRef(String elementClassRef) {
		this.elementClassRef = elementClassRef;
	}
	
	/** Adds the attributes of the given object that are not yet set on this object */
	public void mergeAttributes(CodeObject attrToMerge){
		
		Iterator<String> it=  attrToMerge.getAttributes().keySet().iterator();
		while(it.hasNext()){
			String key = it.next();
			if (attributes == null || !attributes.containsKey(key)){
				setAttribute(key, attrToMerge.getAttributes().get(key));
			}
		}
		
	}

	public CodeObject filterKey(String key, String value) throws CodeSystemException{
		return new COBKeyFilter<>(this, key, value, Integer.MAX_VALUE).filter();
	}
	
	/**
	 * Returns the first node found whose value attribute equals the given value, searching as many
	 * child layers as given, or null when nothing matches.
	 */
	public CodeObject filterValue(String value, int searchInChildsLayer) throws CodeSystemException{
		ArrayList<CodeObject> list = new COBListFilter<>(this, new COBIteratorFilterAttribute("value", value,false), searchInChildsLayer, true).filter();
		if(list.size()>0){
			return list.get(0);
		}
		return null;
	}
	
	public StringBuffer printPathes() {
		StringBuffer sb = new StringBuffer();
		sb.append("======== COB => printPathes starting from => "+buildCfgHierarchyInfo()+" ===>>>>\n");
		printPathes(sb, 0);
		return sb;
	}
	
	/**
	 * Clears the cached path before printing, so the output reflects the current parent chain
	 * rather than an old cache.
	 */
	private void printPathes(StringBuffer sb,int level) {
		this.clearHierarchyInfo();
		_prefixIt(level, sb, this.buildCfgHierarchyInfo()+" - hash '"+this.hashCode()+"'"+"\n");
		if(_indexMap!=null){
			_prefixIt(level, sb, " - Index => "+_indexMap.keySet()+"\n",false);
		}
		if (getChilds()!=null){
			for(CodeObject child : getChilds()){
				((COB)child).printPathes(sb,level+1);
			}			
		}
	}

	/**
	 * Uses the no-load lookup so checking for a list never triggers an on-demand load.
	 */
	public boolean clExists(String key) throws CodeSystemException{
		return getCLNoLoad(key)!=null;
	}
	public boolean clIsLoaded(String key) throws CodeSystemException{
		CL codeList = (CL)getCLNoLoad(key);
		if(codeList!=null){
			return codeList.isLoaded();
		}
		return false;
	}
	public boolean ciExists(String key) throws CodeSystemException{
		return getCI(key)!=null;
	}
	/**
	 * A missing item counts as inactive.
	 */
	public boolean ciActive(String key) throws CodeSystemException{
		CodeObject co = getCI(key);
		if (co==null){
			return false;
		}else{
			return co.isActive();
		}
	}
	
	/**
	 * Cached on the first isActive call; later changes to the active attribute are not seen.
	 */
	private Boolean active = null;

	@Override
	public boolean isActive() {
		// An absent attribute means active; any present value other than true or false throws from
		// saveParseBoolean.
		if(active==null){
			active=getAttrValBool("active",true);
		}
		return active;
	}

	
	@Override
	public final CodeObject resolveHierarchical(String key) throws CodeSystemException {
		CodeObject obj = getCI(key);
		if(obj==null){
			obj=getCL(key);
		}
		if(obj==null && getParent()!=null){
			return getParent().resolveHierarchical(key);
		}
		return obj;
	}
	
	@Override
	public final CodeObject resolveHierarchical(COBIteratorFilter filter) throws CodeSystemException {
		List<CodeObject> list = new IteratorCOBImpl<>(getChilds(), filter, new COBIteratorFilterActive()).getList();
		if(list.size()==0 && getParent()!=null){
			return getParent().resolveHierarchical(filter);
		}
		if(list.size()==1){
			return list.get(0);
		}
		if(list.size()==0){
			return null;
		}
		StringBuffer resources = new StringBuffer("found: ");
		for (CodeObject cob : list) {
			resources.append(cob.buildCfgHierarchyInfo()+", ");
		}
		throw new CodeSystemException("resolveHierarchical - multiple results found in COB :"+buildCfgHierarchyInfo()+", "+resources);
	}
	
	@Override
	public final CodeObject resolveHierarchicalByElemName(final String elemName) throws CodeSystemException {
		List<CodeObject> list = new IteratorCOBImpl<>(getChilds(), new COBIteratorFilter() {
			@Override
			public boolean matches(CodeObject c) {
				if(c.isActive() && c.getElemName().equals(elemName)){
					return true;
				}
				return false;
			}
		}, new COBIteratorFilterActive()).getList();
		if(list.size()>1){
			StringBuffer resources = new StringBuffer("found: ");
			for (CodeObject cob : list) {
				resources.append(cob.buildCfgHierarchyInfo()+", ");
			}
			throw new CodeSystemException("multiple resources found while resolveHierarchicalByElemName :"+elemName+", in COB "+buildCfgHierarchyInfo()+", "+resources);
		}
		if(list.size()==0 && getParent()!=null){
			return getParent().resolveHierarchicalByElemName(elemName);
		}
		if(list.size()==0){
			return null;
		}
		return list.get(0);
	}
	
	@Override
	public Object functionValue(COBFunctions f,Object inputValue) throws CodeSystemException{
		return functions.get(f).handle(this,inputValue);
	}
	
	@Override
	public Object functionValue(String functionToExecute){
		if(functionToExecute.startsWith("ATTR_VALUE:")){
			return COB.FUNCTION_ATTRIBUTE_VALUE.handle(this, functionToExecute.substring("ATTR_VALUE:".length()));
		}else if(functionToExecute.startsWith(COBFunctions.SYS_PROP.name()+":")){
			return functions.get(COBFunctions.SYS_PROP).handle(this,functionToExecute.substring((COBFunctions.SYS_PROP.name()+":").length()));
		}else{
			Object functionInput = null;
			COBFunctions f = COBFunctions.valueOf(functionToExecute);
			return functions.get(f).handle(this,functionInput);
		}
	}
	
	@Override
	public void findObjects(COBIteratorFilter filter, List list, boolean stopIfFound) throws CodeSystemException {
		list.addAll(new IteratorCOBFilter(filter, this.getChilds()).getList());
		
		if(stopIfFound && list.size()>0){
			return;
		}
		
		if(getChilds()!=null){
			for(CodeObject o: getChilds()){
				if(o.getChilds()!=null){
					o.findObjects(filter, list, stopIfFound);
				}
			}
		}
	}
	
	
	/**
	 * Joins with the delimiter between items only; {"a","b"} with a null delimiter gives "a,b",
	 * and a null array gives an empty string.
	 */
	public static String array2Str(Object[] array,String delimiter){
		if(array==null)return "";
		if(delimiter==null){delimiter=",";}
		StringBuffer s = new StringBuffer();
		for(int i=0;i<array.length;i++){
			if(i<array.length-1){
				s.append(array[i]+delimiter);
			}else{
				s.append(array[i]);	
			}
		}
		return s.toString();
	}

	/**
	 * Maps a name onto COBAttribute, returning null instead of throwing for an unknown or null
	 * name.
	 */
	public static COBAttribute COBCoreAttribute(String attribute) {
		try{
			return COBAttribute.valueOf(attribute);
		}catch(Throwable th){
			return null;
		}
	}

}
