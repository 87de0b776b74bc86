/*
 * A popup listing models as link buttons, each labelled with its prefix and title, or with the
 * title alone when the prefix is null or empty. Clicking a link stores that model in `chosen` and
 * closes the popup through the confirm path. `onConfirm` then opens the stored model in the shell.
 * If the popup is confirmed without a click, nothing opens.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.LanguageManager;

import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.ui.buttons.UILinkButton;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * Lists the models that a symbol breaks down into; choosing one opens it in the shell.
 */
public class BreakdownsPopup extends UIPopup {

    private final Shell shell;
    /**
     * Set only by a link click, just before the popup closes; it stays null otherwise.
     */
    private MTModelHeader chosen;

    public BreakdownsPopup(Shell shell, List<MTModelHeader> models) {
        super(false, true);
        this.shell = shell;
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        add(new JLabel(LanguageManager.getInstance().getLanguageBundle().getString("BreakdownsPopup.title")));
        for (MTModelHeader model : models) {
            String prefix = model.getPrefix();
            // For example, prefix "A.1" and title "Sales" give the text "A.1 Sales".
            UILinkButton link = new UILinkButton(prefix == null || prefix.isEmpty() ? model.getTitle()
                    : prefix + " " + model.getTitle());
            link.addActionListener(e -> {
                chosen = model;
                // Closing with true goes through `onConfirm`, which opens the model stored on the
                // line above.
                close(true);
            });
            add(link);
        }
    }

    @Override
    protected void onConfirm() {
        // Guards the case where the popup is confirmed with no link chosen.
        if (chosen != null) {
            shell.open(chosen);
        }
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected void onHide() {
    }
}
