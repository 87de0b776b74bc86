/*
 * A small popup holding one button for each `Alignment`, laid out three to a row. Each button
 * calls `DefaultModelingController.align` at once, and that call records its own undo step. So the
 * confirm, cancel and hide hooks have nothing to do, and the popup only shows the buttons.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.LanguageManager;

import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * Aligns the selected symbols by one of their sides or centres, or spaces them evenly; each button
 * acts at once and can be undone.
 */
public class AlignEditor extends UIPopup {

    /** The side or centre line to align on, or the direction to distribute in. */
    public enum Alignment {
        /**
         * Each constant carries the resource bundle key of its button text; the buttons appear in
         * declaration order.
         */
        LEFT("AlignEditor.left"), CENTER("AlignEditor.center"), RIGHT("AlignEditor.right"), TOP("AlignEditor.top"),
        MIDDLE("AlignEditor.middle"), BOTTOM("AlignEditor.bottom"), HORIZONTAL("AlignEditor.horizontal"),
        VERTICAL("AlignEditor.vertical");

        /**
         * The bundle key, read in the constructor to label the button.
         */
        private final String key;

        Alignment(String key) {
            this.key = key;
        }
    }

    public AlignEditor(DefaultModelingController controller) {
        // The owner is the window that holds the controller's canvas, so the popup belongs to that
        // window.
        super(SwingUtilities.getWindowAncestor(controller.getViewComponent()), false, true);
        ResourceBundle bundle = LanguageManager.getInstance().getLanguageBundle();
        // Zero rows with three columns lets the grid grow as needed: the eight alignments fill
        // three rows, the last with two buttons.
        JPanel buttons = new JPanel(new GridLayout(0, 3, 4, 4));
        buttons.setOpaque(false);
        for (Alignment alignment : Alignment.values()) {
            JButton button = new JButton(bundle.getString(alignment.key));
            // The loop variable is a fresh constant on each pass, so each listener keeps its own
            // alignment.
            button.addActionListener(e -> controller.align(alignment));
            buttons.add(button);
        }
        add(buttons);
    }

    @Override
    protected void onConfirm() {
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected void onHide() {
    }
}
