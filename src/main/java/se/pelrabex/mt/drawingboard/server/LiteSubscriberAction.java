/*
 * Works in three steps. actionPerformed() asks the server in the background while the shell shows
 * busy. The answer opens a popup whose check box starts at that answer. Confirming a changed box
 * calls setSubscribed(), which writes the new state in the background and then posts an info
 * notification. Each server step ends the busy state whether it succeeds or fails, and on failure
 * nothing more happens. The server is reached through the framework's store on each call.
 */
package se.pelrabex.mt.drawingboard.server;

import galvovan.language.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Lets the signed-in user subscribe to the changes of a model on the server, or end that: it asks
 * the server whether the user subscribes, shows that as a check box at the point, and on OK
 * tells the server of a change. Offline (a store that is not remote) it is disabled.
 */
public class LiteSubscriberAction extends AbstractAction {

    private final Shell shell;
    private final MTCompleteModel model;
    private final Component invoker;
    private final Point p;

    public LiteSubscriberAction(Shell shell, MTCompleteModel model, Component invoker, Point p)
            throws MalformedURLException {
        // The name comes from the language bundle that is current when the action is made.
        super(bundle().getString("LiteSubscriberAction.subscribe"), new HiDpiIcon(new URL("icon:o24/mail.png")));
        this.shell = shell;
        this.model = model;
        this.invoker = invoker;
        this.p = p;
        MTStore store = ExtensionFramework.getStore();
        // Checked once here, so a store that turns remote or local later does not change whether
        // the action is enabled.
        setEnabled(store != null && store.isRemote());
    }

    private static ResourceBundle bundle() {
        return LanguageManager.getInstance().getLanguageBundle();
    }

    private static MTServer server() {
        // Needs a store; the constructor disables the action when there is none.
        return ExtensionFramework.getStore().getServer();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        shell.setBusy(true);
        // The server query runs in a WorkChain step, and its callback then gets either the answer
        // or an error.
        WorkChain.start().make(() -> server().isSubscribed(model.getID())).send((subscribed, error) -> {
            shell.setBusy(false);
            // If the query fails, no popup is shown; the user only sees the busy state end.
            if (!error.isPresent()) {
                showPopup(subscribed);
            }
        }).done();
    }

    private void showPopup(boolean subscribed) {
        JCheckBox box = new JCheckBox(bundle().getString("LiteSubscriberAction.question"), subscribed);
        UIPopup popup = new UIPopup(shell.getShellFrame(), true, false) {
            @Override
            protected void onConfirm() {
                // Only a changed box reaches the server; confirming the old value does nothing.
                if (box.isSelected() != subscribed) {
                    setSubscribed(box.isSelected());
                }
            }

            // Cancel and hide need no work, because nothing changes before the user confirms.
            @Override
            protected void onCancel() {
            }

            @Override
            protected void onHide() {
            }
        };
        // The model's title is shown in bold above the box, so the user sees which model the
        // question is about.
        JLabel title = new JLabel(model.getTitle());
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        popup.add(title, BorderLayout.NORTH);
        popup.add(box, BorderLayout.CENTER);
        // Shown at the point given at construction, in the invoker's coordinates.
        popup.show(invoker, p.x, p.y);
    }

    private void setSubscribed(boolean subscribed) {
        shell.setBusy(true);
        WorkChain.start().make(() -> {
            server().setSubscribed(model.getID(), subscribed);
            // Returns the requested state so the chain has a value to pass on; the callback uses
            // the captured subscribed flag instead.
            return subscribed;
        }).send((done, error) -> {
            shell.setBusy(false);
            if (!error.isPresent()) {
                // The notification title tells which way the subscription changed, and its text
                // names the model.
                String title = bundle().getString(subscribed ? "LiteSubscriberAction.subscribed" : "LiteSubscriberAction.unsubscribed");
                shell.addNotification(ShellNotification.newShellNotification(ShellNotification.Category.INFO, title,
                        model.getTitle(), false, 8000L));
            }
        }).done();
    }
}
