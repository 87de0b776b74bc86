/*
 * A popup that edits a list of colours, one row per entry. Each row has a name label, a swatch
 * button that opens a colour chooser, and a link that sets the entry to null, which stands for the
 * default colour. Edits go to a private copy of the list. The caller's consumer receives that copy
 * only when the popup is confirmed, so cancelling leaves the caller's colours as they were. The
 * `names` and `colors` lists are matched by index and must have the same length.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.LanguageManager;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.mt.ui.buttons.UILinkButton;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * The colours of symbols or relations: one row per colour, whose swatch opens a colour chooser and
 * whose link sets the default colour back (null). OK hands the colours on.
 */
public class AppearanceEditor extends UIPopup {

    /**
     * The working copy that the swatches and reset links change; null entries mean the default
     * colour.
     */
    private final List<Color> colors;
    private final Consumer<List<Color>> onConfirm;
    private final ResourceBundle bundle = LanguageManager.getInstance().getLanguageBundle();

    public AppearanceEditor(Window owner, List<String> names, List<Color> colors, Consumer<List<Color>> onConfirm) {
        super(owner, true, true);
        // Copying here keeps the caller's list untouched until OK; `ArrayList` allows the null
        // entries that reset puts in.
        this.colors = new ArrayList<>(colors);
        this.onConfirm = onConfirm;
        // Three columns hold, in order, the name label, the swatch and the reset link of one row.
        JPanel rows = new JPanel(new GridLayout(0, 3, 8, 4));
        rows.setOpaque(false);
        rows.setBorder(BorderFactory.createEmptyBorder(4, 4, 8, 4));
        for (int i = 0; i < names.size(); i++) {
            // The index is copied into an effectively final local so that the lambdas below can
            // capture it.
            int row = i;
            JButton swatch = new JButton();
            show(swatch, this.colors.get(row));
            swatch.addActionListener(e -> {
                // The chooser starts at the row's current colour and returns null when the user
                // cancels it; in that case the colour is kept.
                Color chosen = JColorChooser.showDialog(this, names.get(row), this.colors.get(row));
                if (chosen != null) {
                    this.colors.set(row, chosen);
                    show(swatch, chosen);
                }
            });
            UILinkButton reset = new UILinkButton(bundle.getString("AppearanceEditor.default"));
            reset.addActionListener(e -> {
                // Null marks the default colour; `show` then labels the swatch with the default
                // text instead of painting it.
                this.colors.set(row, null);
                show(swatch, null);
            });
            rows.add(new JLabel(names.get(row)));
            rows.add(swatch);
            rows.add(reset);
        }
        add(rows);
    }

    private void show(JButton swatch, Color color) {
        // A set colour shows as a blank swatch painted in that colour. Null shows the default
        // text, and the background is reset to null.
        swatch.setText(color == null ? bundle.getString("AppearanceEditor.default") : " ");
        swatch.setBackground(color);
    }

    @Override
    protected void onConfirm() {
        // Hands over the working list itself, including any null defaults.
        onConfirm.accept(colors);
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected void onHide() {
    }
}
