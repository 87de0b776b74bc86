/*
 * Abstract floating popup for picking a symbol, either by searching existing objects or by typing
 * new text, optionally with font, color and a translation flag. The constructor wires a
 * BubbleController to a search field and a completion list, lays out the search component (with a
 * translation toggle when the subclass supports it) and defers focus to the search component. Text
 * settings can be added or removed on demand, and the popup is then repacked where it stood. On
 * confirmation or hide, the controller's state picks one of three subclass callbacks: onReplace
 * for a chosen object, onChange for free text, onCancel otherwise. Completion rows and their
 * tooltips are built as HTML from SearchMatch values, and a null value shows a loading row.
 */
package se.pelrabex.mt.gui.bubble;

import galvovan.language.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.icons.UIAnimatedIcon;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

/**
 * Root bubble editor class. Combines the text and the color editor in
 * a free floating popup.
 * 
 * Responsible for handling all of the UI of the popup.
 */
public abstract class SymbolBubbleEditor<T> extends UIPopup {
    
    /**
     * Shared language bundle, used here for the localized loading text in completion rows.
     */
    private static final ResourceBundle langBundle = LanguageManager.getInstance().getLanguageBundle();

    /**
     * Color of the line border drawn around the completion list.
     */
    private static final Color borderColor = new Color(0x5F, 0x6A, 0x35);
    
    private final BubbleSearchField searchField;
    private final CompletionList completionList;
    
    private final BubbleController ctrl;
    
    /**
     * Whether the text settings panel is currently added to the popup, kept in step by
     * setShowTextSettings.
     */
    private boolean showTextSettings;
    
    /**
     * Current translation flag. It starts from isTranslated when the subclass supports
     * translation, flips on each toggle, and is passed to onChange only in that case.
     */
    private boolean translated;
    
    private final TextSettingsPanel textSettings;
    
    public SymbolBubbleEditor(
            MTCompleteModel model,
            SymbolVariant variant,
            String title,
            SearchMatchListFactory factory,
            Font font,
            Color fontColor,
            boolean allowClearColor) {
        super(false, true);
        // The controller is created first because the search field takes its refresh and show-more
        // actions, and the field and list are then handed back to it.
        ctrl                = new BubbleController(this, title);
        ctrl.setSearchMatchListFactory(factory);
        searchField         = new BubbleSearchField(this, factory, model, variant, title, ctrl.getRefreshAction(), ctrl.getShowMoreAction());
        ctrl.setSearchField(searchField);

        completionList      = createList(searchField.getSearchComponent());
        ctrl.setCompletionList(completionList);
        Dimension prefSize = searchField.getSearchComponent().getPreferredSize();
        // The search component is forced to 300 pixels wide while keeping its preferred height.
        prefSize.width = 300;
        searchField.getSearchComponent().setPreferredSize(prefSize);
        if(hasTranslationSupport()) {
            translated = isTranslated();
            JPanel panel = new JPanel();
            panel.add(searchField.getSearchComponent());
            Action translateAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    toggleTranslatedState();
                }
            };
            translateAction.putValue(Action.NAME, "");
            translateAction.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:o16/environment.png")));
            // SELECTED_KEY binds the toggle button's selected state to the initial translation
            // flag.
            translateAction.putValue(Action.SELECTED_KEY, translated);
            
            final JToggleButton translatedButton = new JToggleButton(translateAction);
            translatedButton.setBorder(null);
            translatedButton.setPreferredSize(new Dimension(24, 24));
            
            panel.add(translatedButton);
            
            add(panel, BorderLayout.CENTER);
            
