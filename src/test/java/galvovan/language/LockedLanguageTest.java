/*
 * Checks that a profile fixing the language to Swedish and marking it not editable wins over both
 * the stored setting and a request for the first installed language. It also checks that no
 * settings file is written.
 */
package galvovan.language;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import galvovan.ApplicationProperties;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LockedLanguageTest {

    @TempDir
    static Path roaming;

    @Test
    void aProfileThatLocksTheLanguageKeepsIt() throws Exception {
        System.setProperty("2c8.appdata.roaming", roaming.toString());
        Files.writeString(roaming.resolve("profile.properties"), "applicationLanguage=sv\nApplicationLanguage.editable=false\n");
        ApplicationProperties.setProperty("applicationLanguage", "en");

        LanguageManager.getInstance().setCurrentLanguage(LanguageManager.getInstance().getInstalledLanguages()[0]);
        assertEquals("sv", LanguageManager.getInstance().getCurrentLanguage().getISOName());
        assertEquals("Avbryt", UIManager.getString("OptionPane.cancelButtonText"));
        // The absence of settings.properties shows the rejected request was not stored.
        assertFalse(Files.exists(roaming.resolve("settings.properties")));
    }
}
