/*
 * Drives the shared LanguageManager from English to Swedish and back, with the roaming folder in a
 * temporary directory. After each switch it checks the stored setting, the language bundle,
 * Swing's option pane texts and the file chooser's approve button. It also checks that an
 * exception message follows the current language.
 */
package galvovan.language;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.ApplicationProperties;
import galvovan.language.LanguageManager.ApplicationLanguage;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguageManagerTest {

    @TempDir
    static Path roaming;

    @Test
    void switchingTheLanguageStoresItAndTheStandardDialogsFollow() throws Exception {
        // Set before any setting is read or written, so settings.properties lands in the temporary
        // folder.
        System.setProperty("2c8.appdata.roaming", roaming.toString());
        ApplicationProperties.setProperty("applicationLanguage", "EN");
        // The stored value is uppercase, yet the ISO name comes back lowercase.
        assertEquals("en", LanguageManager.getInstance().getCurrentLanguage().getISOName());
        assertEquals("Cancel", UIManager.getString("OptionPane.cancelButtonText"));
        // The test relies on index 0 being English and index 1 Swedish in the installed list.
        ApplicationLanguage swedish = LanguageManager.getInstance().getInstalledLanguages()[1];
        assertEquals("Svenska", swedish.toString());

        LanguageManager.getInstance().setCurrentLanguage(swedish);
        assertTrue(Files.readString(roaming.resolve("settings.properties")).contains("applicationLanguage=sv"));
        assertEquals(swedish, LanguageManager.getInstance().getCurrentLanguage());
        assertEquals("N\u00e4sta", LanguageManager.getInstance().getLanguageBundle().getString("Next"));
        assertEquals("Avbryt", UIManager.getString("OptionPane.cancelButtonText"));
        JFileChooser chooser = new JFileChooser();
        assertEquals("\u00d6ppna", chooser.getUI().getApproveButtonText(chooser));
        IllegalArgumentException bad = assertThrows(IllegalArgumentException.class, () -> new ApplicationLanguage("xx7"));
        // While Swedish is current, the message for an invalid code is in Swedish too.
        assertEquals("xx7 \u00e4r inte en giltig spr\u00e5kkod enligt ISO 639.", bad.getMessage());

        // Switching back leaves English current for whatever runs later against the same shared
        // manager.
        LanguageManager.getInstance().setCurrentLanguage(LanguageManager.getInstance().getInstalledLanguages()[0]);
        assertTrue(Files.readString(roaming.resolve("settings.properties")).contains("applicationLanguage=en"));
        assertEquals("Yes", UIManager.getString("OptionPane.yesButtonText"));
        assertEquals("Next", LanguageManager.getInstance().getLanguageBundle().getString("Next"));
    }
}
