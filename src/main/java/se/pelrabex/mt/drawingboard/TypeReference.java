/*
 * Wraps a ModelType so that lists can show its ID and name, and an icon made on demand by the
 * DrawableIconFactory service.
 */
package se.pelrabex.mt.drawingboard;

import java.awt.Dimension;

import javax.swing.Icon;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.type.ModelType;

/**
 * A model type that the user may make a draft of on the server.
 */
public class TypeReference {

    private final ModelType type;

    public TypeReference(ModelType type) {
        this.type = type;
    }

    public String getID() {
        return type.getID();
    }

    public String getName() {
        return type.getName();
    }

    /** The type's icon from the icon factory; none while there is no factory. */
    public Icon getIcon(int size) {
        DrawableIconFactory factory = ExtensionFramework.getService(DrawableIconFactory.class);
        // The service is looked up on every call, so a factory registered later is picked up; the
        // icon is square, size by size.
        return factory == null ? null : factory.createDrawableIcon(type, new Dimension(size, size));
    }
}
