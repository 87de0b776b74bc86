package se.pelrabex.mt.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.tools.geom.ShapeTools.Direction;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A balloon window with an arrow pointing at a spot of its invoker. add() and setLayout() reach
 * its body (a BorderLayout at first). Each closing calls exactly one hook: close(true) onConfirm
 * (only when isInputValid), close(false) or Escape onCancel, and losing the focus to another
 * window, while hideable, onHide.
 */
public abstract class UIPopup extends JDialog {

    private static final int ARROW = 10;
    private static final int PAD = 8;

    private final JPanel body = new JPanel(new BorderLayout());
    private boolean hideable;
    private boolean closed;
    private Direction preferred = Direction.TOP;
    private Direction arrow = Direction.TOP;
    private int arrowX;
    private Point anchor;

    public UIPopup(boolean showButtons, boolean hideable) {
        this(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), showButtons, hideable);
    }

    /** showButtons adds OK and Cancel; a hideable popup closes when another window takes the focus. */
    public UIPopup(Window owner, boolean showButtons, boolean hideable) {
        super(owner);
        this.hideable = hideable;
        setUndecorated(true);
        GraphicsDevice screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        // Without see-through windows the balloon is drawn on a plain opaque pane.
        boolean translucent = screen.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT);
        if (translucent) {
            setBackground(new Color(0, 0, 0, 0));
        }
        getRootPane().setOpaque(!translucent);
        getRootPane().setBackground(UIManager.getColor("Panel.background"));
        JPanel frame = new JPanel(new BorderLayout());
        frame.setOpaque(false);
        body.setOpaque(false);
        frame.add(body, BorderLayout.CENTER);
        if (showButtons) {
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
            buttons.setOpaque(false);
            JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
            ok.addActionListener(e -> close(true));
            JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
            cancel.addActionListener(e -> close(false));
            buttons.add(ok);
            buttons.add(cancel);
            frame.add(buttons, BorderLayout.SOUTH);
            getRootPane().setDefaultButton(ok);
        }
        setContentPane(frame);
        setArrow(Direction.TOP);
        getRootPane().registerKeyboardAction(e -> close(false), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowDeactivated(WindowEvent e) {
                Window other = e.getOppositeWindow();
                // Windows this popup owns, such as a colour chooser, keep it open.
                if (UIPopup.this.hideable && (other == null || !SwingUtilities.isDescendingFrom(other, UIPopup.this))) {
                    finish(null);
                }
            }
        });
    }

    protected abstract void onConfirm();

    protected abstract void onCancel();

    protected abstract void onHide();

    protected boolean isInputValid() {
        return true;
    }

    /** The body that add(), remove() and setLayout() reach; the window's own pane until it exists. */
    @Override
    public Container getContentPane() {
        return body != null ? body : super.getContentPane();
    }

    public void setHideable(boolean hideable) {
        this.hideable = hideable;
    }

    /** The side of the popup that its arrow should stick out of; it flips where the screen ends. */
    public void setPreferredArrowDirection(Direction direction) {
        this.preferred = direction;
    }

    /** Shows the popup with its arrow at (x, y) of the invoker. */
    public void show(Component invoker, int x, int y) {
        anchor = new Point(x, y);
        SwingUtilities.convertPointToScreen(anchor, invoker);
        closed = false;
        pack();
        place();
        setVisible(true);
    }

    /** Places the popup again after a change of size; previous is its bounds before the change. */
    public void reposition(Rectangle previous) {
        if (anchor != null) {
            place();
        } else {
            setLocation(previous.getLocation());
        }
    }

    public void close(boolean confirm) {
        if (!confirm || isInputValid()) {
            finish(confirm);
        }
    }

    private void finish(Boolean confirm) {
        if (closed) {
            return;
        }
        closed = true;
        setVisible(false);
        if (confirm == null) {
            onHide();
        } else if (confirm) {
            onConfirm();
        } else {
            onCancel();
        }
        dispose();
    }

    private void place() {
        Rectangle screen = screenOf(anchor);
        int width = getWidth();
        int height = getHeight();
        Direction direction = preferred;
        if (direction == Direction.TOP && anchor.y + height > screen.getMaxY()) {
            direction = Direction.BOTTOM;
        } else if (direction == Direction.BOTTOM && anchor.y - height < screen.y) {
            direction = Direction.TOP;
        }
        int x = Math.max(screen.x, Math.min(anchor.x - width / 2, (int) screen.getMaxX() - width));
        arrowX = Math.max(ARROW + PAD, Math.min(anchor.x - x, width - ARROW - PAD));
        setArrow(direction);
        setLocation(x, direction == Direction.TOP ? anchor.y : anchor.y - height);
    }

    private void setArrow(Direction direction) {
        arrow = direction;
        int top = direction == Direction.TOP ? ARROW + PAD : PAD;
        int bottom = direction == Direction.BOTTOM ? ARROW + PAD : PAD;
        getRootPane().setBorder(new EmptyBorder(top, PAD, bottom, PAD));
        getRootPane().revalidate();
        getRootPane().repaint();
    }

    private static Rectangle screenOf(Point point) {
        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            GraphicsConfiguration configuration = device.getDefaultConfiguration();
            if (configuration.getBounds().contains(point)) {
                return configuration.getBounds();
            }
        }
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    }

    @Override
    protected JRootPane createRootPane() {
        return new JRootPane() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Shape shape = ShapeTools.balloon(getWidth(), getHeight(), arrow, arrowX, ARROW);
                g2.setColor(UIManager.getColor("Panel.background"));
                g2.fill(shape);
                g2.setColor(UIColorScheme.PELRABEX_WINDOW_BORDER);
                g2.draw(shape);
                g2.dispose();
            }
        };
    }
}
