/*
 * Cleans a text into a usable file name by deleting forbidden characters and then trimming the
 * ends.
 */
package se.pelrabex.mt.tools.text;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /** Drops the characters that Windows, macOS or Linux do not allow in a file name. */
    public static String stripFileNameOfInvalidCharacters(String name) {
        // Characters are removed, not replaced, e.g. " a/b:c? " becomes "abc"; a name made only of
        // them gives an empty string.
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
    }
}
