/*
 * Lays out the root buttons on the left and, in the centre, the title field with its translated
 * check box. The board calls updateTitle when the shown model changes, and showModel copies that
 * model into the widgets. showModel runs again on each store language change while the toolbar is
 * displayable. Changes leave only as property change events: commitTitle fires "title" and the
 * check box fires "translated". Listeners must therefore be added before updateTitle for the check
 * box to appear.
 */
package se.pelrabex.mt.drawingboard;

import galvovan.language.LanguageManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguageListener;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * The board's toolbar: root buttons that open menus of actions, and the model's title, which the
 * user may edit where the model can be written. An edit, confirmed with Enter or by leaving the
 * field, fires the property "title".
 * Where the store has several languages and the board listens to "translated", a check box beside
 * the title marks the model translated in the current language and fires that property. The
 * actions' accelerators work anywhere in the window.
 */
public class DrawingBoardToolbar extends JPanel {

    /** Makes a root's actions each time the root is clicked. */
    public interface ActionListGenerator {
        /**
         * Called once when the root is added, to bind accelerators, and again on every click, so
         * it may return fresh actions each time.
         */
        List<Action> generate(JComponent invoker);
    }

    /**
     * Left-aligned root buttons with 2-pixel gaps.
     */
    private final JPanel roots = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
    private final JTextField titleField = new JTextField(24);
    /**
     * The last title shown or committed; commitTitle compares the field against it.
     */
    private String title = "";
    private final Services services;
    private final JCheckBox translated = new JCheckBox(LanguageManager.getInstance().getLanguageBundle()
            .getString("DrawingBoardToolbar.translated"));
    /**
     * Language changes may arrive off the event thread, so the refresh is posted there. The
     * listener is registered only while the toolbar is displayable.
     */
    private final MTLanguageListener languageListener = language -> SwingUtilities.invokeLater(this::showModel);
    private MTModelHeader model;

    public DrawingBoardToolbar(Services services) {
        super(new BorderLayout());
        this.services = services;
        setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        titleField.setFont(titleField.getFont().deriveFont(Font.BOLD, 16f));
        titleField.setHorizontalAlignment(SwingConstants.CENTER);
        // Enter and focus loss both commit. After Enter, the later focus loss finds the text equal
        // to title and fires nothing.
        titleField.addActionListener(e -> commitTitle());
        titleField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commitTitle();
            }
        });
        // The 16-pixel vertical gap pads the title row above and below.
        JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 16));
        titlePanel.add(titleField);
        // Hidden until showModel finds cause to show it.
        translated.setVisible(false);
        translated.setFocusable(false);
        translated.addActionListener(
                e -> firePropertyChange("translated", !translated.isSelected(), translated.isSelected()));
        titlePanel.add(translated);
        add(roots, BorderLayout.WEST);
        add(titlePanel, BorderLayout.CENTER);
    }

    public void addActionList(String iconFile, int iconSize, String label, ActionListGenerator generator) {
        // For example, iconFile "save.png" with iconSize 24 gives the URL "icon:o24/save.png".
        JButton root = new JButton(label, new HiDpiIcon(URLS.createURL("icon:o" + iconSize + "/" + iconFile)));
        root.setVerticalTextPosition(AbstractButton.BOTTOM);
        root.setHorizontalTextPosition(AbstractButton.CENTER);
        root.setBorderPainted(false);
        root.setContentAreaFilled(false);
        root.setFocusable(false);
        // Each click asks the generator again, so the menu reflects the state at that moment.
        root.addActionListener(e -> showActions(root, generator.generate(root)));
        roots.add(root);
        // Accelerators come from this first generated list only, and actions made on later clicks
        // are not bound. The action object serves as both the input map value and the action map
        // key.
        for (Action action : generator.generate(root)) {
            KeyStroke key = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
            if (key != null) {
                getInputMap(WHEN_IN_FOCUSED_WINDOW).put(key, action);
                getActionMap().put(action, action);
            }
        }
    }

    public void addActionList(String iconFile, int iconSize, String label, List<Action> actions) {
        addActionList(iconFile, iconSize, label, invoker -> actions);
    }

    /** A single action without a name runs at once; otherwise the actions show as a menu. */
    private void showActions(JComponent invoker, List<Action> actions) {
        // Only a list of exactly one action whose NAME is the empty string runs directly; an
        // action with a null name still gets a menu.
        if (actions.size() == 1 && "".equals(actions.get(0).getValue(Action.NAME))) {
            actions.get(0).actionPerformed(new ActionEvent(invoker, ActionEvent.ACTION_PERFORMED, null));
            return;
        }
        JPopupMenu menu = new JPopupMenu();
        actions.forEach(menu::add);
        // The menu opens just below the button's left edge.
        menu.show(invoker, 0, invoker.getHeight());
    }

    /** Shows the model's title, and whether it is translated; this fires no change. */
    public void updateTitle(MTModelHeader model, MTWorkspace workspace) {
        this.model = model;
        showModel();
    }

    /** In the current language. */
    private void showModel() {
        if (model == null) {
            return;
        }
        // Anything that is not an MTCompleteModel gets a read-only title and a check box that is
        // hidden, unticked and disabled.
        title = model.getTitle();
        titleField.setText(title);
        MTStore store = services.getStore();
        boolean complete = model instanceof MTCompleteModel;
        // The check box also needs more than one current language and at least one "translated"
        // listener, so with a single language it stays hidden.
        translated.setVisible(complete && store.getCurrentLanguages().size() > 1
                && getPropertyChangeListeners("translated").length > 0);
        translated.setSelected(complete && ((MTCompleteModel) model).isTranslated(store.getCurrentLanguage()));
        translated.setEnabled(complete && ((MTCompleteModel) model).canUserWrite());
        titleField.setEditable(complete && ((MTCompleteModel) model).canUserWrite());
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Paired with removeNotify, so a toolbar outside a window gets no language callbacks.
        services.getStore().addLanguageListener(languageListener);
    }

    @Override
    public void removeNotify() {
        services.getStore().removeLanguageListener(languageListener);
        super.removeNotify();
    }

    public String getTitle() {
        return title;
    }

    private void commitTitle() {
        String text = titleField.getText().trim();
        // Blank or unchanged input puts the last title back and fires nothing. With title "Plan",
        // both "  " and " Plan " restore "Plan".
        if (text.isEmpty() || text.equals(title)) {
            titleField.setText(title);
            return;
        }
        String old = title;
        // title is updated before the event fires, so listeners that call getTitle see the new
        // text.
        title = text;
        firePropertyChange("title", old, text);
    }
}
