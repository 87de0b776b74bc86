/*
 * Keeps the editor grid's on/off switch and spacing as a singleton. Each call reads the
 * application settings afresh, so a changed setting applies at once; the spacing defaults to 10
 * and the switch to off.
 */
package se.pelrabex.mt.gui;

import galvovan.ApplicationProperties;

/**
 * The editor's grid: on or off, and its spacing, kept in the settings.
 */
public final class Grid {

    private static final Grid INSTANCE = new Grid();

    private Grid() {
    }

    public static Grid instance() {
        return INSTANCE;
    }

    public boolean isOn() {
        return ApplicationProperties.getBoolean("grid.on", false);
    }

    public void setOn(boolean on) {
        ApplicationProperties.setBoolean("grid.on", on);
    }

    public int getSize() {
        // A non-numeric stored value makes parseInt throw NumberFormatException.
        return Integer.parseInt(ApplicationProperties.getProperty("grid.size", "10"));
    }

    /** The value moved to the nearest grid line. */
    public int snap(int value) {
        int size = getSize();
        // Rounds to the nearest multiple of the spacing: with size 10, 14 gives 1.4 and then 10,
        // while 15 gives 1.5 and then 20.
        return Math.round(value / (float) size) * size;
    }
}
