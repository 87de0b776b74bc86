package se.pelrabex.mt.ui.laf;

import java.awt.Color;

/**
 * The program's palette.
 */
public class UIColorScheme {

    public static final Color PELRABEX_BACKGROUND = new Color(0xF4F5F6);
    public static final Color PELRABEX_TEXT_COLOR = new Color(0x333333);
    public static final Color PELRABEX_GRAY_LIGHT = new Color(0xD9DCDF);
    public static final Color PELRABEX_GRAY_DARK = new Color(0x6B7176);
    public static final Color PELRABEX_SELECTION = new Color(0xCDE8F0);
    public static final Color PELRABEX_WINDOW_BORDER = new Color(0x9AA0A6);
    public static final Color PELRABEX_GREEN_MEDIUM = new Color(0x6DB33F);
    public static final Color PELRABEX_ORANGE_LIGHT = new Color(0xF9C48C);
    public static final Color PELRABEX_ORANGE_MEDIUM = new Color(0xF0932B);
    public static final Color PELRABEX_YELLOW = new Color(0xF7D038);
    public static final Color DASHBOARD_TURQUOISE_HEADER = new Color(0x3FB8C4);
    public static final Color DASHBOARD_TURQUOISE_BORDER = new Color(0x2E9AA5);
    public static final Color DASHBOARD_DARK_TURQUOISE_HEADER = new Color(0x1F7F8A);
    public static final Color DASHBOARD_DARK_TURQUOISE_BORDER = new Color(0x16636B);
    public static final Color DASHBOARD_ORANGE_HEADER = new Color(0xF0932B);
    public static final Color DASHBOARD_ORANGE_BORDER = new Color(0xC9741A);
}
