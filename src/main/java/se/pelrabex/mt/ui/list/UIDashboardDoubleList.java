package se.pelrabex.mt.ui.list;

/**
 * The dashboard's two-column list. Only the dashboard's colour map for it names it: its colour
 * areas are all there is of it.
 */
public final class UIDashboardDoubleList {

    private UIDashboardDoubleList() {
    }

    /** The parts of the two-column list that a colour map colours. */
    public enum ColorArea {
        TITLE_BG, LEFT_RIGHT_TITLE_BG, BASE_BG, EVEN_ROW_BG, ODD_ROW_BG, HOVER_ROW_BG, HOVER_ROW_FG,
        SELECTED_ROW_BG, ACTION_BG, SCROLL_THUMB
    }
}
