package se.pelrabex.mt.ui.colors;

import java.awt.Color;

/**
 * Colour helpers.
 */
public final class UIColorTool {

    private UIColorTool() {
    }

    /** Six lower-case hex digits without '#', as "icon:" URLs and HTML take them. */
    public static String hex(Color color) {
        return String.format("%06x", color.getRGB() & 0xffffff);
    }
}
