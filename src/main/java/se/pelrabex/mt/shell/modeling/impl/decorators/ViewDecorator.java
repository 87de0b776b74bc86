package se.pelrabex.mt.shell.modeling.impl.decorators;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.UUID;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;

/**
 * An overlay of the editor's canvas. The view paints it over the model and hands it the pointer
 * and the keys first; all points are model points.
 */
public interface ViewDecorator {

    /** Known by this in the settings that switch decorators off. */
    UUID getUUID();

    String getName();

    Icon getIcon();

    void setLookAndFeels(List<ModelingLookAndFeel> lafs);

    void setIconFactory(DrawableIconFactory iconFactory);

    void setModelingRules(List<ModelingRules> rules);

    /** Paints with the view's zoom already applied. */
    void paint(Graphics2D g);

    boolean isActive();

    boolean isHovering(MTCompleteVertex vertex);

    /** The pointer left for a drag or a popup: the overlay steps back. */
    void stopHover();

    /** True when the decorator took the press. */
    boolean mousePressed(Point p);

    void mouseReleased(Point p);

    /** True when the decorator took the key. */
    boolean keyPressed(KeyEvent e);

    void mouseMoved(Point p);

    /** The cursor at the point, or null for no opinion. */
    Cursor getCursor(Point p);
}
