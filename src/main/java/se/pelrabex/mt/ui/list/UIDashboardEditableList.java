package se.pelrabex.mt.ui.list;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicScrollBarUI;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.internal.UILanguageManager;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * A titled list of the dashboard: sorted rows of an icon, a text and a right icon. The row under
 * the pointer, or selected, shows its action and, where the list has a remove function, a remove
 * button. The title bar holds the list's extra actions. Colours come from a colour map; selection
 * listeners are called in the order they were added.
 */
public class UIDashboardEditableList<T> extends JPanel {

    /** The parts of the list that the colour map colours. */
    public enum ColorArea {
        TITLE_BG, TITLE_FG, BASE_BG, BORDER, EVEN_ROW_BG, EVEN_ROW_FG, ODD_ROW_BG, ODD_ROW_FG, HOVER_ROW_BG,
        HOVER_ROW_FG, SELECTED_ROW_BG, SELECTED_ROW_FG, ACTION_BG, ACTION_FG, ADD_BG, ADD_FG, REMOVE_BG,
        SCROLL_THUMB, INPUT_BORDER, DISABLED_TEXT_FG
    }

    private static final int REMOVE_WIDTH = 24;

    private final UIDashboardEditableListBuilder.Builder<T> config;
    private final DefaultListModel<T> rows = new DefaultListModel<>();
    private final JList<T> list;
    private final JScrollPane scroll;
    private final JLabel title = new JLabel();
    private final JPanel titleBar = new JPanel(new BorderLayout());
    private final JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
    private final Map<String, Consumer<List<T>>> selectionListeners = new LinkedHashMap<>();
    private final String actionText;
    private Function<ColorArea, Color> colorMap = area -> Color.WHITE;
    private int hover = -1;

