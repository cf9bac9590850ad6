/*
 * Builds a tree of code objects under a code system root from a JDOM configuration document.
 * parse() puts the root element's attributes on the code system object and then walks every child
 * element recursively. Each element name is mapped to a registered class and becomes a list, item
 * or property, and an XPath element pulls in the nodes its expression selects. Objects marked as
 * references are gathered in _mapCLR and later swapped for their targets by _replaceCLR. The
 * variables list is passed to every attribute-map build and is drained by resolveVariables, which
 * expands ${...} markers through handleVariable. parse(CodeList) loads the children of an
 * on-demand list later, using the same document.
 */
package com.lanbelor.cs.reader;

import com.lanbelor.codesystem.COBOnDemandCleanThread;
import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.codesystem.define.COBReferenceTypes;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemReaderException;
import com.lanbelor.codesystem.model.COB;
import com.lanbelor.codesystem.model.COBAttribute;
import com.lanbelor.codesystem.model.COBReference;
import com.lanbelor.codesystem.model.COBType;
import com.lanbelor.codesystem.model.CSFactory;
import com.lanbelor.xml.XmlHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * <p>
 * Title: CSParserJDOM
 * </p>
 * <p>
 * Description: zuständig um die JDOM xml zu CodeObjects von CodeSystem zu parsen
 * </p>
 *
 */
public class CSParserJDOM {

  private static final Logger logger = Logger.getLogger(CSParserJDOM.class.getName());

  /**
   * Source document; XPath selections and on-demand lookups are also evaluated against it.
   */
  private Document _csDoc = null;
  private SpiritCodeSystem _cs = null;
  private File _xmlFile = null;
 
  /**
   * Set only by parse(CodeList); a parsed list with the same key returns from _parseCL before its
   * data source and children are handled.
   */
  private CodeList _onDemandCL = null;
  
  /**
   * References awaiting resolution; may be null, is created lazily by the parse methods, and is
   * set back to null when _replaceCLR runs with clearMapCLR.
   */
  private ArrayList<CodeObject> _mapCLR = null;
  /**
   * Objects whose attributes may hold variables; resolveVariables walks and then empties it.
   */
  private ArrayList<CodeObject> _mapVariables = null;

  /**
   * The two lists are kept by reference, so the caller sees entries added during parsing and
   * entries removed during resolution.
   */
  public CSParserJDOM(SpiritCodeSystem cs, Document doc, File xmlFile, ArrayList<CodeObject> mapCLR, ArrayList<CodeObject> mapVariables) throws CodeSystemException {
    _cs = cs;
    _csDoc = doc;
    _xmlFile = xmlFile;

    _mapCLR = mapCLR;
    _mapVariables = mapVariables;
  }

  /**
   * Full parse: the code system object receives the root attributes and becomes the parent of
   * every top-level element.
   */
  public void parse() throws CodeSystemException {

    Element rootEl = _csDoc.getRootElement();
    logger.debug("parse: found rootElement= <" + rootEl.getName() + ">");

    ((COB) _cs).setAttributes(XmlHelper.createJDOMAttributeMap(rootEl, _cs, _mapVariables));

    _parseChilds(rootEl, _cs);
  }
  
  @SuppressWarnings("unchecked")	  
  public void parse(CodeList onDemandCL) throws CodeSystemException, JDOMException {
    _onDemandCL = onDemandCL;
    String key = onDemandCL.getKey();
    logger.trace("parse: searching for " + onDemandCL.toStringShort());
    
    Element el = XmlHelper.getCL(_csDoc, onDemandCL.getElemName(), key, null);
    logger.trace("parse:\n" + XmlHelper.jdomToString(el));
    
    CSFactory.setLoaded(onDemandCL);
    _parseChilds(el, onDemandCL);
  }

