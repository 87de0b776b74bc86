package se.pelrabex.mt.ui.buttons;

import java.awt.Cursor;

import javax.swing.JButton;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A button drawn as a link: its text only, in the link colour, with a hand cursor.
 */
public class UILinkButton extends JButton {

    public UILinkButton(String text) {
        super(text);
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setForeground(UIColorScheme.DASHBOARD_DARK_TURQUOISE_HEADER);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
}
