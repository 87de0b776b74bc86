package se.pelrabex.mt.ui.renderers;

/**
 * The renderer of a combo box's rows and its selected value: a UIListCellRenderer whose
 * updateRendererComponent fills the label.
 */
public class UIComboBoxRenderer extends UIListCellRenderer {
}
