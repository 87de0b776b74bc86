/*
 * Static helpers that act on the symbol bubble editor and the dialogs it opens, the way a user
 * does. Lookups walk the showing windows and then each window's component tree depth first, taking
 * the first match. bubble waits until an editor window shows, and the other helpers find its text
 * field on each call. Each action is posted to the event thread and followed by an empty
 * invokeAndWait. That way the action has run before the caller goes on, even when it opens a modal
 * dialog.
 */
package se.pelrabex.mt.shell.modeling.impl;

import static se.pelrabex.mt.drawingboard.SwingLookup.await;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.gui.bubble.SymbolBubbleEditor;

/** Acts on the naming and rename bubbles, and the dialogs they open, as a user does. */
final class Bubbles {

    private Bubbles() {
    }

    static SymbolBubbleEditor<?> bubble() throws Exception {
        // Polls until a showing editor window exists; the window is then looked up once more to
        // return it.
        await(() -> find(SymbolBubbleEditor.class, null) != null);
        return (SymbolBubbleEditor<?>) find(SymbolBubbleEditor.class, null);
    }

    static JTextField field() throws Exception {
        // The first text field in the bubble, in depth-first component order.
        return find(bubble(), JTextField.class, null);
    }

    /** Types the text into the bubble's field, in place of what it held. */
    static void type(String text) throws Exception {
        JTextField field = field();
        SwingUtilities.invokeAndWait(() -> field.setText(text));
    }

    /** A key pressed in the bubble's field; what it starts may open a modal dialog. */
    static void key(int code) throws Exception {
        JTextField field = field();
        // invokeLater rather than invokeAndWait, because a key that opens a modal dialog blocks
        // its dispatch until the dialog closes. A modal dialog keeps pumping the queue, so the
        // empty task below still returns.
        SwingUtilities.invokeLater(() -> field.dispatchEvent(
                new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED)));
        SwingUtilities.invokeAndWait(() -> { });
    }

    static void name(String text) throws Exception {
        type(text);
        key(KeyEvent.VK_ENTER);
    }

    /** Clicks the button with the text in any window that shows one. */
    static void press(String text) throws Exception {
        await(() -> find(Window.class, text) != null);
        // The window is found first by the button it contains, and then the button inside it, so a
        // button with the same text in another window is not taken.
        AbstractButton button = find(find(Window.class, text), AbstractButton.class, text);
        // Posted like the key press, since the click may also open or close a modal dialog.
        SwingUtilities.invokeLater(button::doClick);
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static Window find(Class<?> type, String button) {
        for (Window w : Window.getWindows()) {
            // Only showing windows count. With a button text, the window must also contain a
            // button with exactly that text; with null, the first showing window of the type wins.
            if (w.isShowing() && type.isInstance(w) && (button == null || find(w, AbstractButton.class, button) != null)) {
                return w;
            }
        }
        return null;
    }

    static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component k : c.getComponents()) {
            // A non-null text is compared through AbstractButton, so it is meant only with button
            // types; any other type with a text would fail the cast.
            if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) {
                return type.cast(k);
            }
            // Depth first: a match deep inside an earlier child wins over a later sibling.
            if (k instanceof Container) {
                T found = find((Container) k, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
