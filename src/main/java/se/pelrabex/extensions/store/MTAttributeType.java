/*
 * Describes a kind of attribute: its UUID, its input and data types, its display name, and where
 * it sits on symbol types and on models.
 */
package se.pelrabex.extensions.store;

import java.util.Map;

import se.pelrabex.extensions.type.SymbolType;

/**
 * A kind of attribute: a description or a field.
 */
public interface MTAttributeType {

    String getUUID();

    /** "rich-text-editor" for descriptions. */
    String getInputType();

    String getDataType();

    /** The position of the attribute for each symbol type it belongs to. */
    Map<SymbolType, Integer> getConnectedSymbolTypes();

    /**
     * The attribute's position on models, as the map's values give it for symbol types.
     */
    int getConnectedToModelPosition();

    /** The name in the user interface language, as the editors show it. */
    String getName();
}
