/*
 * Places a shared Symbol in one Model with its own bounds, per-language label boxes, font, colours
 * and display flags, while type, variant and symbol ID come from the symbol. The accessors copy
 * rectangles on the way in and out, so callers never hold the vertex's own boxes. Edges are not
 * kept here: in and out edges are found by scanning the model's edge list for this exact object.
 * save() first puts the vertex into its model and then stores the symbol, but only when the model
 * has a nonzero ID.
 */
package se.pelrabex.mt.store;

import galvovan.RepositoryConfigurationManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayer;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A symbol placed in a model: its bounds, a label box per language, and its look.
 */
public class Vertex implements MTCompleteVertex {

    private final Model model;
    private final Symbol symbol;
    Rectangle bounds;
    final Map<MTLanguage, Rectangle> labels = new HashMap<>();
    /**
     * Each vertex takes the configuration's default font as it is when the vertex is created.
     */
    Font labelFont = RepositoryConfigurationManager.instance().getDefaultFont();
    /** Null where the symbol type's own colour applies. */
    Color fillColor;
    Color lineColor;
    /**
     * Null counts as not manual in isManualLabelColor.
     */
    Color labelColor;
    boolean frozen;
    boolean holder;
    boolean lockedProportions;
    boolean centerLabel;
    boolean showLabel = true;
    Layer layer;

    /**
     * The rectangle given here is kept as the same object, while setBounds stores a copy.
     */
    Vertex(Model model, Symbol symbol, Rectangle bounds) {
        this.model = model;
        this.symbol = symbol;
        this.bounds = bounds;
        List<Layer> layers = model.store.repository.layers;
        // Defaults to the repository's first layer, or null when it has none; this reaches through
        // model.store.repository, so the model's store must have its repository set.
        this.layer = layers.isEmpty() ? null : layers.get(0);
    }

    @Override
    public Symbol getSymbol() {
        return symbol;
    }

    @Override
    public long getSymbolID() {
        return symbol.getID();
    }

    @Override
    public Model getModel() {
        return model;
    }

    @Override
    public SymbolType getType() {
        return symbol.getType();
    }

    @Override
    public SymbolVariant getVariant() {
        return symbol.getVariant();
    }

    @Override
    public Rectangle getBounds() {
        return new Rectangle(bounds);
    }

    @Override
    public void setBounds(Rectangle bounds) {
        this.bounds = new Rectangle(bounds);
    }

    @Override
    public Rectangle getLabelBounds() {
        return getLabelBounds(model.store.getCurrentLanguage());
    }

    /** A language without a label box of its own has the label over the vertex. */
    @Override
    public Rectangle getLabelBounds(MTLanguage language) {
        // Example: with no box for a language, a copy of the vertex bounds, say (10,10,80,40), is
        // returned, so changing it does not move the vertex.
        return new Rectangle(labels.getOrDefault(language, bounds));
    }

    @Override
    public void setLabelBounds(MTLanguage language, Rectangle bounds) {
        labels.put(language, new Rectangle(bounds));
    }

    @Override
    public Collection<MTLanguage> getLanguages() {
        // Languages come from the store, not from the keys of labels, so a listed language may
        // have no box of its own.
        return model.store.getCurrentLanguages();
    }

    @Override
    public Font getLabelFont() {
        return labelFont;
    }

    @Override
    public void setLabelFont(Font font) {
        labelFont = font;
    }

    @Override
    public boolean isManualLabelColor() {
        return labelColor != null;
    }

    @Override
    public Color getLabelColor() {
        return labelColor;
    }

    @Override
    public void setLabelColor(Color color) {
        labelColor = color;
    }

    @Override
    public boolean isFrozen() {
        return frozen;
    }

    @Override
    public boolean isHolder() {
        return holder;
    }

    @Override
    public boolean isLockedProportions() {
        return lockedProportions;
    }

    @Override
    public boolean isCenterLabel() {
        return centerLabel;
    }

    @Override
    public boolean isShowLabel() {
        return showLabel;
    }

    @Override
    public boolean isBreakdownSymbol() {
        // True when this vertex's own model is one of the symbol's breakdown models.
        return symbol.breakdowns.contains(model);
    }

    @Override
    public MTLayer getLayer() {
        return layer;
    }

    /** The drawable of the first registered drawable plug-in that draws the variant, or null. */
    @Override
    public Drawable getDrawable() {
        // Factories are asked in turn until one gives a non-null drawable; a new drawable is made
        // on each call.
        return ExtensionFramework.getServices(DrawableFactory.class).stream().map(f -> f.createDrawable(getVariant()))
                .filter(Objects::nonNull).findFirst().orElse(null);
    }

    @Override
    public Collection<MTCompleteEdge> getInEdges() {
        // Identity comparison: only edges that point at this very Vertex object count, not other
        // vertices of the same symbol.
        return model.edges.stream().filter(e -> e.getTo() == this).collect(Collectors.toList());
    }

    @Override
    public Collection<MTCompleteEdge> getOutEdges() {
        return model.edges.stream().filter(e -> e.getFrom() == this).collect(Collectors.toList());
    }

    @Override
    public void copyAttributes(MTCompleteVertex other) {
        // The other vertex must be this Vertex class; any other implementation throws
        // ClassCastException.
        Vertex source = (Vertex) other;
        // Only the size is taken, and this vertex keeps its location, e.g. a vertex at (5,5) given
        // a 100x50 source stays at (5,5) with size 100x50. Frozen, holder, layer, label boxes and
        // image are not copied.
        bounds.setSize(source.bounds.getSize());
        labelFont = source.labelFont;
        fillColor = source.fillColor;
        lineColor = source.lineColor;
        labelColor = source.labelColor;
        lockedProportions = source.lockedProportions;
        centerLabel = source.centerLabel;
        showLabel = source.showLabel;
    }

    /** Puts the vertex into its model and, where the model is stored, stores its symbol. */
    @Override
    public void save() {
        model.insertVertex(this);
        // An ID of 0 is taken as a model not stored yet, so its symbol is not stored either.
        if (model.getID() != 0) {
            symbol.save();
        }
    }

    @Override
    public void setLayer(MTLayerType layer) {
        // The layer must be this store's Layer class; another MTLayerType throws
        // ClassCastException.
        this.layer = (Layer) layer;
    }

    BufferedImage image;

    @Override
    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    @Override
    public void setHolder(boolean holder) {
        this.holder = holder;
    }

    @Override
    public void setLockedProportions(boolean locked) {
        this.lockedProportions = locked;
    }

    @Override
    public void setCenterLabel(boolean center) {
        this.centerLabel = center;
    }

    @Override
    public void setShowLabel(boolean show) {
        this.showLabel = show;
    }

    @Override
    public Color getFillColor() {
        return fillColor;
    }

    @Override
    public void setFillColor(Color color) {
        this.fillColor = color;
    }

    @Override
    public Color getLineColor() {
        return lineColor;
    }

    @Override
    public void setLineColor(Color color) {
        this.lineColor = color;
    }

    @Override
    public BufferedImage getImage() {
        return image;
    }

    @Override
    public void setImage(BufferedImage image) {
        this.image = image;
    }
}
