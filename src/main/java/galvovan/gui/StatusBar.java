/*
 * Lays status items out left to right with 8-pixel gaps under a one-pixel top line. A
 * key-to-component map keeps at most one visible component per key. Icons always use the key
 * "icon", so the bar holds one icon at most.
 */
package galvovan.gui;

import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * The strip under a board. Each item shows under a key; showing another under the same key
 * replaces it.
 */
public class StatusBar extends JPanel {

    private final Map<String, JComponent> items = new HashMap<>();

    public StatusBar() {
        super(new FlowLayout(FlowLayout.LEFT, 8, 2));
        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getColor("Separator.foreground")));
    }

    public void showIcon(Icon icon) {
        showComponent("icon", new JLabel(icon));
    }

    public void showText(String key, String text) {
        showComponent(key, new JLabel(text));
    }

    public void showComponent(String key, JComponent component) {
        // The replacement is appended at the end, not put in the old item's slot, so a replaced
        // item moves to the right end of the strip. Revalidate and repaint make the change show at
        // once.
        JComponent old = items.put(key, component);
        if (old != null) {
            remove(old);
        }
        add(component);
        revalidate();
        repaint();
    }
}
