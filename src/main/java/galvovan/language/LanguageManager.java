/*
 * Holds the program's language setting: a locale built from the profile's language code, the
 * matching LangBundle, and the Swing file chooser and option pane texts copied from that bundle
 * into UIManager. getInstance builds the instance lazily. A language change stores the code in the
 * profile and then replaces the instance, so the new instance rereads the profile and reloads
 * every text. Only English and Swedish are offered, though any valid ISO code found in the profile
 * is accepted.
 */
package galvovan.language;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileManager;
import galvovan.ApplicationProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.UIManager;

/**
 * This singleton takes care of locale changes.
 */
public class LanguageManager {

    /**
     * Null until getInstance has finished building the instance; read it through getLanguageBundle
     * only after getInstance has returned.
     */
    private ResourceBundle langBundle;
    private Locale current;
    /**
     * Country and variant of the JVM default at class load. Every locale built here keeps them and
     * only swaps the language.
     */
    private static Locale defaultLocale = Locale.getDefault();
    /**
     * Replaced on every refresh. A reference kept from before a language change still holds the
     * earlier bundle, so callers should fetch getInstance again afterwards.
     */
    private static LanguageManager manager;
    private List<ApplicationLanguage> installedLanguages;
    /**
     * Each key here and in optionPaneKeys is copied from LangBundle into UIManager on every
     * setDefaultLocale.
     */
    private String[] fileChooserKeys = {"FileChooser.openDialogTitleText",
        "FileChooser.saveDialogTitleText",
        "FileChooser.lookInLabelText",
        "FileChooser.saveInLabelText",
        "FileChooser.upFolderToolTipText",
        "FileChooser.homeFolderToolTipText",
        "FileChooser.newFolderToolTipText",
        "FileChooser.listViewButtonToolTipText",
        "FileChooser.detailsViewButtonToolTipText",
        "FileChooser.fileNameHeaderText",
        "FileChooser.fileSizeHeaderText",
        "FileChooser.fileTypeHeaderText",
        "FileChooser.fileDateHeaderText",
        "FileChooser.fileAttrHeaderText",
        "FileChooser.fileNameLabelText",
        "FileChooser.filesOfTypeLabelText",
        "FileChooser.openButtonText",
        "FileChooser.openButtonToolTipText",
        "FileChooser.saveButtonText",
        "FileChooser.saveButtonToolTipText",
        "FileChooser.directoryOpenButtonText",
        "FileChooser.directoryOpenButtonToolTipText",
        "FileChooser.cancelButtonText",
        "FileChooser.cancelButtonToolTipText",
        "FileChooser.updateButtonText",
        "FileChooser.updateButtonToolTipText",
        "FileChooser.helpButtonText",
        "FileChooser.helpButtonToolTipText",
        "FileChooser.newFolderErrorText",
        "FileChooser.acceptAllFileFilterText"};
    private String[] optionPaneKeys = {"OptionPane.yesButtonText",
        "OptionPane.noButtonText",
        "OptionPane.cancelButtonText",
        "OptionPane.okButtonText"};

    /**
     * Creates a new instance of the manager.
     */
    private LanguageManager() {
        // This runs first. ApplicationLanguage calls getInstance only for an invalid code, and en
        // and sv are valid, so construction does not reenter getInstance.
        findInstalledLanguages();
        // Lowercased because Locale's ISO language codes are lowercase. Anything not recognised
        // falls back to English.
        String lang = ApplicationProfileManager.instance().getApplicationLanguage().toLowerCase();
        if (!isISO(lang)) {
            lang = "en";
        }
        // The normalised code is written back only when the profile lets the language be edited.
        if (ApplicationProfileManager.instance().getEditability(ApplicationPreference.ApplicationLanguage)) {
            ApplicationProfileManager.instance().setApplicationLanguage(lang);
        }
        current = new Locale(lang, defaultLocale.getCountry(), defaultLocale.getVariant());
    }

    /**
     * Gets the manager.
     * @return  the manager
     */
    public static LanguageManager getInstance() {
        // Lazy and unsynchronised. manager is assigned before setDefaultLocale because the
        // UIManager string setters read manager.current.
        if (manager == null) {
            manager = new LanguageManager();
            manager.setDefaultLocale();
            // The bundle is loaded for the new instance's locale, so it reflects the profile
            // language at creation time.
            manager.langBundle = ResourceBundle.getBundle("LangBundle", manager.current);
        }
        return manager;
    }
    /**
     * Gets the current locale
     * @return  the locale
     */
    public Locale getCurrentLocale() {
        return current;
    }

    public ApplicationLanguage[] getInstalledLanguages() {
        // Returns a fresh array on each call, so changing it leaves the installed list alone.
        return installedLanguages.toArray(new ApplicationLanguage[0]);
    }

