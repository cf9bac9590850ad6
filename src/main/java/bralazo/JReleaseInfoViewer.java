/*
 * Creates one ReleaseInfo through the given subclass's no-argument constructor. Both output
 * methods format the same text: one prints it to standard output, the other shows it in an
 * information dialog titled with the project name.
 */
package bralazo;

import com.lanbelor.releaseinfo.ReleaseInfo;

import javax.swing.JOptionPane;

/**
 * <p>
 *              Shows the values of a release information as text or in a message dialog.
 * </p>
 */
public class JReleaseInfoViewer {

    private ReleaseInfo info;

    public JReleaseInfoViewer( Class<? extends ReleaseInfo> releaseInfoClass ) throws Exception {
        // The subclass needs a constructor without arguments that can be called from here; any
        // failure leaves this constructor as the declared exception.
        info = releaseInfoClass.getDeclaredConstructor().newInstance();
    }

    /* one 'Name: value' line for each value */
    private String text() {
        // A null value prints as the word null, and the build date prints through Date.toString.
        return "Project: " + info.getProject() + "\n"
                + "Version: " + info.getVersion() + "\n"
                + "Build Number: " + info.getBuildNumber() + "\n"
                + "Build Date: " + info.getBuildDate() + "\n"
                + "Build Time Stamp: " + info.getBuildTimeStamp() + "\n"
                + "Build Host: " + info.getBuildHost() + "\n"
                + "Build Revision: " + info.getBuildRevision() + "\n"
                + "Company: " + info.getCompany() + "\n"
                + "Copyright: " + info.getCopyright() + "\n"
                + "Mail: " + info.getMail() + "\n"
                + "Home: " + info.getHome() + "\n";
    }

    public void showText() {
        System.out.print( text() );
    }

    public void showInfo() {
        // A null parent centres the dialog on the screen, and the call blocks until the dialog is
        // closed.
        JOptionPane.showMessageDialog( null, text(), info.getProject(), JOptionPane.INFORMATION_MESSAGE );
    }

}
