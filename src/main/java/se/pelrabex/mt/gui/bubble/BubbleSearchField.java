/*
 * Builds the bubble's name field as a panel: the variant's icon on the west side, the text field
 * in the centre, and on the east side a show-all button and an "Aa" toggle. Insertions and
 * removals in the text fire the refresh action passed in, and the show-all button fires showMore
 * directly. In the controller these become search(false) and search(true). The model and variant
 * are only held so the search can read them through the getters, and getText returns the trimmed
 * text.
 */
package se.pelrabex.mt.gui.bubble;

import galvovan.language.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * The name field of a bubble: the variant's picture, the text, a button that shows the font and
 * colour settings and one that lists every existing symbol of the type. Each edit of the text asks
 * for a new search.
 */
public class BubbleSearchField {

    /** The field with its buttons; what the bubble lays out. */
    public static class SearchComponent extends JPanel {

        private final JTextField field;

        SearchComponent(JTextField field) {
            super(new BorderLayout(2, 0));
            // The 2 pixel gap separates the icon, the field and the buttons horizontally.
            this.field = field;
        }

        public JTextField getSearchField() {
            return field;
        }

        public void addDocumentListener(DocumentListener listener) {
            field.getDocument().addDocumentListener(listener);
        }

        /**
         * Focusing the panel puts the caret in the text field.
         */
        @Override
        public boolean requestFocusInWindow() {
            return field.requestFocusInWindow();
        }
    }

    private final MTCompleteModel model;
    private final SymbolVariant variant;
    private final JTextField field;
    private final SearchComponent component;

    /**
     * refresh and showMore are the controller's actions; the field only fires them and does not
     * decide what they do.
     */
    public BubbleSearchField(SymbolBubbleEditor<?> editor, SearchMatchListFactory factory, MTCompleteModel model,
            SymbolVariant variant, String title, Action refresh, Action showMore) {
        this.model = model;
        this.variant = variant;
        ResourceBundle bundle = LanguageManager.getInstance().getLanguageBundle();
        field = new JTextField(title);
        // The opening title starts selected, so the first typed character replaces it.
        field.selectAll();
        component = new SearchComponent(field);
        component.setOpaque(false);
        component.add(new JLabel(factory.getIcon(variant)), BorderLayout.WEST);
        component.add(field, BorderLayout.CENTER);

        JToggleButton textSettings = new JToggleButton("Aa");
        textSettings.setToolTipText(bundle.getString("BubbleSearchField.textSettings"));
        // The buttons never take the focus, so typing and the field's key bindings continue after
        // a click.
        textSettings.setFocusable(false);
        textSettings.setMargin(new Insets(0, 2, 0, 2));
        // Each click passes the toggle's new state to the editor.
        textSettings.addActionListener(e -> editor.setShowTextSettings(textSettings.isSelected()));
        JButton all = new JButton(new HiDpiIcon(URLS.createURL("icon:16/dropdownarrow_small.png")));
        all.setToolTipText(bundle.getString("BubbleSearchField.showAll"));
        all.setFocusable(false);
        all.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        all.setPreferredSize(new Dimension(18, 18));
        // An Action is also an ActionListener, so the click invokes showMore directly.
        all.addActionListener(showMore);
        JPanel buttons = new JPanel(new BorderLayout(2, 0));
        buttons.setOpaque(false);
        buttons.add(all, BorderLayout.WEST);
        buttons.add(textSettings, BorderLayout.EAST);
        component.add(buttons, BorderLayout.EAST);

        // Added after the field is given its title, so the opening text does not start a search.
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                // The event carries no command; the refresh action only needs to be triggered.
                refresh.actionPerformed(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, null));
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                // A deletion is handled like an insertion, so shortening the text also searches
                // again.
                insertUpdate(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    public SearchComponent getSearchComponent() {
        return component;
    }

    public String getText() {
        // Trimmed, so " Pump " counts as empty-free text "Pump" and matches a trimmed title.
        return field.getText().trim();
    }

    public MTCompleteModel getModel() {
        return model;
    }

    public SymbolVariant getVariant() {
        return variant;
    }
}
