package se.pelrabex.extensions.attribute;

/**
 * A plug-in that defines an attribute data type.
 */
public interface AttributeDataType {
}
