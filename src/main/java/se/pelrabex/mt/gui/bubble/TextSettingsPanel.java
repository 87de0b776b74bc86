/*
 * Edits a label's font and colour with a row of controls and shows the result in a given text
 * field. The constructor fills the controls from the starting font, or from the field's own font
 * when that is null, and only then adds the listeners. Later changes of family, size, bold or
 * italic go through fontChanged, and colour changes go through setColor; each sets its own edited
 * flag. Subclasses hear when the modal colour chooser opens and closes.
 */
package se.pelrabex.mt.gui.bubble;

import galvovan.language.LanguageManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * The font and colour of a label, edited above a bubble's name field: family, size, bold, italic,
 * colour, and where allowed a return to the default colour. The field shows the chosen colour,
 * and with preview the chosen font.
 */
public abstract class TextSettingsPanel extends JPanel {

    private static final Integer[] SIZES = {8, 9, 10, 11, 12, 14, 16, 18, 20, 24, 28, 36};

    private final JComboBox<String> family;
    private final JComboBox<Integer> size;
    private final JToggleButton bold = new JToggleButton("B");
    private final JToggleButton italic = new JToggleButton("I");
    private final JTextField field;
    /**
     * The field's foreground when the panel was made. It is shown while the colour is null,
     * meaning the default, and the swatch paints it too.
     */
    private final Color fieldColor;
    private final boolean preview;
    private Color color;
    private boolean fontEdited;
    private boolean colorEdited;

    public TextSettingsPanel(UIPopup owner, JTextField field, Font font, Color color, boolean preview,
            boolean allowClearColor) {
        super(new FlowLayout(FlowLayout.LEFT, 2, 2));
        ResourceBundle bundle = LanguageManager.getInstance().getLanguageBundle();
        this.field = field;
        this.fieldColor = field.getForeground();
        this.preview = preview;
        this.color = color;
        setOpaque(false);
        Font start = font != null ? font : field.getFont();
        family = new JComboBox<>(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        family.setPrototypeDisplayValue("Dialog Input");
        family.setSelectedItem(start.getFamily());
        size = new JComboBox<>(SIZES);
        size.setEditable(true);
        size.setPrototypeDisplayValue(888);
        size.setSelectedItem(start.getSize());
        bold.setSelected(start.isBold());
        bold.setFont(bold.getFont().deriveFont(Font.BOLD));
        italic.setSelected(start.isItalic());
        italic.setFont(italic.getFont().deriveFont(Font.ITALIC));
        // None of the controls take focus, so typing keeps going to the name field while the user
        // clicks them.
        for (Component c : new Component[] {family, size, bold, italic}) {
            c.setFocusable(false);
            add(c);
        }
        // The listeners are added after the initial selections because JComboBox.setSelectedItem
        // fires an action event. Added earlier, they would mark the font edited before the user
        // did anything.
        family.addActionListener(e -> fontChanged());
        size.addActionListener(e -> fontChanged());
        bold.addActionListener(e -> fontChanged());
        italic.addActionListener(e -> fontChanged());

        JButton pick = new JButton(new ColorIcon());
        pick.setToolTipText(bundle.getString("TextSettingsPanel.color"));
        pick.setFocusable(false);
        pick.addActionListener(e -> {
            colorSettingsWillBeShown();
            // The chooser is modal, so this call blocks until it closes. It starts at the current
            // colour, or at black while the default is in use. Cancelling returns null, which
            // leaves both the colour and colorEdited unchanged.
            Color chosen = JColorChooser.showDialog(owner, bundle.getString("TextSettingsPanel.color"),
                    this.color != null ? this.color : Color.BLACK);
            colorSettingsHidden();
            if (chosen != null) {
                setColor(chosen);
            }
        });
        add(pick);
        if (allowClearColor) {
            JButton clear = new JButton(bundle.getString("TextSettingsPanel.defaultColor"));
            clear.setFocusable(false);
            // Setting the colour to null counts as an edit, and the field shows its original
            // foreground again.
            clear.addActionListener(e -> setColor(null));
            add(clear);
        }
        showColor();
    }

    /** The colour chooser, a window of its own, opens. */
    protected abstract void colorSettingsWillBeShown();

    protected abstract void colorSettingsHidden();

    /** The panel takes no focus of its own; the name field gets it. */
    @Override
    public void requestFocus() {
        field.requestFocus();
    }

    public boolean isFontEdited() {
        return fontEdited;
    }

    public Font getSelectedFont() {
        Object chosen = size.getSelectedItem();
        // The editable combo yields an Integer when a listed size is picked and a String when one
        // is typed; " 13 " becomes 13, and text that is not a whole number throws
        // NumberFormatException. The style ORs the flags: bold and italic together give Font.BOLD
        // | Font.ITALIC, and neither gives Font.PLAIN (0).
        int points = chosen instanceof Integer ? (Integer) chosen : Integer.parseInt(chosen.toString().trim());
        return new Font((String) family.getSelectedItem(),
                (bold.isSelected() ? Font.BOLD : Font.PLAIN) | (italic.isSelected() ? Font.ITALIC : Font.PLAIN), points);
    }

    /** The chosen colour; null for the default. */
    public Color getSelectedColor() {
        return color;
    }

    public boolean isColorEdited() {
        return colorEdited;
    }

    private void fontChanged() {
        try {
            Font font = getSelectedFont();
            fontEdited = true;
            if (preview) {
                field.setFont(font);
            }
        } catch (NumberFormatException ex) {
            // When the size text cannot be read, the combo is put back to the field's current
            // size. setSelectedItem fires another action event, so fontChanged runs again, this
            // time with a readable size.
            size.setSelectedItem(field.getFont().getSize());
        }
    }

    private void setColor(Color color) {
        this.color = color;
        colorEdited = true;
        showColor();
        // Repainting the panel also repaints the pick button, whose ColorIcon reads the colour at
        // paint time.
        repaint();
    }

    private void showColor() {
        field.setForeground(color != null ? color : fieldColor);
    }

    /** A swatch of the chosen colour. */
    private class ColorIcon implements Icon {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(color != null ? color : fieldColor);
            g.fillRect(x, y, 14, 14);
            g.setColor(Color.GRAY);
            g.drawRect(x, y, 13, 13);
        }

        @Override
        public int getIconWidth() {
            return 14;
        }

        @Override
        public int getIconHeight() {
            return 14;
        }
    }
}