  /**
   * Each attribute value is expanded again and again until handleVariable returns null, because
   * one call replaces only the first marker. For example, 'a${x.k}b${y.k}' needs two passes, and a
   * value that resolves to another marker is expanded further.
   */
  void resolveVariables() throws CodeSystemException {
    logger.debug("resolveVariables: found '" + _mapVariables.size() + "' variables");
    for (CodeObject co : _mapVariables) {
      HashMap<String, String> map = co.getAttributes();
      for (Iterator<Map.Entry<String, String>> it = map.entrySet().iterator(); it.hasNext();) {
        Map.Entry<String, String> e = it.next();
        String value = e.getValue();
        logger.trace("resolveVariables: handle '" + value + "' of COB :" + co.buildCfgHierarchyInfo() + "." + e.getKey());
        String newValue = null;
        while (true) {
          newValue = CSParserJDOM.handleVariable(value, co);
          if (newValue == null) {
            break;
          }
          value = newValue;
        }
        String oldValue = e.getValue();
        e.setValue(value);
        // Only changed values of objects with a parent move the parent's index entry from the old
        // value to the new one, so the object can be found under its resolved value.
        if (co.getParent() != null && !oldValue.equals(value)) {
          ((COB) co.getParent()).switchIndex(e.getKey(), oldValue, value, co);
          logger.trace("switch index from :" + oldValue + ", TO :" + value);
        }
        ((COB) co).clearHierarchyInfo();
        logger.trace("resolveVariables: newValue '" + newValue + "' of COB :" + co.buildCfgHierarchyInfo() + "." + e.getKey());
      }
    }
    // Emptied so that a later call does not process the same objects again.
    _mapVariables.clear();
  }

  /**
   * Uses the same repeat-until-null expansion for a single attribute and stores each step on the
   * object, but leaves any parent index untouched.
   */
  public static void handleVariableForCob(CodeObject co, String key) throws CodeSystemException {
    while (true) {
      String newValue = CSParserJDOM.handleVariable(co.getAttrVal(key), co);
      if (newValue == null) {
        break;
      }
      co.setAttribute(key, newValue);
      ((COB) co).clearHierarchyInfo();
      logger.trace("resolveVariables: newValue '" + newValue + "' of COB :" + co.buildCfgHierarchyInfo() + "." + key);
    }
  }

  /**
   * Replaces only the first ${...} marker and returns the whole string, or returns null when val
   * is null or has no marker; the calling loops rely on that null to stop. For example,
   * 'pre${SysProp.a}post' with property a=X gives 'preXpost'.
   */
  public static String handleVariable(String val, CodeObject o) throws CodeSystemException {
    if (val == null) {
      return null;
    }
    String path = val;
    int i = path.indexOf("${");
    if (i == -1) {
      return null;
    }
    String start = "";
    if (i > 0) {
      start = path.substring(0, i);
    }
    // Modifiers are recognized only in the order (B64), (LOWER), (UPPER) directly after ${. If
    // several are present, B64 takes precedence over LOWER and LOWER over UPPER, and the chosen
    // one applies to the whole result, including the text around the marker.
    path = path.substring(i + 2);
    
    boolean b64 = false;
    if(path.startsWith("(B64)")) {
    	b64 = true;
    	path = path.substring(5);
    }
    
    boolean lower = false;
    if(path.startsWith("(LOWER)")) {
    	lower = true;
    	path = path.substring(7);
    }
    
    boolean upper = false;
    if(path.startsWith("(UPPER)")) {
    	upper = true;
    	path = path.substring(7);
    }

    // check end marker
    int endI = path.indexOf("}");
    if (endI == -1) {
      throw new CodeSystemException("Link found but NO end marker '}' found in COB :" + o.buildCfgHierarchyInfo() + ", link :" + val);
    }
    String end = path.substring(endI + 1, path.length());
    path = path.substring(0, endI);

    // For example, ${SysProp.user.home} reads the system property user.home; a missing property is
    // an error rather than a null.
    if (path.startsWith("SysProp.")) {
      String sysPropKey = path.substring(8);
      String prop = System.getProperty(sysPropKey);
      if (prop == null) {
        throw new CodeSystemException("SysProp variable '" + sysPropKey + "' not found for COB" + o.buildCfgHierarchyInfo() + ", link :" + val);
      }
      String value = start + prop + end;
      if(b64) {
    	  return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
      }
      if(lower) {
    	  return value.toLowerCase();
      }
      if(upper) {
    	  return value.toUpperCase();
      }
      return value;
    }
    // The last dot separates the object path from the attribute name: '../a/b.key' walks to b and
    // reads 'key', while a dot inside an earlier step stays part of that step's name.
    int iAttrKey = path.lastIndexOf(".");
    if (iAttrKey == -1) {
      throw new CodeSystemException("Link found but NO key attribute '.' (use: 'a/b/c.x') in cob :" + o.buildCfgHierarchyInfo() + ", link :" + path);
    }
    String attrKey = path.substring(iAttrKey + 1, path.length());
    path = path.substring(0, iAttrKey);

    String[] pathA = path.split("/");

    // The walk starts at the code system root. 'this' jumps to o. '..' climbs from parentCo, which
    // starts at o and is moved only by '..', so named steps taken before a '..' do not affect
    // where it climbs from. Any other step looks for a child item first and then a child list.
    CodeObject co = o.getCS();
    CodeObject cob = null;
    CodeObject parentCo = o;
    for (int j = 0; j < pathA.length; j++) {
      if (pathA[j].equals("..")) {
        cob = parentCo.getParent();
        if (cob != null) {
          co = cob;
          parentCo = co;
        } else {
          throw new CodeSystemReaderException("Variable link cannot be resolved parent of COB '" + parentCo.buildCfgHierarchyInfo() + "' is null'" + path + "' in COB :" + o.buildCfgHierarchyInfo() + ", failed link is :" + pathA[j] + " - fullString :" + val);
        }
      } else if (pathA[j].equals("this")) {
        co = o;
      } else {
        cob = co.getCI(pathA[j]);
        if (cob == null) {
          cob = co.getCL(pathA[j]);
        }
        if (cob != null) {
          co = cob;
        } else {
          throw new CodeSystemReaderException("Variable link cannot be resolved '" + path + "' in COB :" + o.buildCfgHierarchyInfo() + ", failed link is :" + pathA[j] + " - fullString :" + val);
        }
      }
    }
    // A missing attribute throws instead of returning null, because callers treat null as 'no
    // marker left'.
    String newValue = co.getAttrVal(attrKey);
    if (newValue != null) {
      String value = start + newValue + end;
      if(b64) {
    	  return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
      }
      if(lower) {
    	  return value.toLowerCase();
      }
      if(upper) {
    	  return value.toUpperCase();
      }
      return value;
    }
    throw new CodeSystemReaderException("Variable attributeKey '" + attrKey + "' of '" + path + "' in COB :" + o.buildCfgHierarchyInfo() + ", cannot be resolved - fullString :" + val);
  }

