package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.language.LanguageManager;

import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JTextField;

import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * What the symbol action decorators share: the popup that starts a new revision of a
 * revision-locked symbol.
 */
public final class ActionDecorator {

    private ActionDecorator() {
    }

    /**
     * Tells which models the new revision of the symbol touches and takes a comment; OK performs
     * the revision in the background.
     */
    public static class RevisionTransitionPopup extends UIPopup {

        private final MTRevisionOperation operation;
        private final JTextField comment = new JTextField(24);

        public RevisionTransitionPopup(Window owner, MTCompleteSymbol symbol, MTRevisionOperation operation) {
            super(owner, true, false);
            this.operation = operation;
            ResourceBundle bundle = LanguageManager.getInstance().getLanguageBundle();
            getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
            add(new JLabel(String.format(bundle.getString("RevisionTransitionPopup.title"), symbol.getTitle())));
            if (!operation.getModels().isEmpty()) {
                add(new JLabel(bundle.getString("RevisionTransitionPopup.models")));
                for (MTModelHeader model : operation.getModels()) {
                    add(new JLabel("  " + model.getTitle()));
                }
            }
            add(new JLabel(bundle.getString("RevisionTransitionPopup.comment")));
            comment.setAlignmentX(LEFT_ALIGNMENT);
            add(comment);
        }

        @Override
        protected void onConfirm() {
            String text = comment.getText().trim();
            WorkChain.start().make(() -> {
                operation.performOperation(text);
                return true;
            }).done();
        }

        @Override
        protected void onCancel() {
        }

        @Override
        protected void onHide() {
        }
    }
}
