/*
 * Attribute names of code objects; filters and CS use name() as the attribute key.
 */
package com.lanbelor.codesystem.model;

public enum COBAttribute
{
	key,
	onDemand,
	display,
	clone,
	reference,
	referenceChilds,
	importChilds,
	linkChilds,
	lang,
	langRef,
	value,
	elemName,
	unloadAfter,
	mainService,
	production,
	link,
	importLang
}