  /*
   * wir haben alle CLR (CodeListReference) gemerkt um nach der Einleseroutine noch mal drüber zu laufen
   * eine CLR kann ja weitere referenzen nachschieben und diese werden dann gleich mit abgehandelt
   */
  void _replaceCLR(boolean clones, boolean clearMapCLR) throws CodeSystemException {
    if (_mapCLR == null) {
      return;
    }
    for (Iterator<CodeObject> it = _mapCLR.iterator(); it.hasNext();)
    {
      CodeObject clr = (CodeObject) it.next();
      if(clr.isClone() ? !clones : clones) continue;
      _handleOneCOB(clr);
      it.remove();
    }
    if(clearMapCLR)
    {
      if(_mapCLR.size() != 0)
      {
        throw new CodeSystemException("not all CLR handled :" + _mapCLR);
      }
      _mapCLR.clear();
      _mapCLR = null;
    }
  }
  
  /**
   * Resolves one reference. Unless the type is collect, the reference value is a slash path walked
   * from the code system root: each step is matched with the reference's own type first and as a
   * property second. For collect references no target is looked up and null is passed on. Nested
   * unresolved references inside the target are resolved first, and then CSFactory.replaceCLR
   * swaps the target in.
   */
  private void _handleOneCOB(CodeObject clr) throws CodeSystemException {
    String key = clr.getKey();
    COBReference ref = clr.getReference();
    // This check makes repeated visits harmless, since an object can be reached both from _mapCLR
    // and through checkAddNewRef.
    if(ref.isResolved())
    {
      if (logger.isTraceEnabled())
      {
        logger.trace("COB is already resolved - ignore " + clr.toStringShort());
      }
      return;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("_replaceCLR: CLR [#" + clr.hashCode() + "] '" + key + "', reference=" + ref + ", clone=" + clr.isClone());
    }

    CodeObject refCL = null;
    if (!ref.getType().equals(COBReferenceTypes.collect)) {
      // For example, 'a/b' finds a under the root and then b under a; a step that matches nothing
      // throws, naming the source file.
      String[] refs = ref.getValue().split("/");
      // per Path die Sublisten erstellen
      for (int i = 0; i < refs.length; i++) {
        CodeObject parent = refCL != null ? refCL : _cs;
        // find COB in parent
        refCL = CSFactory.getCodeObject(parent, refs[i], clr.getType());
        if (refCL == null) {
          refCL = CSFactory.getCodeObject(parent, refs[i], COBType.CodeProperty);
        }
        if (refCL == null) {
          throw new CodeSystemReaderException("referenced COB '" + clr.buildCfgHierarchyInfo() + ":" + clr.getType() + "[" + ref.getValue() + "] refStep '" + refs[i] + "' not found in parent " + parent.getType() + "[" + parent.buildCfgHierarchyInfo() + ", file :" + ref.getOrgCobRef().getDatasourceInfo() + "], referencedIN :" + clr.getParent().getKey() );
        }
      }
      if (logger.isDebugEnabled())
        logger.debug("_replaceCLR: found referenced " + refCL.toStringShort());
      if (logger.isTraceEnabled()) {
        logger.trace("_replaceCLR:\n" + refCL);
      }
      if (clr.isClone()) {
        // clone referencedCL for clr
        CodeObject clClone = CSFactory.clone(refCL, true);
        CSFactory.replaceAttributeValue(clClone, COBAttribute.key, clr.getKey());
        if (logger.isDebugEnabled())
          logger.debug("_replaceCLR: cloned to " + clClone.toStringShort());
        if (logger.isTraceEnabled()) {
          logger.trace("_replaceCLR:\n" + clClone);
        }
        CSFactory.mergeCOB(clr, clClone);
        refCL = clClone;
      }
    }
    checkAddNewRef(refCL);
    CSFactory.replaceCLR(clr,
                         refCL,
                         _cs,
                         ref);
    // Marked only after the replacement succeeded, so an exception leaves the reference
    // unresolved.
    ref.setResolved(true);
  }
  
