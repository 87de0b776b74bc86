/*
 * Drives a bubble's name search and completion list. setSearchMatchListFactory, setSearchField and
 * setCompletionList must all be called before the first edit or key press, because search and the
 * key bindings use these fields. Edits of the text fire the refresh action, which runs
 * search(false); the show-all button and the "more" row run search(true). search hands the factory
 * query to a WorkChain and shows the answer only if no newer search has started. Enter and a click
 * in the list both go through pick, which either expands the list or tells the editor to accept.
 */
package se.pelrabex.mt.gui.bubble;

import galvovan.language.LanguageManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import se.pelrabex.mt.tools.concurrent.WorkChain;

/**
 * The logic of a bubble: searches the existing symbols as the name is typed, fills the completion
 * list, and tells the bubble what the user chose. Up and Down move in the list, Enter confirms, and
 * picking a symbol in the list confirms it.
 */
public class BubbleController {

    /** Rows the list shows before its "more" row. */
    static final int LIMIT = 10;

    private final SymbolBubbleEditor<?> editor;
    private final String title;
    /**
     * The localized text of the "more" row; pick recognises that row by equals against this
     * string.
     */
    private final String more = LanguageManager.getInstance().getLanguageBundle().getString("BubbleController.more");
    private final Action refreshAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            search(false);
        }
    };
    private final Action showMoreAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            search(true);
        }
    };
    private SearchMatchListFactory factory;
    private BubbleSearchField searchField;
    private CompletionList completionList;
    /** Counts the searches; the answer of an older one is dropped. */
    private int searches;

    /** title is the text the bubble opens with; it is not searched for. */
    public BubbleController(SymbolBubbleEditor<?> editor, String title) {
        this.editor = editor;
        // Trimmed so that it compares with the trimmed field text in search.
        this.title = title.trim();
    }

    public void setSearchMatchListFactory(SearchMatchListFactory factory) {
        this.factory = factory;
    }

    public Action getRefreshAction() {
        return refreshAction;
    }

    /** Lists all matches, also for an empty text. */
    public Action getShowMoreAction() {
        return showMoreAction;
    }

    public void setSearchField(BubbleSearchField searchField) {
        this.searchField = searchField;
        JTextField field = searchField.getSearchComponent().getSearchField();
        // Bound in the text field's focused input map, so the arrows and Enter act while the user
        // types.
        bind(field, KeyEvent.VK_DOWN, "next", () -> completionList.moveSelection(1));
        bind(field, KeyEvent.VK_UP, "previous", () -> completionList.moveSelection(-1));
        // With no row selected, Enter passes null to pick; null is not the "more" row, so the
        // bubble is accepted with the typed text.
        bind(field, KeyEvent.VK_ENTER, "accept", () -> pick(completionList.getSelectedValue()));
    }

    public void setCompletionList(CompletionList completionList) {
        this.completionList = completionList;
        // Clicks in the list reach the same pick as Enter.
        completionList.setPickListener(this::pick);
    }

    public boolean isObjectSelected() {
        // False when nothing is selected and when the loading row or the "more" row is selected.
        return completionList.getSelectedValue() instanceof SearchMatch;
    }

    /** The store ID of the chosen symbol. */
    public long getSelectedObject() {
        // Valid only while isObjectSelected is true; otherwise the cast fails.
        return ((SearchMatch) completionList.getSelectedValue()).getID();
    }

    public boolean isTextSelected() {
        return !getSelectedText().isEmpty();
    }

    public String getSelectedText() {
        return searchField.getText();
    }

    /** The "more" row lists all matches; any other choice confirms the bubble. */
    private void pick(Object row) {
        if (more.equals(row)) {
            search(true);
        } else {
            editor.accept();
        }
    }

    private void search(boolean all) {
        String text = searchField.getText();
        // Counted before the early return as well, so clearing the text also makes any answer
        // still pending stale.
        int search = ++searches;
        // With title "Pump" and the text still "Pump", nothing is searched; the show-all path
        // searches even for empty text.
        if (!all && (text.isEmpty() || text.equals(title))) {
            completionList.setRows(List.of());
            return;
        }
        // A single null row makes the list show as loading until the answer arrives.
        completionList.setRows(Collections.singletonList(null));
        WorkChain.start().make(() -> factory.createList(text, searchField.getModel(), searchField.getVariant()))
                .send(matches -> {
                    // The captured number matches only if no search started after this one;
                    // otherwise the answer is dropped.
                    if (search == searches) {
                        // With 25 matches and all false, the first 10 plus the "more" row make 11
                        // rows. With all true, all 25 are shown and no "more" row is added.
                        List<Object> rows = new ArrayList<>(all ? matches : matches.subList(0, Math.min(LIMIT, matches.size())));
                        if (rows.size() < matches.size()) {
                            rows.add(more);
                        }
                        completionList.setRows(rows);
                    }
                }).done();
    }

    private static void bind(JComponent component, int key, String name, Runnable action) {
        // The key is bound with no modifiers, so, for example, Shift+Down is not bound.
        component.getInputMap().put(KeyStroke.getKeyStroke(key, 0), name);
        component.getActionMap().put(name, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                action.run();
            }
        });
    }
}
