package se.pelrabex.extensions.drawable;

import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A plug-in that supplies drawables.
 */
public interface DrawableFactory {

    /** The drawable of the variant, null where this factory draws none. */
    Drawable createDrawable(SymbolVariant variant);
}
