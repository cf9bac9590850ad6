/*
 * Checks XmlHelper and XmlFileParser on the Query XML: reading with DOM and JDOM, converting both
 * ways and serializing. It also covers XPath with and without a default namespace, and getCL,
 * which must find exactly one element.
 */
package com.lanbelor.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.codesystem.exception.CodeSystemException;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Test;

public class XmlHelperTest {

  private static final File QUERY = new File("src/test/resources/query/cs/Query/query.xml");

  @Test
  public void readsAndConvertsBetweenDomAndJdom() throws Exception {
    org.w3c.dom.Document dom = new XmlFileParser().readWithDom(QUERY);
    assertEquals("SpiritCodeSystem", dom.getDocumentElement().getNodeName());
    assertTrue(XmlHelper.documentToString(dom).contains("<CodeItem "));
    Document jdom = new XmlFileParser().readWithJDom(QUERY);
    assertEquals("team", jdom.getRootElement().getAttributeValue("owner"));

    // Converting JDOM to DOM and DOM back to JDOM keeps root attributes and child elements, as the
    // owner and a1 checks show.
    org.w3c.dom.Document converted = XmlHelper.convert2Dom(jdom);
    assertEquals("team", converted.getDocumentElement().getAttribute("owner"));
    assertTrue(XmlHelper.nodeToString(converted).contains("<CodeItem "));
    Document back = XmlHelper.convert2JDom(dom);
    assertEquals("team", back.getRootElement().getAttributeValue("owner"));
    assertTrue(XmlHelper.jdomToString(back).contains("key=\"a1\""));
    assertTrue(XmlHelper.jdomToString(back.getRootElement()).startsWith("<SpiritCodeSystem"));
  }

  @Test
  public void xPathWithAndWithoutDefaultNamespace() throws Exception {
    Document ns = new XmlFileParser().readWithJDom(new File("src/test/resources/xml/ns.xml"));
    // With the root's namespace passed in, unprefixed steps match in ns.xml both as an absolute
    // path and as //CodeItem. For Query the same call selects A's four items.
    Element n1 = (Element) XmlHelper.createJDOMXPath("/SpiritCodeSystem/CodeList/CodeItem", ns.getRootElement().getNamespace()).selectSingleNode(ns);
    assertEquals("n1", n1.getAttributeValue("key"));
    n1 = (Element) XmlHelper.createJDOMXPath("//CodeItem", ns.getRootElement().getNamespace()).selectSingleNode(ns);
    assertEquals("n1", n1.getAttributeValue("key"));
    Document plain = new XmlFileParser().readWithJDom(QUERY);
    assertEquals(4, XmlHelper.createJDOMXPath("/SpiritCodeSystem/CodeList[@key='A']/CodeItem", plain.getRootElement().getNamespace()).selectNodes(plain).size());
  }

  @Test
  public void getCLFindsExactlyOne() throws Exception {
    Document doc = new XmlFileParser().readWithJDom(QUERY);
    // getCL matches element name and key, and * accepts any element name. A missing key and key p,
    // which two properties share, both throw.
    assertEquals("inner", XmlHelper.getCL(doc, "CodeList", "inner", null).getAttributeValue("key"));
    for (String key : new String[] { "missing", "p" }) {
      try {
        XmlHelper.getCL(doc, "*", key, null);
        fail(key);
      } catch (CodeSystemException expected) {
      }
    }
  }
}
