/*
 * Turns URL texts fixed in the program into URL objects, making a malformed one an unchecked error
 * so callers need no try block.
 */
package se.pelrabex.mt.tools;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * URL helpers.
 */
public final class URLS {

    private URLS() {
    }

    /** The URL of a literal the program writes itself, such as "icon:o24/plus.png". */
    public static URL createURL(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException ex) {
            // The text becomes the message, so the log shows which literal failed; a scheme with
            // no registered handler also ends here.
            throw new IllegalArgumentException(url, ex);
        }
    }
}
