/*
 * Shows a list of actions as a drop-down menu below a source component, drawn on a transparent
 * overlay that covers the whole frame inside its layered pane. The constructor installs the
 * overlay hidden, and show fills and places the list and then makes the overlay visible. A mouse
 * release on the overlay outside the list closes it. A release on the list runs the selected
 * action later, with the source component as the event source, and then closes. Hovering shows
 * each action's short description as a tooltip.
 */
package se.pelrabex.mt.gui;

import galvovan.Application;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.jdesktop.swingx.border.DropShadowBorder;

import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * Overlay component with null layout whose only child is the action list, so the list's bounds are
 * set by hand in show.
 */
public class ToolPreferences extends JComponent {
    private final DropShadowBorder mShadowBorder = new DropShadowBorder();
    private final JList mList;
    private JComponent mSource;
    private JFrame frame;

    public ToolPreferences(JFrame frame) {
        this.frame = frame;
        setLayout(null);
        mList = new JList();
        add(mList);
        setOpaque(false);
        setVisible(false);
        // The overlay lives in the root pane's layered pane rather than the content pane, so it
        // can sit above ordinary content without disturbing its layout.
        JLayeredPane pane = frame.getRootPane().getLayeredPane();
        // Adding 50 to DEFAULT_LAYER keeps the overlay above components on the default layer, and
        // it stays hidden until show is called.
        pane.add(this, Integer.valueOf(JLayeredPane.DEFAULT_LAYER.intValue() + 50));
        mList.setCellRenderer(new PreferencesRenderer());
        mList.setBorder(UIManager.getBorder("PopupMenu.border"));
        addListeners();
    }

    public void dispose() {
    }

    /**
     * Vertical gap added under the source when placing the list: 4 pixels on macOS, 46 elsewhere.
     */
    private static final int MENU_OFFSET = Application.MAC_OS_X ? 4 : 46;
    /**
     * Tooltip dismiss delay saved when the pointer enters the list and put back when it leaves.
     */
    private int tooltipDelay;

    public void show(JComponent source, List<Action> buttons, Action selected) {
        setLocation(0, 0);
        // The overlay spans the whole frame, so any click outside the list lands on the overlay's
        // own listener and closes the menu.
        setSize(frame.getSize());
        mSource = source;
        // The source's location is converted from its parent into content-pane coordinates, and
        // the list is placed from that point.
        Point location = SwingUtilities.convertPoint(source.getParent(),
                                                     source.getLocation(),
                                                     frame.getContentPane());
        DefaultListModel model = new DefaultListModel();
        for(Action action: buttons)
            model.addElement(action);
        mList.setModel(model);
        Dimension size = mList.getPreferredSize();
        // The list is never narrower than 170 pixels, even when its actions' preferred width is
        // smaller.
        size.width = Math.max(170, size.width);
        int mX = location.x - mList.getWidth();
        // The list's top edge sits MENU_OFFSET pixels below the source's bottom edge.
        int mY = location.y + MENU_OFFSET + source.getHeight();
        // If the list would pass the frame's right edge it is pulled left, leaving a 10-pixel
        // margin. For example, with a frame width of 800, a list width of 200 and mX 700, the sum
        // 900 exceeds 800, so mX becomes 590. It is never moved below 0.
        if(mX + size.width > frame.getWidth())
            mX = Math.max(frame.getWidth() - size.width - 10, 0);
        mList.setBounds(mX, mY, size.width, size.height);
        setVisible(true);
    }

    private void close() {
        setVisible(false);
    }

    private void addListeners() {
        // Releases on the overlay outside the list close the menu without running any action.
        addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                ToolPreferences.this.close();
            }
        });
        mList.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                // This runs after the current event has been dispatched. The action's event has
                // the component that opened the menu as its source.
                SwingUtilities.invokeLater(() -> {
                    // A null selection only closes the menu.
                    Action selected = (Action)mList.getSelectedValue();
                    if (selected != null)
                        selected.actionPerformed(new ActionEvent(mSource, ActionEvent.ACTION_PERFORMED, "clicked"));
                    close();
                });
            }

            public void mouseEntered(MouseEvent e) {
                // Tooltips stay up indefinitely while the pointer is over the list.
                tooltipDelay = ToolTipManager.sharedInstance().getDismissDelay();
                ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
            }

            public void mouseExited(MouseEvent e) {
                ToolTipManager.sharedInstance().setDismissDelay(tooltipDelay);
                // Clearing the text also stops the list from showing a stale tooltip the next time
                // it is entered.
                mList.setToolTipText(null);
            }
        });
        mList.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                JList list = (JList)e.getSource();
                ListModel model = list.getModel();
                // locationToIndex returns -1 when the list is empty, which clears the tooltip. An
                // action without a short description keeps whatever tooltip was set last.
                int index = list.locationToIndex(e.getPoint());
                if (index >= 0) {
                    Object element = model.getElementAt(index);
                    if (element instanceof Action) {
                        String tooltip = (String)((Action)element).getValue(Action.SHORT_DESCRIPTION);
                        if (tooltip != null)
                            list.setToolTipText(tooltip);
                    }
                } else {
                    list.setToolTipText(null);
                }
            }
        });
    }

    /**
     * Draws each Action with its NAME and SMALL_ICON in the menu font with a 10-pixel gap, and
     * fills the row under the pointer, as reported by isHover, with the scheme's selection color.
     */
    private class PreferencesRenderer extends UIListCellRenderer {
        private final Font font = UIManager.getFont("Menu.font");
        
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if(value instanceof Action) {
                String text = (String)((Action)value).getValue(Action.NAME);
                Icon icon = (Icon)((Action)value).getValue(Action.SMALL_ICON);
                setIcon(icon);
                setFont(font);
                setText(text);
                setIconTextGap(10);
                if (isHover(list, index)) {
                    setBackground(UIColorScheme.PELRABEX_SELECTION);
                }
            }
            return this;
        }
    }
}
