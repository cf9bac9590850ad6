/*
 * A list of translation items for one language, such as LANG_EN.
 */
package com.lanbelor.codesystem.model;

public class Language extends CL
{
	private static final long serialVersionUID = 1840360187227446735L;

	public Language()
	{
		super();
	}
}
