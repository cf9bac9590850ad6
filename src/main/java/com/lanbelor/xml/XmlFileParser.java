/*
 * Parses an XML file from disk into a W3C DOM document or a JDOM document, with both parsers set
 * not to load external general or parameter entities. The two methods are independent, and the DOM
 * path also serializes the parsed tree through XmlHelper.nodeToString for trace logging.
 */
package com.lanbelor.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XmlFileParser {

  private final static Logger logger = Logger.getLogger(XmlFileParser.class.getName());

  public final Document readWithDom(final File f) throws ParserConfigurationException, SAXException, IOException {
    final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true); // never forget this!
    dbf.setIgnoringElementContentWhitespace(true); // ignore whitespaces in xml elements
    // do not resolve external entities
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    dbf.setXIncludeAware(false);
    // With expansion off, entity references stay in the tree as reference nodes instead of being
    // replaced by their text.
    dbf.setExpandEntityReferences(false);
    final DocumentBuilder db = dbf.newDocumentBuilder();

    final FileInputStream fin = new FileInputStream(f);
    // The stream is closed in finally, whether parsing succeeds or throws.
    try {
      org.w3c.dom.Document doc = db.parse(fin);
      // The message is built before log4j checks the level, so the whole document is serialized on
      // every call.
      logger.trace("readWithDom: parsed file:\n\n" + XmlHelper.nodeToString(doc) + "\n");
      return doc;
    } finally {
      fin.close();
    }
  }

  public final org.jdom.Document readWithJDom(final File f) throws JDOMException, IOException {
    SAXBuilder builder = new SAXBuilder();
    // do not resolve external entities
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // build(File) opens and closes the file itself; malformed XML raises JDOMException, and read
    // failures raise IOException.
    org.jdom.Document doc = builder.build(f);
    return doc;
  }
}
