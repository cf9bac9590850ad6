/*
 * Runs AppReleaseInfo.main with -t while standard output goes to a byte buffer, then checks that
 * each expected "Name: value" line appears. The build date is read from a fresh AppReleaseInfo,
 * not fixed, because its text comes from Date.toString.
 */
package bralazo;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AppReleaseInfoTest {

    @Test
    public void textPrintsEveryReleaseValue() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            AppReleaseInfo.main(new String[] { "-t" });
        } finally {
            // Restoring System.out in finally keeps later tests printing to the console even when
            // main throws.
            System.setOut(out);
        }
        String text = bytes.toString();
        AppReleaseInfo info = new AppReleaseInfo();
        for (String line : new String[] { "Project: BralaZo", "Version: TS-INTERNAL_HEAD",
                "Build Number: Y", "Build Date: " + info.getBuildDate(), "Build Time Stamp: 20180612-1105",
                "Build Host: buildhost.example 192.168.1.101", "Build Revision: norevision",
                "Company: Example Vendor Ltd.", "Copyright: Example Vendor Ltd.",
                "Mail: office@vendor.example", "Home: http://www.vendor.example" }) {
            // Requiring the trailing newline stops a longer value with the same start, such as
            // "Y2" for "Y", from passing.
            assertTrue(line + " missing in:\n" + text, text.contains(line + "\n"));
        }
    }
}