  /**
   * Depth-first walk over cob and all its descendants that resolves every unresolved reference it
   * meets, so a target is complete before it replaces a reference; a null target, as with collect
   * references, ends the walk at once.
   */
  private void checkAddNewRef(CodeObject cob) throws CodeSystemException
  {
    if(cob == null)
    {
      return;
    }

    COBReference ref = cob.getReference();
    if(ref != null && !ref.isResolved())
    {
      _handleOneCOB(cob);
    }
    
    if(cob.getChilds() != null)
    {
      for (int i = 0; i < cob.getChilds().size(); i++) {
        CodeObject cobc = (CodeObject) cob.getChilds().get(i);
        checkAddNewRef(cobc);
      }
    }
  }

  /**
   * An XPath element is replaced by the elements its text selects, and this method then returns
   * null. Any other name is instantiated through the class model; an unknown name throws unless
   * the element has ignoreUnknownCOB="true", in which case it is logged and skipped. A built
   * object is added to parent only after its own subtree has been parsed.
   */
  private CodeObject _parseElement(Element el, CodeObject parent) throws CodeSystemException {
    CodeObject cob = null;

    String elName = el.getName();

    if (logger.isTraceEnabled()) {
      logger.trace("_parseElement: \n" + XmlHelper.jdomToString(el));
    }
    if (!elName.equals(ModelKnownXmlElementName.XPath.name())) {
      try {
        cob = CSFactory.instantiate(COBClassModel.instance().getFullClassForName(elName));
      } catch (CodeSystemException e) {
        String ignore = el.getAttributeValue("ignoreUnknownCOB");
        if(ignore != null && ignore.equalsIgnoreCase("true")) {
          logger.info("the COB '" + elName + "' is unknown (not registered) in the actual class path but ignoreUnknownCOB is set to TRUE - the COB will be not loaded and related functions will be not availalbe!");
        }
        else {
          throw e;
        }
      }
    } else {
      _parseXPath(el, parent);
    }
    if(cob != null) {
      COBType type = cob.getType();
  
      switch (type) {
        case CodeList:
          cob = _parseCL(el, cob, parent);
          break;
        case CodeItem:
          cob = _parseCI(el, cob, parent);
          break;
        case CodeProperty:
          cob = _parseCP(el, cob, parent);
          break;
      }
    }
    if(cob != null) {
      CSFactory.addChild(parent, cob, _cs);
    }
    return cob;
  }

