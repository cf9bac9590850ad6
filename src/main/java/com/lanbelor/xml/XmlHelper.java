/*
 * Static helpers for the code-system XML: they turn DOM and JDOM trees into strings, convert
 * between the two models, build a code object's attribute map from a JDOM element, and build XPath
 * queries. createJDOMAttributeMap merges the element's attributes into the object's map, checks
 * uniqueness constraints, records objects that use ${ placeholders and derives a key.
 * createJDOMXPath adds a prefix to path steps when the document has a default namespace, and getCL
 * finds exactly one element by its key below the root element.
 */
package com.lanbelor.xml;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COB;
import com.lanbelor.codesystem.model.COBAttribute;
import com.lanbelor.codesystem.model.COBUniqueAttributeConstrains;
import com.lanbelor.cs.reader.ModelKnownXmlElementName;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.DOMBuilder;
import org.jdom.output.DOMOutputter;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Abstract with a private constructor, so it is used only through its static methods.
 */
public abstract class XmlHelper {
  private final static Logger logger = Logger.getLogger(XmlHelper.class.getName());

  private XmlHelper() {
  }

  /**
   * The Transformer comes without a stylesheet, so it copies the node unchanged; any failure is
   * logged and null is returned instead of thrown.
   */
  public static String nodeToString(Node node) {
    try {
      Source source = new DOMSource(node);
      StringWriter stringWriter = new StringWriter();
      Result result = new StreamResult(stringWriter);
      TransformerFactory factory = TransformerFactory.newInstance();
      Transformer transformer = factory.newTransformer();
      transformer.transform(source, result);
      return stringWriter.getBuffer().toString();
    } catch (Exception e) {
      logger.error("nodeToString: error", e);
    }
    return null;
  }

  public static String documentToString(Document doc) {
    return nodeToString(doc);
  }

  public static String jdomToString(org.jdom.Document doc) {
    // The raw format keeps whitespace as it is in the tree and adds no indentation.
    XMLOutputter outputter = new XMLOutputter(Format.getRawFormat());
    return outputter.outputString(doc);
  }

  public static String jdomToString(org.jdom.Element doc) {
    XMLOutputter outputter = new XMLOutputter(Format.getRawFormat());
    return outputter.outputString(doc);
  }

  public static HashMap<String, String> createJDOMAttributeMap
          (org.jdom.Element el, final CodeObject cl, final ArrayList<CodeObject> _mapVariables) throws CodeSystemException {
    List<Attribute> listAttributes = el.getAttributes();
    // The cast needs cl to be a COB, and attributes already in its map are overwritten by the
    // element's values.
    HashMap<String, String> map = ((COB) cl).getAttributes();
    if (map == null) {
      map = new HashMap<String, String>();
    }
    boolean hasVariable = false;
    for (Attribute attribute : listAttributes) {
      // The check gets the earlier value for this name (null if none) before it is overwritten; if
      // it throws, the merge stops partway.
      COBUniqueAttributeConstrains.instance().checkConstrains(cl.getType(), attribute.getName(), map.get(attribute.getName()), attribute.getValue());

      map.put(attribute.getName(), attribute.getValue());
      // check for values containing variable-replacements
      if (attribute.getValue().indexOf("${") != -1) {
        logger.trace("createJDOMAttributeMap: found variable '" + attribute.getValue() + "'");
        hasVariable = true;
      }
    }

    // cl is added once per element, however many attributes contain ${.
    if (hasVariable) {
      _mapVariables.add(cl);
    }

    // Set after the loop, so it wins over any element attribute of the same name.
    map.put(COBAttribute.elemName + "", el.getName());
    // The explicit key attribute wins; otherwise the first attribute in keyAttributes() (or just
    // "id" when that is null) that has a value is copied under "key". With keyAttributes [code,
    // id] and only id="7", the key is 7.
    String key = map.get(COBAttribute.key + "");
    if (key == null) {
      List<String> altKey = ((COB) cl).keyAttributes();
      if (altKey == null) {
        altKey = new ArrayList<String>(1);
        altKey.add("id");
      }
      Iterator keyIterator = altKey.iterator();

      while (keyIterator.hasNext()) {
        String aKey = (String) keyIterator.next();
        key = map.get(aKey);
        if (key != null) {
          map.put("key", key);
          break;
        }

      }
    }

    // without a key, fall back to referenceChilds, importChilds, reference or the element name
    if (key == null) {
      // With no key, the order is referenceChilds, importChilds, reference, then the element name:
      // <x reference="r"/> gets key r, and a bare <x/> gets key x.
      String refChild = map.get(COBAttribute.referenceChilds + "");
      if (refChild == null)
      {
        refChild = map.get(COBAttribute.importChilds + "");
      }

      if (refChild != null)
      {
        map.put(COBAttribute.key + "", refChild);
      } else {
        refChild = map.get(COBAttribute.reference + "");
        map.put(COBAttribute.key + "", refChild);
      }

      if (refChild == null) {
        map.put(COBAttribute.key + "", el.getName());
      }
    } else {
      // clone=true is set only when a key was found and a reference is also present; the fallback
      // path never sets it.
      if (map.get(COBAttribute.reference + "") != null)
        map.put("clone", "true");
    }
    return map;
  }

