package se.pelrabex.extensions.router;

import java.util.Locale;

/**
 * Lays out the path of a relation.
 */
public interface EdgeRouter {

    String getID();

    String getName(Locale locale);
}
