/*
 * Holds fixed release metadata for the application as private static fields, each exposed through
 * an instance getter declared on ReleaseInfo. The main method passes this class to
 * JReleaseInfoViewer, which shows the metadata as text or through showInfo depending on the first
 * argument.
 */
package bralazo;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * <p>
 *              Implementation of a release information for the BralaZo application.
 * </p>
 */
public class AppReleaseInfo extends ReleaseInfo {


    /**
     * Date(long) reads the number as milliseconds since 1970 UTC, and getBuildDate returns this
     * one shared object.
     */
    private static Date buildDate = new Date( 1528797957121L );
    public Date getBuildDate() { return buildDate; }

    private static String mail = "office@vendor.example";
    public String getMail() { return mail; }

    private static String home = "http://www.vendor.example";
    public String getHome() { return home; }

    private static String buildNumber = "Y";
    public String getBuildNumber() { return buildNumber; }

    private static String company = "Example Vendor Ltd.";
    public String getCompany() { return company; }

    private static String buildTimeStamp = "20180612-1105";
    public String getBuildTimeStamp() { return buildTimeStamp; }

    private static String project = "BralaZo";
    public String getProject() { return project; }

    private static String copyright = "Example Vendor Ltd.";
    public String getCopyright() { return copyright; }

    private static String version = "TS-INTERNAL_HEAD";
    public String getVersion() { return version; }

    private static String buildHost = "buildhost.example 192.168.1.101";
    public String getBuildHost() { return buildHost; }

    private static String buildRevision = "norevision";
    public String getBuildRevision() { return buildRevision; }


    /* function to display the release information */
    public static void main( String[] args ) throws Exception {
        // The length check runs first so an empty args array is never indexed; only an exact first
        // argument "-t" picks text output, so {"-x"} or {} reach showInfo.
        if ( args.length != 0 && args[ 0 ].equals(  "-t" ) ) {
            JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
            view.showText();
        }
        else {
            JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
            view.showInfo();
        }
    }

}