  private void _parseXPath(Element el, CodeObject parent) throws CodeSystemException {
    XPath xPath = null;
    try {
      // The expression uses the root's namespace and runs against the whole document, so the
      // selected elements can lie anywhere, and each is parsed under the XPath element's parent;
      // an empty selection is an error.
      xPath = XmlHelper.createJDOMXPath(el.getText(), _csDoc.getRootElement().getNamespace());
      List<Element> xPathSelection = (List<Element>) xPath.selectNodes(_csDoc);
      if (xPathSelection.size() == 0) {
        throw new CodeSystemException("Nothing found with xPath :" + el.getText());
      }
      logger.debug("_parseXPath: xPath selected " + xPathSelection.size() + " Nodes");
      
      for (Object xPathNode : xPathSelection) {
        if (xPathNode instanceof Element) {
		  	_parseElement((Element) xPathNode, parent);
        } else {
          throw new CodeSystemException("selected xPathNode '" + xPathNode + "' is no Element");
        }
      }
    } catch (JDOMException e) {
      throw new CodeSystemException("could not create XPath", e);
    }
  }

  @SuppressWarnings("unchecked")
  private CodeList _parseCL(Element el, CodeObject cl, CodeObject parent) throws CodeSystemException {    
    cl = CSFactory.initCL(cl, XmlHelper.createJDOMAttributeMap(el, cl, _mapVariables), _cs);
    
    // CL Reference?
    boolean isRef = CSFactory.isReference(cl);
    if (isRef) {
      if (_mapCLR == null) {
        _mapCLR = new ArrayList<CodeObject>();
      }
      // add key because we need it for replace...
      if (!cl.isClone() && cl.getReference().getType() != COBReferenceTypes.link) {
        cl.getAttributes().put(COBAttribute.key.name(), cl.getKey() + "_REF" + cl.hashCode());
      }
      _mapCLR.add(cl);
    }
    if(_onDemandCL != null && _onDemandCL.getKey().equals(cl.getKey())) {
      return (CodeList) cl;
    }
    CSFactory.setDataSrcRef(cl, _xmlFile);
    // An on-demand list keeps its children unparsed until first access; if unloadAfter is set, the
    // list is also registered with the on-demand clean thread's monitor.
    if(!CSFactory.isOnDemand(cl)) {
      _parseChilds(el, cl);
    }
    else {
      if(cl.getAttrVal(COBAttribute.unloadAfter.name()) != null) {
        COBOnDemandCleanThread.instance().addOnDemandCOB2Monitor(cl);
      }
      // childs are handled with init during the first access
    }
    return (CodeList) cl;
  }

  /**
   * Same reference registration as _parseCL, but without the on-demand checks: the children are
   * always parsed.
   */
  private CodeObject _parseCI(Element el, CodeObject ci, CodeObject parent) throws CodeSystemException {
    ci = CSFactory.initCI(ci, XmlHelper.createJDOMAttributeMap(el, ci, _mapVariables), _cs);
    
    // CI Reference?
    boolean isRef = CSFactory.isReference(ci);
    if (isRef) {
      if (_mapCLR == null) {
        _mapCLR = new ArrayList<CodeObject>();
      }
      // NO key in ref...for replacment a key is needed
      if (!ci.isClone() && ci.getReference().getType() != COBReferenceTypes.link) {
        ci.getAttributes().put(COBAttribute.key.name(), ci.getKey() + "_REF" + ci.hashCode());
      }
      _mapCLR.add(ci);
    }
    CSFactory.setDataSrcRef(ci, _xmlFile);

    _parseChilds(el, ci);
    return (CodeObject) ci;
  }

  /**
   * Besides the attributes, the element's text is passed to initCP, and child elements are parsed
   * as for items.
   */
  private CodeObject _parseCP(Element el, CodeObject cp, CodeObject parent) throws CodeSystemException {
    cp = CSFactory.initCP(cp, XmlHelper.createJDOMAttributeMap(el, cp, _mapVariables), el.getText(), _cs);
    
    // CP Reference?
    boolean isRef = CSFactory.isReference(cp);
    if (isRef) {
      if (_mapCLR == null) {
        _mapCLR = new ArrayList<CodeObject>();
      }
      // NO key in ref...for replacment a key is needed
      if (!cp.isClone() && cp.getReference().getType() != COBReferenceTypes.link) {
        cp.getAttributes().put(COBAttribute.key.name(), cp.getKey() + "_REF" + cp.hashCode());
      }
      _mapCLR.add(cp);
    }
    CSFactory.setDataSrcRef(cp, _xmlFile);

    _parseChilds(el, cp);
    return (CodeObject) cp;
  }
  
  @SuppressWarnings("unchecked")
private void _parseChilds(Element el, CodeObject parent) throws CodeSystemException {

    List<Element> listChilds = el.getChildren();

    // alle Childs von <el> aus der liste anlegen
    for (Element child : listChilds) {
      _parseElement(child, parent);
    }
  }
}