    public ApplicationLanguage getCurrentLanguage() {
        // Returns a new value on each call. Compare it with equals, which uses only the code, for
        // example to find it among getInstalledLanguages.
        return new ApplicationLanguage(current.getLanguage());
    }


    /**
     * Does nothing when the profile locks the application language. Otherwise the choice is
     * persisted before the locale changes.
     */
    public void setCurrentLanguage(ApplicationLanguage language) {
        if (ApplicationProfileManager.instance().getEditability(ApplicationPreference.ApplicationLanguage)) {
            ApplicationProfileManager.instance().setApplicationLanguage(language.getISOName());
            // The choice is written out before the switch, so it holds for later starts as well.
            ApplicationProperties.storeProperties();
            current = new Locale(language.getISOName(), defaultLocale.getCountry(), defaultLocale.getVariant());
            // refresh replaces the shared instance, which rereads the language just stored in the
            // profile.
            refresh();
            // This runs on the replaced instance. It sets the JVM default to the same locale and
            // puts the UIManager strings again, which read the new manager's locale.
            setDefaultLocale();
        }
    }

    public ResourceBundle getLanguageBundle() {
        return langBundle;
    }

    /**
     * Drops the singleton and builds a new one, reloading the bundle and the UIManager strings.
     */
    public static void refresh() {
        manager = null;
        getInstance();
    }

    /**
     * Sets Galvovan to use this locale as default.
     */
    public void setDefaultLocale() {
        // This changes the default for the whole JVM, so later locale-sensitive formatting and
        // ResourceBundle lookups made without a locale follow the chosen language.
        Locale.setDefault(current);
        // Swing reads UIManager values when components are built, so only file choosers and option
        // panes created afterwards show the new texts.
        setFileChooserLocaleStrings();
        setOptionPaneLocaleStrings();
    }

    private void findInstalledLanguages() {
        installedLanguages = new ArrayList<ApplicationLanguage>();
        // Only English and Swedish are offered.
        installedLanguages.add(getLanguage("en"));
        installedLanguages.add(getLanguage("sv"));
    }

    private static ApplicationLanguage getLanguage(String langCode) {
        return new ApplicationLanguage(langCode);
    }

    /**
     * Exact, case-sensitive match against Locale's two-letter codes, so "EN" fails.
     */
    private static boolean isISO(String lang) {
        for (String s : Locale.getISOLanguages()) {
            if (lang.equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Value type for a language. Equality and hash depend only on the ISO code.
     */
    public static class ApplicationLanguage {

        /**
         * The display name, also returned by toString.
         */
        String rep;
        String iso;

        /**
         * A null code fails inside isISO with a NullPointerException before the check can produce
         * its message.
         */
        ApplicationLanguage(String iso) throws IllegalArgumentException {
            // Codes not in Locale's ISO list are rejected with a message taken from the bundle.
            if (!LanguageManager.isISO(iso)) {
                throw new IllegalArgumentException(iso
                        + LanguageManager.getInstance().getLanguageBundle().getString("[_is_not_a_valid_ISO_639_language_code._]"));
            }
            this.iso = iso;
            Locale l = new Locale(iso, defaultLocale.getCountry(), defaultLocale.getVariant());
            // Display name in its own language with the first letter capitalised, e.g. "sv" gives
            // "svenska", stored as "Svenska".
            String first = l.getDisplayLanguage(l).substring(0, 1);
            first = first.toUpperCase();
            rep = first + l.getDisplayLanguage(l).substring(1);
        }

        public String getISOName() {
            return iso;
        }

        public String getRepresentative() {
            return rep;
        }

        @Override
        public String toString() {
            return rep;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ApplicationLanguage)) {
                return false;
            }
            ApplicationLanguage other = (ApplicationLanguage) o;
            // Both codes are non-null after construction, so this comparison never throws.
            return other.iso.equals(iso);
        }

        @Override
        public int hashCode() {
            // Only iso contributes, which matches equals. For "en" the result is 97 * 5 +
            // "en".hashCode() = 485 + 3241 = 3726.
            int hash = 5;
            hash = 97 * hash + (this.iso != null ? this.iso.hashCode() : 0);
            return hash;
        }
    }

    private void setFileChooserLocaleStrings() {
        for (String key : fileChooserKeys) {
            // Every key must exist in LangBundle, or getString throws MissingResourceException.
            UIManager.put(key, ResourceBundle.getBundle("LangBundle", manager.current).getString(key));
        }
    }

    private void setOptionPaneLocaleStrings() {
        for (String key : optionPaneKeys) {
            // The same rule holds here: all four OptionPane keys must resolve in the bundle for
            // the current locale or its fallbacks.
            UIManager.put(key, ResourceBundle.getBundle("LangBundle", manager.current).getString(key));
        }
    }
}