  public static Document convert2Dom(org.jdom.Document doc) throws JDOMException {
    DOMOutputter jdom2Dom = new DOMOutputter();
    // DOMOutputter throws JDOMException if the tree cannot be built as a DOM.
    Document domDoc = jdom2Dom.output(doc);
    return domDoc;
  }

  public static org.jdom.Document convert2JDom(Document doc) {
    DOMBuilder dom2Jdom = new DOMBuilder();
    org.jdom.Document jdomDoc = dom2Jdom.build(doc);
    return jdomDoc;
  }

  public static XPath createJDOMXPath(String xPathExpr, Namespace defaultNS) throws JDOMException {
    XPath xPath;

    // XPath 1.0 has no default namespace, so unprefixed names match only elements in no namespace;
    // the "cs" prefix bound to the default URI lets the steps match.
    if (defaultNS.getURI().length() != 0) {
      String defNSPrefix = "cs";
      logger.debug("createJDOMXPath: adding default nsPrefix (" + defNSPrefix + ") to xPath");
      // Every slash that is not followed by another gets the "cs" prefix, so "/a//b" becomes
      // "/cs:a//cs:b".
      xPathExpr = xPathExpr.replaceAll("\\/(?!\\/)", "\\/" + defNSPrefix + ":");
      xPath = XPath.newInstance(xPathExpr);
      xPath.addNamespace(defNSPrefix, defaultNS.getURI());
    } else {
      logger.debug("createJDOMXPath: No Default-NameSpace set in Xml");
      xPath = XPath.newInstance(xPathExpr);
    }
    logger.debug("createJDOMXPath: xPath= " + xPath);
    return xPath;
  }

  public static org.jdom.Element getCL(org.jdom.Document doc, String classElemm, String key, String lang) throws JDOMException, CodeSystemException {
    String condition = null;
    // the key is bound as an XPath variable instead of being spliced into the expression
    condition = "@" + COBAttribute.key + "=$key";

    // The steps carry no prefix, so they match only elements in no namespace, at any depth below
    // the root element.
    String xPath = "/" + ModelKnownXmlElementName.SpiritCodeSystem + "//" + classElemm + "[" + condition + "]";
    logger.trace("getCL: xPath= " + xPath);

    XPath xPathKey = XPath.newInstance(xPath);
    // String.valueOf turns a null key into the text "null".
    xPathKey.setVariable("key", String.valueOf(key));
    List<org.jdom.Element> listElementsCL = xPathKey.selectNodes(doc);
    // lang appears only in these messages; none or several matches throw CodeSystemException, and
    // duplicates are first printed to standard output.
    if (listElementsCL == null || listElementsCL.size() == 0) {
      throw new CodeSystemException
              ("CL (key= " + key + ", lang= " + lang + ") not found");
    }
    if (listElementsCL.size() > 1) {
      for (org.jdom.Element e : listElementsCL) {
        System.out.println("xml :\n" + XmlHelper.jdomToString(e));
      }
      throw new CodeSystemException
              ("CL (key= " + key + ", lang= " + lang + ") found more than once");
    }
    return listElementsCL.get(0);
  }
}
