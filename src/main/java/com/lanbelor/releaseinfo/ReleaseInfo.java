/*
 * The release information of an application.
 */
package com.lanbelor.releaseinfo;

import java.util.Date;

/**
 * Holds eleven release values as abstract getters. JReleaseInfoViewer builds a subclass through
 * its no-argument constructor and prints each value, so a null from any getter shows as null.
 */
public abstract class ReleaseInfo {

	public abstract Date getBuildDate();

	public abstract String getMail();

	public abstract String getHome();

	public abstract String getBuildNumber();

	public abstract String getCompany();

	public abstract String getBuildTimeStamp();

	public abstract String getProject();

	public abstract String getCopyright();

	public abstract String getVersion();

	public abstract String getBuildHost();

	public abstract String getBuildRevision();
}
