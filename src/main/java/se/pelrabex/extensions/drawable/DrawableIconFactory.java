/*
 * Draws Swing icons at a requested size, either from a symbol variant or from a model type,
 * through two overloads of one method.
 */
package se.pelrabex.extensions.drawable;

import java.awt.Dimension;

import javax.swing.Icon;

import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Draws icons of symbol variants and model types.
 */
public interface DrawableIconFactory {

    Icon createDrawableIcon(SymbolVariant variant, Dimension size);

    Icon createDrawableIcon(ModelType type, Dimension size);
}
