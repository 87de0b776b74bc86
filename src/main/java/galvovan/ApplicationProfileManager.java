/*
 * Loads the administrator's profile once, lazily, and answers proxy, model, language and font
 * questions from it. Missing keys fall back to fixed defaults, and a missing or unreadable file
 * leaves every answer at its default. Only the application language combines two sources: the
 * profile's value, overridden by the user's settings unless the profile locks it.
 */
package galvovan;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The application profile: what an administrator sets for the user, read from "profile.properties"
 * beside the settings file. It names the proxy, the default application language, and which
 * preferences stay locked ("ApplicationLanguage.editable=false"). The user's own choice of an
 * editable preference is kept in the settings.
 */
public class ApplicationProfileManager {

    private static ApplicationProfileManager instance;
    private final Properties profile = new Properties();

    private ApplicationProfileManager() {
        // Goes through ApplicationProperties.getFile(), which constructs an AppData if its
        // property is not set yet, so the profile is looked for in the roaming folder.
        File file = new File(ApplicationProperties.getFile().getParentFile(), "profile.properties");
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                profile.load(in);
            } catch (IOException ex) {
                Logger.getLogger(ApplicationProfileManager.class.getName()).log(Level.SEVERE, "Failed to read " + file, ex);
            }
        }
    }

    public static synchronized ApplicationProfileManager instance() {
        if (instance == null) {
            instance = new ApplicationProfileManager();
        }
        return instance;
    }

    public boolean isProxyEnabled() {
        // parseBoolean accepts only "true" in any case, so an absent key means no proxy.
        return Boolean.parseBoolean(profile.getProperty("proxyEnabled"));
    }

    public String getProxyHost() {
        return profile.getProperty("proxyHost");
    }

    public String getProxyPort() {
        return profile.getProperty("proxyPort");
    }

    public String getProxyUser() {
        return profile.getProperty("proxyUser");
    }

    public String getProxyPassword() {
        return profile.getProperty("proxyPassword");
    }

    public String getNonProxyHosts() {
        return profile.getProperty("nonProxyHosts");
    }

    /** The IDs of the model types offered ("allowedModels", separated by spaces or commas); empty for all. */
    public List<String> getAllowedModels() {
        String ids = profile.getProperty("allowedModels", "").trim();
        // Splits on runs of spaces or commas: "a, b  c" gives [a, b, c]; an empty list means no
        // restriction in RepositoryConfigurationManager.getAllowedModels.
        return ids.isEmpty() ? List.of() : Arrays.asList(ids.split("[\\s,]+"));
    }

    public boolean getEditability(ApplicationPreference preference) {
        // Only "false" in any case locks: an absent key or any other value leaves the preference
        // editable, the opposite default from isProxyEnabled.
        return !"false".equalsIgnoreCase(profile.getProperty(preference.name() + ".editable"));
    }

    /** The user's choice where the language is editable, else the profile's; the JVM's by default. */
    public String getApplicationLanguage() {
        String language = profile.getProperty("applicationLanguage", Locale.getDefault().getLanguage());
        if (getEditability(ApplicationPreference.ApplicationLanguage)) {
            // Example: profile "sv", settings "en": with ApplicationLanguage.editable=false the
            // result is "sv", otherwise "en"; with neither key set it is the JVM's default
            // language.
            language = ApplicationProperties.getProperty("applicationLanguage", language);
        }
        return language;
    }

    public void setApplicationLanguage(String language) {
        // Writes the settings even when the language is locked, and getApplicationLanguage then
        // ignores it; the value reaches disk only through ApplicationProperties.storeProperties().
        ApplicationProperties.setProperty("applicationLanguage", language);
    }

    /** Whether the profile lets the user work in local repositories ("localRepositoryEnabled", on by default). */
    public boolean isLocalRepositoryEnabled() {
        return !"false".equalsIgnoreCase(profile.getProperty("localRepositoryEnabled"));
    }

    /**
     * Texts are edited in the Java "Dialog" font, which covers all scripts, and the dashboard keeps
     * the look and feel's font instead of Verdana ("internationalFont=true").
     */
    public boolean isInternationalFont() {
        return Boolean.parseBoolean(profile.getProperty("internationalFont"));
    }
}
