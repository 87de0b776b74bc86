package se.pelrabex.mt.ui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class UIPopupTest {

    private final List<String> calls = new CopyOnWriteArrayList<>();
    private boolean valid;

    private UIPopup popup(JFrame frame) {
        UIPopup popup = new UIPopup(frame, true, true) {
            @Override
            protected void onConfirm() {
                calls.add("confirm");
            }

            @Override
            protected void onCancel() {
                calls.add("cancel");
            }

            @Override
            protected void onHide() {
                calls.add("hide");
            }

            @Override
            protected boolean isInputValid() {
                return valid;
            }
        };
        popup.add(new JLabel("text"), BorderLayout.CENTER);
        popup.show(frame.getContentPane(), 50, 20);
        return popup;
    }

    @Test
    void eachClosingCallsExactlyOneHook() throws Exception {
        JFrame frame = new JFrame();
        UIPopup[] popup = new UIPopup[1];
        SwingUtilities.invokeAndWait(() -> {
            frame.setBounds(100, 100, 300, 200);
            frame.setVisible(true);
            popup[0] = popup(frame);
            assertTrue(popup[0].isShowing());
            assertEquals(frame.getContentPane().getLocationOnScreen().y + 20, popup[0].getY());
            popup[0].close(true);
            assertTrue(popup[0].isShowing(), "invalid input keeps it open");
            valid = true;
            popup[0].close(true);
            popup[0].close(false);
            assertFalse(popup[0].isShowing());

            popup(frame).close(false);
        });
        Thread.sleep(300);
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(List.of("confirm", "cancel"), calls);
    }
}
