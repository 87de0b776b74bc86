package se.pelrabex.extensions.ui.widgets;

/**
 * Creates the widgets of attribute fields.
 */
public interface WidgetFactory {
}
