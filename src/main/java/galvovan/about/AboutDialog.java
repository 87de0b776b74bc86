/*
 * Builds a dialog with the logo on the left, a column of name, version and Java version lines, and
 * an OK button that disposes it.
 */
package galvovan.about;

import galvovan.Application;
import galvovan.language.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Shows the program's logo, name and version, and the Java runtime it runs on.
 */
public class AboutDialog extends UIDialog {

    public AboutDialog(JFrame parent, boolean modal) {
        super(parent, modal);
        ResourceBundle bundle = LanguageManager.getInstance().getLanguageBundle();
        setTitle(bundle.getString("DrawingBoard.about"));
        // The product name comes from the 2c8.productName system property, "Lite" when that is
        // unset.
        JLabel name = new JLabel(System.getProperty("2c8.productName", "Lite"));
        name.setFont(name.getFont().deriveFont(Font.BOLD, 20f));
        // Zero rows means a single column holding as many rows as are added, 4 pixels apart.
        JPanel text = new JPanel(new GridLayout(0, 1, 0, 4));
        text.add(name);
        // The bundle entry is a format pattern filled with the full version name, not the shorter
        // getVersion().
        text.add(new JLabel(String.format(bundle.getString("AboutDialog.version"), Application.getVersionName())));
        text.add(new JLabel("Java " + System.getProperty("java.version")));
        JButton close = new JButton(bundle.getString("OptionPane.okButtonText"));
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel();
        buttons.add(close);
        JPanel content = new JPanel(new BorderLayout(16, 8));
        content.setBorder(BorderFactory.createEmptyBorder(16, 16, 8, 16));
        content.add(new JLabel(new HiDpiIcon(AboutDialog.class.getResource("/images/logo_lite_1.png"))), BorderLayout.WEST);
        content.add(text, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // Makes Enter press OK, which closes the dialog.
        getRootPane().setDefaultButton(close);
        pack();
    }
}
