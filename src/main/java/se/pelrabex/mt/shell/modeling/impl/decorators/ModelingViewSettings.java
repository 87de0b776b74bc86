package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.language.LanguageManager;

import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.gui.SnapManager;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingView;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * A popup of the editor's view settings: the grid, snapping to it in this model, and which view
 * decorators are on. Each choice applies at once.
 */
public class ModelingViewSettings extends UIPopup {

    public ModelingViewSettings(DefaultModelingController controller, SnapManager snapManager, DefaultModelingView view,
            DecoratorFilter filter) {
        super(SwingUtilities.getWindowAncestor(view), false, true);
        ResourceBundle bundle = LanguageManager.getInstance().getLanguageBundle();
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        JCheckBox grid = new JCheckBox(bundle.getString("ModelingViewSettings.grid"), Grid.instance().isOn());
        grid.addActionListener(e -> {
            Grid.instance().setOn(grid.isSelected());
            view.repaint();
        });
        add(grid);
        JCheckBox snap = new JCheckBox(bundle.getString("ModelingViewSettings.snap"),
                snapManager.isSnap(controller.getModel().getModelData()));
        snap.addActionListener(e -> snapManager.setSnap(controller.getModel().getModelData(), snap.isSelected()));
        add(snap);
        for (ViewDecorator decorator : view.getViewDecorators()) {
            JCheckBox box = new JCheckBox(decorator.getName(), filter.isActive(decorator.getUUID()));
            box.addActionListener(e -> {
                filter.setActive(decorator.getUUID(), box.isSelected());
                view.repaint();
            });
            add(box);
        }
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
