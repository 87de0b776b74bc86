/*
 * A kind of symbol, with an ID, an optional description, its palette group parent, and the
 * variants it can be drawn as.
 */
package se.pelrabex.extensions.type;

import java.util.List;
import java.util.Optional;

/**
 * A kind of symbol.
 */
public interface SymbolType {

    String getID();

    /** The type the palette groups this one under; the type itself when it has none. */
    SymbolType getGroupParent();

    List<SymbolVariant> getVariants();

    Optional<String> getDescription();
}
