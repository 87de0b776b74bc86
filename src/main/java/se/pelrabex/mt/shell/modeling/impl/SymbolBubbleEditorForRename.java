/*
 * Shows a popup for renaming the symbol behind a model vertex and runs up to two checks before
 * handing the result to abstract callbacks that subclasses implement. When the user commits a
 * changed title, a background worker looks for another symbol of the same type with that name. If
 * it finds one, a dialog lets the user merge into it, keep the rename or cancel. A second worker,
 * started in the constructor, finds the models the symbol takes part in; if there are more than
 * one, another dialog must confirm before onChange is called.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.LanguageManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.gui.bubble.SearchMatchListFactory;
import se.pelrabex.mt.gui.bubble.SymbolBubbleEditor;

public abstract class SymbolBubbleEditorForRename {

    protected static final ResourceBundle langBundle = LanguageManager.getInstance().getLanguageBundle();

    private final MTCompleteVertex vertex;
    /**
     * True only when the caller asks for the duplicate-name check and the model is not in DRAFT
     * state.
     */
    private final boolean checkTitleVacancy;
    private final boolean checkForOccurrencesInOtherModels;
    private final DefaultModelingView view;
    /**
     * Started at most once, from the constructor. changeHelper reads its result with a blocking
     * get, so each instance reuses one lookup across commits.
     */
    private final SwingWorker<Map<MTModelHeader, Boolean>, Void> participatesInWorker = new SwingWorker<Map<MTModelHeader, Boolean>, Void>() {

        @Override
        protected Map<MTModelHeader, Boolean> doInBackground() throws Exception {
            return SymbolBubbleEditorForRename.this.vertex.getSymbol().findParticipatesInModels();
        }
    };

    private final SearchMatchListFactory factory;

    public SymbolBubbleEditorForRename(MTCompleteVertex vertex, boolean checkTitleVacancy, boolean checkForOccurrencesInOtherModels, DefaultModelingView view) {
        this.vertex = vertex;
        // DRAFT models skip both checks whatever the arguments say.
        this.checkTitleVacancy = checkTitleVacancy && vertex.getModel().getWorkflowState() != WorkflowState.DRAFT;
        this.checkForOccurrencesInOtherModels = checkForOccurrencesInOtherModels && vertex.getModel().getWorkflowState() != WorkflowState.DRAFT;
        this.view = view;

        // Reuses a registered factory, or builds and registers one so that later editors share it.
        SearchMatchListFactory listFactory = ExtensionFramework.getService(SearchMatchListFactory.class);
        if (listFactory == null) {
            DrawableIconFactory iconFactory = ExtensionFramework.getService(DrawableIconFactory.class);
            listFactory = new SearchMatchListFactory(ExtensionFramework.getStore(), iconFactory);
            ExtensionFramework.registerService(SearchMatchListFactory.class.getName(), listFactory, null);
        }

        factory = listFactory;

        // Starting here lets the lookup run while the user types. changeHelper blocks on get()
        // only if the lookup has not finished by then.
        if (checkForOccurrencesInOtherModels) {
            participatesInWorker.execute();
        }
    }

    public void showPopup() {

        // The editor opens with the symbol's raw title, so the newTitle comparison in onChange
        // also works on raw text.
        final SymbolBubbleEditor editor = new SymbolBubbleEditor(vertex.getModel(), vertex.getVariant(), vertex.getSymbol().getRawTitle(), factory,
                vertex.getLabelFont(), null, vertex.isManualLabelColor()) {

            @Override
            protected void onChange(final String text, final Font font, final Color fontColor, final Boolean translated, final boolean colorEdited) {
                // An unchanged title skips both the duplicate check and the multi-model warning
                // and goes straight to changeHelper.
                final boolean newTitle = !text.equals(SymbolBubbleEditorForRename.this.vertex.getSymbol().getRawTitle());
                if (SymbolBubbleEditorForRename.this.checkTitleVacancy && newTitle) {

                    // The name search runs off the event thread; done() runs back on it, which is
                    // where the dialogs are shown.
                    new CheckIfDuplicateWorker(SymbolBubbleEditorForRename.this.vertex, text) {

                        @Override
                        protected void done() {
                            try {
                                MTSymbol symbolWithSameName = get();
                                // A hit whose ID equals the vertex's own symbol ID is the symbol
                                // being renamed, so it is handled as no duplicate.
                                if (symbolWithSameName != null && symbolWithSameName.getID() != SymbolBubbleEditorForRename.this.vertex.getSymbolID()) {
                                    // OK merges into the existing symbol through onReplace, NO
                                    // keeps the rename and continues to the multi-model check, and
                                    // any other answer, such as closing the dialog, cancels.
                                    switch (DuplicateWarningDialog.showDialog(SymbolBubbleEditorForRename.this.view)) {
                                        case JOptionPane.OK_OPTION:
                                            SymbolBubbleEditorForRename.this.onReplace(symbolWithSameName.getID(), font, fontColor, colorEdited);
                                            break;
                                        case JOptionPane.NO_OPTION:
                                            changeHelper(newTitle, text, font, fontColor, translated, colorEdited);
                                            break;
                                        default:
                                            SymbolBubbleEditorForRename.this.onCancel();
                                            break;
                                    }
                                } else {
                                   changeHelper(newTitle, text, font, fontColor, translated, colorEdited);
                                }
                            } catch (ExecutionException | InterruptedException ex) {
                                // If the search fails or is interrupted, the error is logged and
                                // the edit is cancelled rather than applied unchecked.
                                Logger.getLogger(SymbolBubbleEditorForRename.class.getName()).log(Level.SEVERE, null, ex);
                                SymbolBubbleEditorForRename.this.onCancel();
                            }
                        }

                    }.execute();

                } else {
                    changeHelper(newTitle, text, font, fontColor, translated, colorEdited);
                }
            }

            @Override
            protected void onReplace(long replaceWithId, Font font, Color fontColor, boolean colorEdited) {
                SymbolBubbleEditorForRename.this.onReplace(replaceWithId, font, fontColor, colorEdited);
            }

            @Override
            protected void onCancel() {
                SymbolBubbleEditorForRename.this.onCancel();
            }

            @Override
            protected boolean hasTranslationSupport() {
                return SymbolBubbleEditorForRename.this.hasTranslationSupport(SymbolBubbleEditorForRename.this.vertex);
            }

            @Override
            protected boolean isTranslated() {
                return SymbolBubbleEditorForRename.this.isTranslated(SymbolBubbleEditorForRename.this.vertex);
            }

            // Last step before onChange. It only warns about other models when the title really
            // changed and the check is enabled.
            private void changeHelper(boolean newTitle, String text, Font font, Color fontColor, Boolean translated, boolean colorEdited) {
                boolean existInMultipleModels = false;
                if (SymbolBubbleEditorForRename.this.checkForOccurrencesInOtherModels && newTitle) {
                    try {
                        // A map with one entry, for example just the current model, gives false;
                        // two or more entries mean the rename reaches other models. This get() can
                        // block the event thread until the constructor's worker finishes.
                        existInMultipleModels = SymbolBubbleEditorForRename.this.participatesInWorker.get().size() > 1;
                    } catch (InterruptedException | ExecutionException ex) {
                        // On failure the error is logged and existInMultipleModels stays false, so
                        // the change goes ahead without the warning.
                        Logger.getLogger(SymbolBubbleEditorForRename.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }

                if (existInMultipleModels) {
                    int answer = ExistInOtherModelsWarningDialog.showDialog(SymbolBubbleEditorForRename.this.view);
                    if (answer == JOptionPane.OK_OPTION) {
                        SymbolBubbleEditorForRename.this.onChange(text, font, fontColor, translated, colorEdited);
                    } else {
                        SymbolBubbleEditorForRename.this.onCancel();
                    }
                } else {
                    SymbolBubbleEditorForRename.this.onChange(text, font, fontColor, translated, colorEdited);
                }
            }
        };

        // The popup is anchored at the centre of the vertex bounds, converted from model to view
        // coordinates by getViewPoint.
        Point editorLocation = new Point((int) this.vertex.getBounds().getCenterX(), (int) this.vertex.getBounds().getCenterY());

        editorLocation = this.view.getViewPoint(editorLocation);

        this.view.showPopup(editor, editorLocation);
        editor.setVisible(true);
    }

    protected abstract void onChange(String text, Font font, Color fontColor, Boolean translated, boolean colorEdited);

    protected abstract void onReplace(long replaceWithId, Font font, Color fontColor, boolean colorEdited);

    protected abstract void onCancel();

    protected abstract boolean hasTranslationSupport(MTCompleteVertex vertex);

    protected abstract boolean isTranslated(MTCompleteVertex vertex);

    /**
     * Holds the vertex and the typed name from when it was created. Its result is the first symbol
     * of the vertex's type with that name, or null.
     */
    private static class CheckIfDuplicateWorker extends SwingWorker<MTSymbol, Double> {

        private final MTCompleteVertex vertex;
        private final String newName;

        public CheckIfDuplicateWorker(MTCompleteVertex vertex, String newName) {
            this.vertex = vertex;
            this.newName = newName;
        }

        @Override
        protected MTSymbol doInBackground() throws Exception {
            return findFirstSymbolWithName(vertex.getType(), newName);
        }
    }

    /**
     * Searches the current workspace for symbols with this name in the current language, then
     * loads them and returns the first one whose type ID matches. It returns null when no name
     * matches or no match has the type, and the order of the query's iterator decides which symbol
     * is "first".
     */
    public static MTSymbol findFirstSymbolWithName(SymbolType type, String name) {
        MTStore store = ExtensionFramework.getStore();

        // soft hyphens are stripped before searching
        List<Long> symbols = store.getCurrentWorkspace().findSymbolsByName(name.replaceAll("\u00AD", ""), Arrays.asList(store.getCurrentLanguage()), true, false);

        // Returning here avoids building and running a query for an empty ID list.
        if (symbols.isEmpty()) {
            return null;
        }
        MTSymbolQuery query = store.getCurrentWorkspace().createQuery().symbols().select(symbols);
        for (MTSymbol mtSymbol : query.execute().getIterator(MTSymbol.class)) {
            // Type IDs are compared with equals, so two different instances that carry the same ID
            // still match.
            if (mtSymbol.getType().getID().equals(type.getID())) {
                return mtSymbol;
            }
        }

        return null;
    }

}
