/*
 * One placement of a symbol in a loaded model, holding what belongs to that placement only: its
 * bounds, label boxes per language, label font and colour, fill and line colours, an image, a
 * layer and display flags. It reaches its symbol, model, type and drawable, and the relations that
 * enter and leave it. save stores its changes and can throw MTRemoteChangeException.
 */
package se.pelrabex.extensions.store;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Collection;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A symbol placed in a model: bounds, labels and look.
 */
public interface MTCompleteVertex {

    MTCompleteSymbol getSymbol();

    long getSymbolID();

    MTCompleteModel getModel();

    SymbolType getType();

    SymbolVariant getVariant();

    /** A copy; change it and set it back. */
    Rectangle getBounds();

    void setBounds(Rectangle bounds);

    /** The label box in the current language. */
    Rectangle getLabelBounds();

    Rectangle getLabelBounds(MTLanguage language);

    void setLabelBounds(MTLanguage language, Rectangle bounds);

    Collection<MTLanguage> getLanguages();

    Font getLabelFont();

    void setLabelFont(Font font);

    boolean isManualLabelColor();

    /** The colour the user gave the label, or null for the default. */
    Color getLabelColor();

    void setLabelColor(Color color);

    /**
     * Frozen, holder, locked proportions, centred label and shown label are display flags, each
     * with a setter below.
     */
    boolean isFrozen();

    boolean isHolder();

    boolean isLockedProportions();

    boolean isCenterLabel();

    boolean isShowLabel();

    /** True for the vertex that stands for the symbol this model breaks down. */
    boolean isBreakdownSymbol();

    /**
     * The layer the vertex lies on; setLayer takes a layer type rather than a layer.
     */
    MTLayer getLayer();

    Drawable getDrawable();

    /**
     * Relations that end at this vertex; getOutEdges gives the ones that start here.
     */
    Collection<MTCompleteEdge> getInEdges();

    Collection<MTCompleteEdge> getOutEdges();

    /** Takes over the other vertex's size and look. */
    void copyAttributes(MTCompleteVertex other);

    /**
     * Stores the vertex's changes; a change made elsewhere since the vertex was read raises
     * MTRemoteChangeException.
     */
    void save() throws MTRemoteChangeException;

    /** Puts the vertex on a layer of the repository. */
    void setLayer(MTLayerType layer);
    void setFrozen(boolean frozen);

    void setHolder(boolean holder);

    void setLockedProportions(boolean locked);

    void setCenterLabel(boolean center);

    void setShowLabel(boolean show);

    /** Null where the symbol type's own colour applies. */
    Color getFillColor();

    void setFillColor(Color color);

    /** Null where the symbol type's own colour applies. */
    Color getLineColor();

    void setLineColor(Color color);

    /** A picture shown in the symbol, or null. */
    BufferedImage getImage();

    void setImage(BufferedImage image);
}
