/*
 * Answers a bubble's search in createList. It asks the current workspace for symbol IDs by name in
 * the current language, loads those symbols, keeps only those whose type matches the variant's
 * type, and sorts them by title. For complete symbols it also fills the prefix, whether the edited
 * model uses the symbol, and which other models do. getIcon draws the 16 pixel pictures used both
 * for the rows and for the search field's label.
 */
package se.pelrabex.mt.gui.bubble;

import galvovan.language.LanguageManager;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Finds the existing symbols that a name typed in a bubble matches. One instance is shared through
 * the service registry.
 */
public class SearchMatchListFactory {

    private final MTStore store;
    private final DrawableIconFactory iconFactory;

    public SearchMatchListFactory(MTStore store, DrawableIconFactory iconFactory) {
        this.store = store;
        this.iconFactory = iconFactory;
    }

    /**
     * The stored symbols of the variant's type whose title in the current language contains the
     * text, whatever the case, sorted by title. Runs off the event thread.
     */
    public List<SearchMatch> createList(String text, MTCompleteModel model, SymbolVariant variant) {
        // Searches the current language only, so titles in other languages are not matched.
        List<Long> ids = store.getCurrentWorkspace().findSymbolsByName(text, List.of(store.getCurrentLanguage()), false,
                false);
        String inModel = LanguageManager.getInstance().getLanguageBundle().getString("SearchMatch.inThisModel");
        List<SearchMatch> matches = new ArrayList<>();
        for (MTSymbol symbol : store.getSymbolStore().findSymbols(ids)) {
            // Types are compared by their IDs with equals.
            if (!symbol.getType().getID().equals(variant.getType().getID())) {
                continue;
            }
            String prefix = null;
            String status = "";
            String categories = "";
            // A symbol that is not an MTCompleteSymbol keeps a null prefix and empty status and
            // categories.
            if (symbol instanceof MTCompleteSymbol complete) {
                prefix = complete.getPrefix();
                List<MTModelHeader> models = new ArrayList<>(complete.findParticipatesInModels().keySet());
                // The edited model is found by UUID and taken out of the list. If the symbol
                // stands in models A and B and in the edited one, the status reads as "in this
                // model" and the categories become "A, B".
                if (models.removeIf(m -> m.getUUID().equals(model.getUUID()))) {
                    status = inModel;
                }
                categories = models.stream().map(MTModelHeader::getTitle).collect(Collectors.joining(", "));
            }
            matches.add(new SearchMatch(symbol.getID(), symbol.getTitle(), prefix, status, categories,
                    getIcon(symbol.getVariant())));
        }
        // Case-insensitive ordering puts "pump" and "Pump" side by side; List.sort is stable, so
        // equal titles keep the store's order.
        matches.sort(Comparator.comparing(SearchMatch::getTitle, String.CASE_INSENSITIVE_ORDER));
        return matches;
    }

    /** A 16 pixel picture of the variant; null without an icon factory. */
    public Icon getIcon(SymbolVariant variant) {
        // The icon is requested at a fixed 16 by 16 size; without an icon factory, rows and labels
        // get no picture.
        return iconFactory == null ? null : iconFactory.createDrawableIcon(variant, new Dimension(16, 16));
    }
}
