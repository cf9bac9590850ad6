/*
 * A placeholder for another object of the code system, replaced while references are resolved; one
 * left over after that is an error.
 */
package com.lanbelor.codesystem.model;

public class Link extends CL
{
	private static final long serialVersionUID = -6254311994290858105L;

	public Link()
	{
		super();
	}
}
