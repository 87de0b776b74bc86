/*
 * Builds a titled list of the relation headers in the pair's first part, describing each from the
 * side of the symbol whose ID is symbolID. The symbol at the far end is looked up by ID in the
 * pair's second part.
 */
package se.pelrabex.mt.drawingboard;

import galvovan.language.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Font;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;

import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.mt.server.Pair;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * Lists the relations of a symbol in all models: the way each goes, its type, the symbol at its
 * other end and the model it is drawn in. The map gives the symbols at the relations' ends.
 */
public class RelationsPopup extends UIPopup {

    public RelationsPopup(Pair<List<MTEdgeHeader>, Map<Long, MTSymbolHeader>> relations, long symbolID) {
        super(false, true);
        ResourceBundle bundle = LanguageManager.getInstance().getLanguageBundle();
        JLabel title = new JLabel(bundle.getString("Relationships"));
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        title.setBorder(BorderFactory.createEmptyBorder(0, 4, 6, 4));
        add(title, BorderLayout.NORTH);
        List<MTEdgeHeader> edges = relations.first();
        // With no relations, a message takes the list's place and nothing more is added.
        if (edges.isEmpty()) {
            add(new JLabel(bundle.getString("RelationsPopup.none")), BorderLayout.CENTER);
            return;
        }
        JList<MTEdgeHeader> list = new JList<>(edges.toArray(new MTEdgeHeader[0]));
        list.setCellRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                MTEdgeHeader edge = (MTEdgeHeader) value;
                // A relation starting at the symbol counts as outgoing, with a right arrow and its
                // to end shown; any other gets a left arrow and its from end. A relation from the
                // symbol to itself counts as outgoing.
                boolean out = edge.getFromSymbolID() == symbolID;
                // A relation whose far end is not known (it could not be read) shows no symbol.
                MTSymbolHeader other = relations.second().get(out ? edge.getToSymbolID() : edge.getFromSymbolID());
                MTModelHeader model = edge.getModel();
                // For example, prefix "P1" and title "Sales" give "P1 Sales", and a null prefix
                // gives "Sales".
                String title = model.getPrefix() == null ? model.getTitle() : model.getPrefix() + " " + model.getTitle();
                // Three spaces separate the symbol from the model part, and the model title is
                // argument {0} of the RelationsPopup.inModel pattern.
                label.setText((out ? "\u2192 " : "\u2190 ") + edge.getType().getName() + ": "
                        + (other == null ? "?" : other.getTitle()) + "   "
                        + MessageFormat.format(bundle.getString("RelationsPopup.inModel"), title));
            }
        });
        add(list, BorderLayout.CENTER);
    }

    @Override
    protected void onConfirm() {
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected void onHide() {
    }
}
