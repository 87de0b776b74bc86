package se.pelrabex.mt.shell.modeling.impl;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * A popup with a slider that sets the zoom of the editor, in per cent.
 */
public class ZoomView extends UIPopup {

    public ZoomView(DefaultModelingController controller) {
        super(SwingUtilities.getWindowAncestor(controller.getViewComponent()), false, true);
        int percent = (int) Math.round(controller.getZoom() * 100);
        JSlider slider = new JSlider((int) (DefaultModelingView.MIN_ZOOM * 100), (int) (DefaultModelingView.MAX_ZOOM * 100),
                percent);
        JLabel label = new JLabel(percent + " %", JLabel.CENTER);
        slider.addChangeListener(e -> {
            label.setText(slider.getValue() + " %");
            controller.setZoom(slider.getValue() / 100.0);
        });
        add(slider, BorderLayout.CENTER);
        add(label, BorderLayout.SOUTH);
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
