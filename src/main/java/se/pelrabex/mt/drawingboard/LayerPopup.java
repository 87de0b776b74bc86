/*
 * Builds a two-column grid with one row per layer type of the current repository: a visibility
 * check box and an active-layer radio button, with all radios in one ButtonGroup. Both controls
 * write straight to the DefaultModelingModel, and after the active layer changes every check box
 * is read back from the model. show with withActive hides or shows the whole radio column, header
 * included, before the popup appears.
 */
package se.pelrabex.mt.drawingboard;

import galvovan.language.LanguageManager;

import java.awt.GridLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * The layers of the repository for one open model: each can be shown or hidden, and one is the
 * active layer that new symbols are placed on. Each choice applies at once; the active layer is
 * always shown.
 */
public class LayerPopup extends UIPopup {

    /**
     * Holds the Active header and every radio button, so show can toggle them together.
     */
    private final List<JComponent> activeChoice = new ArrayList<>();

    public LayerPopup(Window owner, DefaultModelingModel model, MTStore store) {
        super(owner, false, true);
        ResourceBundle bundle = LanguageManager.getInstance().getLanguageBundle();
        // Zero rows means rows are added as needed, two cells each, with a 12-pixel column gap.
        setLayout(new GridLayout(0, 2, 12, 2));
        add(new JLabel(bundle.getString("[Layers]")));
        activeChoice.add((JComponent) add(new JLabel(bundle.getString("LayerPopup.active"))));
        ButtonGroup group = new ButtonGroup();
        List<JCheckBox> boxes = new ArrayList<>();
        List<MTLayerType> layers = store.getCurrentRepository().getLayerTypes();
        for (MTLayerType layer : layers) {
            JCheckBox visible = new JCheckBox(layer.getTitle(), model.isLayerVisible(layer));
            // The active layer's box is disabled, so it cannot be unticked here.
            visible.setEnabled(!layer.equals(model.getActiveLayer()));
            visible.addActionListener(e -> model.setLayerVisible(layer, visible.isSelected()));
            // The radio has no label because the header names the column. If no layer equals the
            // active one, no radio starts selected.
            JRadioButton active = new JRadioButton("", layer.equals(model.getActiveLayer()));
            active.addActionListener(e -> {
                model.setActiveLayer(layer);
                // boxes and layers share indexes because both grow in the same loop order.
                // Visibility is read back from the model rather than assumed, and only the new
                // active layer's box is disabled.
                for (int i = 0; i < boxes.size(); i++) {
                    boxes.get(i).setSelected(model.isLayerVisible(layers.get(i)));
                    boxes.get(i).setEnabled(!layers.get(i).equals(layer));
                }
            });
            group.add(active);
            boxes.add(visible);
            activeChoice.add(active);
            add(visible);
            add(active);
        }
    }

    /** Shows the popup at (x, y) of the invoker; withActive offers the choice of the active layer too. */
    public void show(JComponent invoker, int x, int y, boolean withActive) {
        activeChoice.forEach(c -> c.setVisible(withActive));
        show(invoker, x, y);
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
