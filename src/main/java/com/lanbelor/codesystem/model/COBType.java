/*
 * The kinds of code objects.
 */
package com.lanbelor.codesystem.model;

public enum COBType
{
	CodeSystem,
	CodeList,
	CodeItem,
	CodeProperty
}
