/*
 * The reference kinds; constant names are lowercase and case-sensitive.
 */
package com.lanbelor.codesystem.define;

public enum COBReferenceTypes {
	collect,
	link,
	reference,
	referenceChilds,
	importChilds,
	linkChilds
}
