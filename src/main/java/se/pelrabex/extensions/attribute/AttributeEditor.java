package se.pelrabex.extensions.attribute;

/**
 * A plug-in that edits an attribute type.
 */
public interface AttributeEditor {
}
