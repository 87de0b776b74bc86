package se.pelrabex.mt.ui.internal;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The UI kit's texts: the program's LangBundle in the current default language, which the
 * program's language manager sets.
 */
public final class UILanguageManager {

    private UILanguageManager() {
    }

    public static ResourceBundle getBundle() {
        return ResourceBundle.getBundle("LangBundle", Locale.getDefault());
    }
}
