package se.pelrabex.mt.shell.modeling.impl;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A toolbar button drawn as one segment of a run of joined buttons. Its type says which segment:
 * first, middle, last or single, or a drop-down arrow that more buttons follow or that ends the run.
 * A button and its drop-down arrow are linked and highlighted together. The selected state is the
 * tool highlight; an action's SELECTED_KEY sets it too.
 */
public class UIToolButton extends JButton {

    public static final int FIRST = 0;
    public static final int MIDDLE = 1;
    public static final int LAST = 2;
    public static final int ARROW_INNER = 3;
    public static final int SINGLE = 4;
    public static final int ARROW_LAST = 5;
    private static final int HEIGHT = 34;
    private static final int ARC = 8;

    private final int buttonType;
    private UIToolButton linkedButton;

    public UIToolButton(int buttonType, Action action) {
        super(action);
        this.buttonType = buttonType;
        setHideActionText(true);
        setFocusable(false);
        setContentAreaFilled(false);
        setBorderPainted(false);
        setRolloverEnabled(true);
    }

    /** The "typeID" of the action, or of the action a drop-down wrapper stands for. */
    public String getTypeID() {
        Action action = getAction();
        if (action == null) {
            return null;
        }
        if (action.getValue("InnerAction") instanceof Action) {
            action = (Action) action.getValue("InnerAction");
        }
        Object typeID = action.getValue("typeID");
        return typeID instanceof String ? (String) typeID : null;
    }

    public void setLinkedButton(UIToolButton button) {
        this.linkedButton = button;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (linkedButton != null) {
            linkedButton.repaint();
        }
    }

    @Override
    protected void configurePropertiesFromAction(Action a) {
        super.configurePropertiesFromAction(a);
        setSelected(a != null && Boolean.TRUE.equals(a.getValue(Action.SELECTED_KEY)));
    }

    @Override
    protected void actionPropertyChanged(Action action, String propertyName) {
        super.actionPropertyChanged(action, propertyName);
        if (Action.SELECTED_KEY.equals(propertyName)) {
            setSelected(Boolean.TRUE.equals(action.getValue(Action.SELECTED_KEY)));
        }
    }

    private boolean isArrow() {
        return buttonType == ARROW_INNER || buttonType == ARROW_LAST;
    }

    @Override
    public Dimension getPreferredSize() {
        Icon icon = getIcon();
        int width = icon == null ? 16 : icon.getIconWidth();
        return new Dimension(width + (isArrow() ? 4 : 12), HEIGHT);
    }

    @Override
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth();
        int h = getHeight();
        boolean roundLeft = buttonType == FIRST || buttonType == SINGLE;
        boolean roundRight = buttonType == LAST || buttonType == SINGLE || buttonType == ARROW_LAST;
        // Sides that join the next segment reach past the edge and are cut off there.
        int left = roundLeft ? 0 : -ARC;
        int right = roundRight ? w - 1 : w + ARC;
        RoundRectangle2D shape = new RoundRectangle2D.Double(left, 1, right - left, h - 3, ARC, ARC);
        ButtonModel model = getModel();
        boolean highlighted = isSelected() || linkedButton != null && linkedButton.isSelected();
        Color fill = model.isPressed() && model.isArmed() ? UIColorScheme.PELRABEX_GRAY_LIGHT
                : highlighted ? UIColorScheme.PELRABEX_SELECTION
                : model.isRollover() && isEnabled() ? Color.WHITE : UIColorScheme.PELRABEX_BACKGROUND;
        g.setColor(fill);
        g.fill(shape);
        g.setColor(highlighted ? UIColorScheme.DASHBOARD_TURQUOISE_BORDER : UIColorScheme.PELRABEX_WINDOW_BORDER);
        g.draw(shape);
        if (!roundLeft) {
            g.drawLine(0, 1, 0, h - 2);
        }
        Icon icon = getIcon();
        if (icon != null) {
            if (!isEnabled()) {
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.35f));
            }
            icon.paintIcon(this, g, (w - icon.getIconWidth()) / 2, (h - icon.getIconHeight()) / 2);
        }
        g.dispose();
    }
}
