/*
 * Maps each editor command to a KeyStroke that is built once when the enum loads, from a key code
 * and the platform menu modifier. getKeystrokeString turns that stroke into readable text for
 * menus and tool tips.
 */
package se.pelrabex.mt;

import galvovan.Application;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * The keyboard shortcuts of the modeling editor, shown on its menus and tool tips. MENU stands for
 * Ctrl, or Command on macOS.
 */
public enum KeyboardShortcut {

    COPY(KeyEvent.VK_C, Mask.MENU),
    COPY_SPECIAL(KeyEvent.VK_C, Mask.MENU | InputEvent.SHIFT_DOWN_MASK),
    CUT(KeyEvent.VK_X, Mask.MENU),
    PASTE(KeyEvent.VK_V, Mask.MENU),
    PASTE_AS_COPY(KeyEvent.VK_V, Mask.MENU | InputEvent.SHIFT_DOWN_MASK),
    DELETE(KeyEvent.VK_DELETE, 0),
    UNDO(KeyEvent.VK_Z, Mask.MENU),
    /**
     * Redo differs by platform: it is Meta+Shift+Z on macOS and Ctrl+Y elsewhere.
     */
    REDO(Application.MAC_OS_X ? KeyEvent.VK_Z : KeyEvent.VK_Y,
            Mask.MENU | (Application.MAC_OS_X ? InputEvent.SHIFT_DOWN_MASK : 0)),
    REFRESH_VIEW(KeyEvent.VK_F5, 0),
    EDIT_LABEL(KeyEvent.VK_F2, 0),
    DESCRIPTIONS(KeyEvent.VK_D, Mask.MENU),
    TOGGLE_QUICKDRAW(KeyEvent.VK_Q, Mask.MENU | InputEvent.SHIFT_DOWN_MASK),
    EDGE_LABEL_ROTATION(KeyEvent.VK_R, Mask.MENU),
    CENTER_ALIGN_LABEL(KeyEvent.VK_E, Mask.MENU),
    SNAP_TO_GRID(KeyEvent.VK_G, Mask.MENU),
    FREEZE(KeyEvent.VK_L, Mask.MENU),
    SWITCH_SYMBOL(KeyEvent.VK_K, Mask.MENU),
    ALIGN(KeyEvent.VK_A, Mask.MENU | InputEvent.SHIFT_DOWN_MASK),
    CLEAR_CONTROL_POINTS(KeyEvent.VK_R, Mask.MENU | InputEvent.SHIFT_DOWN_MASK);

    /**
     * Kept in a nested class because enum constant arguments cannot read the enum's own static
     * fields, which would be an illegal forward reference. Holding MENU here lets the constants
     * above use it.
     */
    private static final class Mask {
        static final int MENU = Application.MAC_OS_X ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
    }

    private final KeyStroke keyStroke;

    KeyboardShortcut(int keyCode, int modifiers) {
        this.keyStroke = KeyStroke.getKeyStroke(keyCode, modifiers);
    }

    public KeyStroke getKeyStroke() {
        return keyStroke;
    }

    /** The shortcut as the user reads it, such as "Ctrl+Shift+C" ("Meta+C" on macOS). */
    public String getKeystrokeString() {
        String modifiers = InputEvent.getModifiersExText(keyStroke.getModifiers());
        String key = KeyEvent.getKeyText(keyStroke.getKeyCode());
        // A stroke without modifiers, such as DELETE, gives the key text alone with no leading
        // plus. COPY gives the modifier text, then a plus, then C.
        return modifiers.isEmpty() ? key : modifiers + "+" + key;
    }
}
