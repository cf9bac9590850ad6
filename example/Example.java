/*
 * Asks CSAccess for CS_Example twice, first with a null language and then with "de". Each pass
 * prints the same fixed lists, items and property, so the two outputs can be compared line by
 * line.
 */
import com.lanbelor.codesystem.access.CSAccess;
import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.define.CodeSystemDef;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Opens the code system spiritCfg/cs/CS_Example in its own language and in German, and prints
 * the displays and values of its lists.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		// log4j goes to the console, and raising the root level to WARN keeps its info and debug
		// output from mixing with the printed lists.
		Logger.getRootLogger().setLevel(Level.WARN);

		for (String lang : new String[] { null, "de" }) {
			SpiritCodeSystem cs = new CSAccess<SpiritCodeSystem>(CodeSystemDef.CS_Example, lang).cs();
			System.out.println("Language " + cs.getLanguage() + ":");
			for (String list : new String[] { "fruits", "offers" }) {
				CodeList cl = cs.getCL(list);
				System.out.println("  " + cl.getKey() + " (" + cl.getDisplay() + ")");
				for (CodeItem item : cl.iteratorCI()) {
					System.out.println("    " + item.getDisplay() + ": " + item.getAttrVal("price"));
				}
			}
			// getCPText reads the text of the apple item's origin code property.
			System.out.println("  origin of " + cs.getCL("fruits").getCI("apple").getDisplay() + ": "
					+ cs.getCL("fruits").getCI("apple").getCPText("origin"));
		}
	}
}