    UIDashboardEditableList(UIDashboardEditableListBuilder.Builder<T> config) {
        super(new BorderLayout());
        this.config = config;
        this.actionText = config.actionText != null ? config.actionText
                : UILanguageManager.getBundle().getString("UIDashboardEditableList.open");
        list = new JList<T>(rows) {
            @Override
            public boolean getScrollableTracksViewportWidth() {
                return true;
            }

            @Override
            public String getToolTipText(MouseEvent event) {
                int index = rowAt(event.getPoint());
                return index < 0 ? null : config.tooltipFunction.apply(rows.get(index));
            }
        };
        list.setToolTipText("");
        list.setCellRenderer(new Renderer());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                List<T> selected = list.getSelectedValuesList();
                new ArrayList<>(selectionListeners.values()).forEach(listener -> listener.accept(selected));
            }
        });
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                setHover(rowAt(e.getPoint()));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setHover(-1);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                int index = rowAt(e.getPoint());
                int zone = index < 0 ? 0 : zone(index, e.getPoint());
                // A double click runs the action, except on the action and remove buttons, whose first click did.
                if (index >= 0 && SwingUtilities.isLeftMouseButton(e) && (e.getClickCount() == 1 || zone == 0)) {
                    clicked(rows.get(index), e.getClickCount() > 1 ? 1 : zone);
                }
            }
        };
        list.addMouseListener(mouse);
        list.addMouseMotionListener(mouse);
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "rowAction");
        list.getActionMap().put("rowAction", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (list.getSelectedValue() != null && config.onAction != null) {
                    config.onAction.accept(list.getSelectedValue());
                }
            }
        });

        scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(150, 80));
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Rows wrap their text to the list's width, so their heights are measured again on resize.
        scroll.getViewport().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                list.setFixedCellHeight(10);
                list.setFixedCellHeight(-1);
            }
        });
        title.setFont(title.getFont().deriveFont(Font.BOLD, 14f));
        titleBar.setBorder(new EmptyBorder(6, 8, 6, 6));
        titleBar.add(title, BorderLayout.CENTER);
        actions.setOpaque(false);
        titleBar.add(actions, BorderLayout.EAST);
        add(titleBar, BorderLayout.NORTH);
        add(scroll, BorderLayout.CENTER);
        config.elements.forEach(this::addElement);
        applyColors();
    }

    public void setColorMap(Function<ColorArea, Color> colorMap) {
        this.colorMap = colorMap;
        applyColors();
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    /** Adds an action to the title bar. */
    public void addAction(Runnable action, String label) {
        JLabel link = new JLabel(label);
        link.setOpaque(true);
        link.setBorder(new EmptyBorder(2, 8, 2, 8));
        link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        link.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                action.run();
            }
        });
        actions.add(link);
        applyColors();
    }

    /** Adds the element at its place in the list's order. */
    public void addElement(T element) {
        int index = rows.size();
        if (config.comparator != null) {
            index = 0;
            while (index < rows.size() && config.comparator.compare(rows.get(index), element) <= 0) {
                index++;
            }
        }
        rows.add(index, element);
    }

    public void removeElement(T element) {
        rows.removeElement(element);
    }

    public void clear() {
        rows.clear();
    }

    public Collection<T> getElements() {
        return Collections.list(rows.elements());
    }

    public void clearSelection() {
        list.clearSelection();
    }

    /** Adds a listener of the selected elements; the key returned removes it. */
    public String addSelectionListener(Consumer<List<T>> listener) {
        String key = UUID.randomUUID().toString();
        selectionListeners.put(key, listener);
        return key;
    }

    /** Removes the listener of the key; a key of another list changes nothing. */
    public void removeSelectionListener(String key) {
        selectionListeners.remove(key);
    }

    private Color color(ColorArea area) {
        return colorMap.apply(area);
    }

    private void applyColors() {
        setBorder(BorderFactory.createLineBorder(color(ColorArea.BORDER)));
        titleBar.setBackground(color(ColorArea.TITLE_BG));
        title.setForeground(color(ColorArea.TITLE_FG));
        for (Component link : actions.getComponents()) {
            link.setBackground(color(ColorArea.ADD_BG));
            link.setForeground(color(ColorArea.ADD_FG));
        }
        list.setBackground(color(ColorArea.BASE_BG));
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(color(ColorArea.BASE_BG));
        scroll.getVerticalScrollBar().setUI(new BasicScrollBarUI() {
            @Override
            protected void configureScrollBarColors() {
                super.configureScrollBarColors();
                thumbColor = color(ColorArea.SCROLL_THUMB);
                trackColor = color(ColorArea.BASE_BG);
            }
        });
        repaint();
    }

    private int rowAt(Point point) {
        int index = list.locationToIndex(point);
        return index >= 0 && list.getCellBounds(index, index).contains(point) ? index : -1;
    }

    private void setHover(int index) {
        if (index != hover) {
            hover = index;
            list.repaint();
        }
    }

    private int actionWidth() {
        return config.onAction == null ? 0 : list.getFontMetrics(list.getFont()).stringWidth(actionText) + 16;
    }

    private int removeWidth() {
        return config.removeFunction == null ? 0 : REMOVE_WIDTH;
    }

    /** 1 on the row's action, 2 on its remove button, else 0 (a click there only selects). */
    private int zone(int index, Point point) {
        Rectangle cell = list.getCellBounds(index, index);
        int fromRight = cell.x + cell.width - point.x;
        return fromRight < removeWidth() ? 2 : fromRight < removeWidth() + actionWidth() ? 1 : 0;
    }

    private void clicked(T element, int zone) {
        if (zone == 2) {
            config.removeFunction.apply(element).thenAccept(removed -> {
                if (removed) {
                    SwingUtilities.invokeLater(() -> removeElement(element));
                }
            });
        } else if (zone == 1 && config.onAction != null) {
            config.onAction.accept(element);
        }
    }

    /** A row: icon, text, right icon, then the action and the remove button on a hovered or selected row. */
    private class Renderer extends JPanel implements ListCellRenderer<T> {

        private final JLabel icon = new JLabel();
        private final JLabel text = new JLabel();
        private final JLabel rightIcon = new JLabel();
        private final JLabel action = new JLabel("", JLabel.CENTER);
        private final JLabel remove = new JLabel("", JLabel.CENTER);
        private final HiDpiIcon removeIcon = new HiDpiIcon(URLS.createURL("icon:o16/color1=ffffff&color2=ffffff/delete.png"));

        Renderer() {
            super(new BorderLayout(6, 0));
            setBorder(new EmptyBorder(4, 6, 4, 0));
            JPanel east = new JPanel(new BorderLayout());
            east.setOpaque(false);
            east.add(rightIcon, BorderLayout.WEST);
            east.add(action, BorderLayout.CENTER);
            east.add(remove, BorderLayout.EAST);
            icon.setVerticalAlignment(JLabel.TOP);
            add(icon, BorderLayout.WEST);
            add(text, BorderLayout.CENTER);
            add(east, BorderLayout.EAST);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends T> owner, T value, int index,
                boolean selected, boolean focused) {
            boolean active = selected || index == hover;
            ColorArea bg = selected ? ColorArea.SELECTED_ROW_BG : index == hover ? ColorArea.HOVER_ROW_BG
                    : index % 2 == 0 ? ColorArea.EVEN_ROW_BG : ColorArea.ODD_ROW_BG;
            ColorArea fg = selected ? ColorArea.SELECTED_ROW_FG : index == hover ? ColorArea.HOVER_ROW_FG
                    : index % 2 == 0 ? ColorArea.EVEN_ROW_FG : ColorArea.ODD_ROW_FG;
            setBackground(color(bg));
            text.setForeground(color(fg));
            icon.setIcon(config.iconFunction.apply(value));
            rightIcon.setIcon(config.rightIconFunction.apply(value));
            action.setPreferredSize(new Dimension(actionWidth(), 20));
            action.setText(active && config.onAction != null ? actionText : "");
            action.setOpaque(active && config.onAction != null);
            action.setBackground(color(ColorArea.ACTION_BG));
            action.setForeground(color(ColorArea.ACTION_FG));
            remove.setPreferredSize(new Dimension(removeWidth(), 20));
            remove.setVisible(config.removeFunction != null);
            remove.setIcon(active ? removeIcon : null);
            remove.setOpaque(active);
            remove.setBackground(color(ColorArea.REMOVE_BG));
            int used = 6 + 6 + 6 + width(icon) + width(rightIcon) + actionWidth() + removeWidth() + 4;
            int width = Math.max(40, owner.getWidth() - used);
            text.setText(String.format(config.painter.apply(value), width));
            return this;
        }

        private int width(JLabel label) {
            return label.getIcon() == null ? 0 : label.getIcon().getIconWidth();
        }
    }
}
