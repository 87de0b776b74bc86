package se.pelrabex.extensions.ui.editors;

/**
 * A plug-in that supplies editors.
 */
public interface EditorFactory {
}
