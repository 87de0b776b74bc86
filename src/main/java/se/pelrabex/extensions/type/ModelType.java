/*
 * A kind of model, with its ID and name, the plug-in that defines it, and the symbol and relation
 * types it permits.
 */
package se.pelrabex.extensions.type;

import java.util.List;

/**
 * A kind of model, with the symbols and relations it allows.
 */
public interface ModelType {

    String getID();

    /** The name in the user interface language. */
    String getName();

    ModelExtension definedBy();

    List<SymbolType> getSymbolTypes();

    List<EdgeType> getEdgeTypes();
}