            // Any edit to the search text marks the symbol as translated. setSelected on the
            // toggle does not fire the action, so the flag is flipped explicitly, and only when
            // the button was not yet selected, so later edits change nothing.
            searchField.getSearchComponent().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    updated();
                }
                public void removeUpdate(DocumentEvent e) {
                    updated();
                }
                public void changedUpdate(DocumentEvent e) {
                    updated();
                }

                private void updated() {
                                if(!translatedButton.isSelected()) {
                                    translatedButton.setSelected(true);
                                    toggleTranslatedState();
                                }
                }
     
            });
        } else {
            add(searchField.getSearchComponent(), BorderLayout.CENTER);
        }
        // While the color settings are open the popup must not hide, so hiding is turned off
        // before they appear and back on, with focus requested again, after they close.
        textSettings = new TextSettingsPanel(this, searchField.getSearchComponent().getSearchField(), font, fontColor, false, allowClearColor) {
            @Override
            protected void colorSettingsWillBeShown() {
                SymbolBubbleEditor.this.setHideable(false);
            }
            @Override
            protected void colorSettingsHidden() {
                requestFocus();
                SymbolBubbleEditor.this.setHideable(true);
            }
        };
        
        /*
         * Spawn a focus call after current thread, when the popup should be shown.
         */
        SwingUtilities.invokeLater(new Runnable() { @Override public void run() {
            searchField.getSearchComponent().requestFocusInWindow();
        }});
    }
    
    @Override
    public void setHideable(boolean hideable) {
        super.setHideable(hideable);
    }

    public boolean isShowTextSettings() {
        return showTextSettings;
    }

    /**
     * Only an actual change adds or removes the panel. The bounds are taken before pack, so
     * reposition can place the resized popup relative to where it was.
     */
    public void setShowTextSettings(boolean showTextSettings) {
        if(showTextSettings != isShowTextSettings()) {
            this.showTextSettings = showTextSettings;
            Rectangle bounds = getBounds();
            if(showTextSettings) {
                add(textSettings, BorderLayout.NORTH);
            } else {
                remove(textSettings);
            }
            revalidate();
            pack();
            reposition(bounds);
        }
    }
    
    /**
     * Request an acceptance from any container.
     */
    public void accept() {
        super.close(true);
    }
    
    /**
     * Called when the user change to a new arbitrary text.
     */
    protected abstract void onChange(String text, Font font, Color color, Boolean translated, boolean colorEdited);

    /**
     * Called when the user change to an existing object.
     */
    protected abstract void onReplace(long id, Font font, Color color, boolean colorEdited);
    
    /**
     * Called when no change has been made.
     */
    protected abstract void onCancel();
    
    @Override
    protected void onConfirm() {
        // The font is passed as null unless the user edited it, while the color is always passed
        // along with whether it was edited.
        Font font = textSettings.isFontEdited() ? textSettings.getSelectedFont() : null;
        Color fontColor = textSettings.getSelectedColor();
        // An object selection takes precedence over typed text, and with neither selected the edit
        // counts as cancelled.
        if(ctrl.isObjectSelected())
            onReplace(ctrl.getSelectedObject(), font, fontColor, textSettings.isColorEdited());
        else if(ctrl.isTextSelected())
            onChange(ctrl.getSelectedText(), font, fontColor, hasTranslationSupport() ? translated : null, textSettings.isColorEdited());
        else
            onCancel();
    }
    
    /**
     * Called when the popup is hidden; treated as a confirmation.
     */
    protected void onHide() {
        onConfirm();
    }
    
    protected abstract boolean hasTranslationSupport();
    
    protected abstract boolean isTranslated();

    private void toggleTranslatedState() {
        translated = !translated;
    }

    private static CompletionList createList(JComponent view) {
        CompletionList list = new CompletionList(view);
        list.setBorder(BorderFactory.createLineBorder(borderColor));
        list.setRenderer(new CompletionCellRenderer());
        list.setRowHeight(25);
        // The tooltip shows the full title, with status and categories in gray after it, separated
        // by a bullet only when both are non-empty. Values that are not SearchMatch get no
        // tooltip.
        list.setTooltip(value -> {
            if (value instanceof SearchMatch) {
                SearchMatch result = (SearchMatch) value;
                Font font = UIManager.getFont("TextField.font");
                StringBuilder fontStyle = new StringBuilder();
                // The HTML font size is the text field font size minus 3, so a 13-point field font
                // gives font-size: 10px.
                fontStyle.append(String.format("font-size: %dpx;", font.getSize() - 3));
                fontStyle.append(String.format("font-family: \"%s\"; ", font.getFamily()));
                
                StringBuilder builder = new StringBuilder();
                builder.append("<html><nobr>");
                builder.append(String.format("<span style='%s'>%s</span>", fontStyle, result.getTitle()));
                
                String status = result.getStatus();
                String categories = result.getCategories();
                if (!status.isEmpty() || !categories.isEmpty()) {
                    builder.append("&nbsp;"); // Force some extra spacing instead of style
                    builder.append(String.format("<span style='%s'>", fontStyle.toString() + "color: gray;"));
                    if (!status.isEmpty()) {
                        builder.append(status);
                        if (!categories.isEmpty()) {
                            builder.append(" • ");
                        }
                    }
                    builder.append(categories);
                    builder.append("</span>");
                }
                builder.append("</nobr></html>");

                return builder.toString();
            }
            return null;
        });
        return list;
    }

    /**
     * Renders completion rows: search matches as HTML with an icon, a null value as an animated
     * loading row, and plain strings with a blank icon.
     */
    private static class CompletionCellRenderer extends UITableCellRenderer {
        /**
         * Shared animated icon for loading rows. It is started once in the constructor and wrapped
         * in a UIAnimatedIcon for each null row.
         */
        private UIBarsLoadIcon waitIcon = new UIBarsLoadIcon(new Dimension(16, 16), 3);
        /**
         * A transparent 16-by-16 image, so string rows reserve the same icon space as match rows.
         */
        private Icon empty = new HiDpiIcon(new Image[] { new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB) });

        public CompletionCellRenderer() {
            waitIcon.start();
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (value instanceof SearchMatch) {
                Font font = UIManager.getFont("TextField.font");
                StringBuilder fontStyle = new StringBuilder();
                fontStyle.append(String.format("font-size: %dpx;", font.getSize() - 3));
                fontStyle.append(String.format("font-family: \"%s\"; ", font.getFamily()));

                SearchMatch result = (SearchMatch) value;
                StringBuilder builder = new StringBuilder();
                builder.append("<html><nobr>");
                // The optional prefix is drawn in bold ahead of the title, followed by a space.
                result.getPrefix().ifPresent(prefix -> builder.append("<b>").append(prefix).append(" </b>"));
                builder.append(String.format("<span style='%s'>%s</span>", fontStyle, truncateTitle(result.getTitle())));

                String status = result.getStatus();
                String categories = result.getCategories();
                if (!status.isEmpty() || !categories.isEmpty()) {
                    builder.append("&nbsp;"); // Force some extra spacing instead of style
                    builder.append(String.format("<span style='%s'>", fontStyle.toString() + "color: gray;"));
                    if (!status.isEmpty()) {
                        builder.append(status);
                        if (!categories.isEmpty()) {
                            builder.append(" • ");
                        }
                    }
                    builder.append(categories);
                    builder.append("</span>");
                }
                builder.append("</nobr></html>");
                setText(builder.toString());

                setIcon(result.getIcon());
            } else if (value == null) {
                setIcon(new UIAnimatedIcon(waitIcon));
                setText(langBundle.getString("Loading..."));
            } else if (value instanceof String) {
                setIcon(empty);
                setText((String)value);
            }

            return this;
        }

        /**
         * Titles longer than 40 characters are cut to their first 40 followed by "...", so a
         * 45-character title becomes 43 characters. A title of exactly 40 characters is left
         * unchanged.
         */
        private String truncateTitle(String title) {
            if (title.length() > 40) {
                return title.substring(0, 40) + "...";
            }
            return title;
        }
    }
}
