/*
 * Names of the XML elements the code system model reads.
 */
package com.lanbelor.cs.reader;

public enum ModelKnownXmlElementName
{

    SpiritCodeSystem,
    CodeList,
    CodeItem,
    CodeProperty,
    XPath

}
