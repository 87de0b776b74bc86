/*
 * A singleton that reads the margin around drawings from the settings on each call, with 20 as the
 * default.
 */
package se.pelrabex.mt.gui;

import galvovan.ApplicationProperties;

/**
 * The blank space kept around a drawing, in the editor and in images of it.
 */
public final class Margin {

    private static final Margin INSTANCE = new Margin();

    private Margin() {
    }

    public static Margin instance() {
        return INSTANCE;
    }

    public int getSize() {
        return Integer.parseInt(ApplicationProperties.getProperty("margin.size", "20"));
    }
}
