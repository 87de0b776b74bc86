/*
 * Builds the pop-up menu actions that the drawing board offers for a vertex or a complete model:
 * editing rich-text descriptions, editing plain fields, a lazily loaded documents submenu and, in
 * some model states, a subscriber action. Each action loads its data on a SwingWorker background
 * thread, then shows a popup editor at the invoker point from done() on the event thread. Changes
 * go back through a second SwingWorker that sets the shell busy and sends failures to handleError.
 * The abstract inner actions hold the shared load-and-show logic, and anonymous subclasses made
 * per vertex or model supply the data access. Editability is computed once, when the menu is
 * built, and fixed into each action.
 */
package se.pelrabex.mt.drawingboard;

import galvovan.language.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.LazyModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.selectors.SingleSelector;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.drawingboard.server.LiteSubscriberAction;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Answers the provider queries: vertices and complete models get real actions, while headers,
 * model types and edges get empty lists or null. The services and the wrapped selector factory are
 * set once in the constructor and shared by every action this instance creates.
 */
public class DrawingBoardActions implements ModelingActionProvider {

    /**
     * Source of the shell (busy flag, notifications, frame) and of the store, whose current
     * repository and language are looked up again at each use rather than cached here.
     */
    private final Services services;
    /**
     * Wraps the services' content selector once per provider, so every existing-document popup
     * this instance creates gets the same factory.
     */
    private final WrappedCachingSelectorFactory selectorFactory;

    public DrawingBoardActions(Services services) {
        this.services = services;
        this.selectorFactory = new WrappedCachingSelectorFactory(services.getContentSelector());
    }

    /**
     * Builds three actions in a fixed order: description, fields, then the documents submenu.
     * Every action constructor builds an icon URL and may throw MalformedURLException; that is
     * logged, and the actions added before the failure are returned, so the list can be partial or
     * empty.
     */
    @Override
    public List<ModelingAction> getActionsForCompleteVertex(MTCompleteVertex vertex, Component invoker, Point p) {
        List<ModelingAction> result = new ArrayList<>();
        // Computed once for all three actions, so a change of workflow state or permissions is not
        // seen until the menu is built again.
        boolean editable = isVertexEditable(vertex);
        try {
            Action action = createVertexDescriptionAction(vertex, invoker, p, editable);
            // Shows the description shortcut on the menu item; the editor finds the item by it when
            // the key is pressed, as the shortcut path returns null.
            action.putValue(Action.ACCELERATOR_KEY, KeyboardShortcut.DESCRIPTIONS.getKeyStroke());
            result.add(new ModelingAction(action));
            // Fields editor for the vertex's symbol; the symbol UUID is handed through FieldAction
            // to the FieldEditor.
            result.add(new ModelingAction(new FieldAction(invoker, p, editable, vertex.getSymbol().getUUID()) {

                @Override
                void saveContent(Map<MTAttributeType, String> contentMap, MTRemoteChangeHandler errorHandler) {
                    // Busy is set on the calling thread and cleared first thing in done(), before
                    // get(), so a failed save still clears the busy state.
                    services.getShell().setBusy(true);
                    new SwingWorker<Void, Void>() {
                        @Override
                        protected Void doInBackground() throws Exception {
                            MTCompleteSymbol symbol = vertex.getSymbol();
                            for (Map.Entry<MTAttributeType, String> entry : contentMap.entrySet()) {
                                // Each key's UUID is looked up again in the current repository,
                                // and that repository instance is what getAttribute receives, not
                                // the key object from the editor map.
                                MTAttributeType type = services.getStore().getCurrentRepository().findAttributeType(entry.getKey().getUUID());
                                symbol.getAttribute(type).setData(entry.getValue());
                            }
                            // One save after all attributes are written, so every change in the
                            // map is stored together.
                            symbol.save();
                            return null;
                        }

                        @Override
                        protected void done() {
                            try {
                                services.getShell().setBusy(false);
                                get();
                            } catch (InterruptedException | java.util.concurrent.ExecutionException ex) {
                                handleError(ex, errorHandler);
                            }
                        }

                    }.execute();
                }

                @Override
                Comparator<MTAttributeType> getComparator() {
                    // Sorts attribute types by the value each one's getConnectedSymbolTypes map
                    // holds for this symbol's type; for example, values 2 and 5 put o1 first. The
                    // symbol type is read again on every comparison.
                    return (o1, o2) -> {
                        SymbolType symbolType = vertex.getSymbol().getType();
                        return o1.getConnectedSymbolTypes().get(symbolType).compareTo(
                                o2.getConnectedSymbolTypes().get(symbolType));

                    };
                }

                @Override
                Map<MTAttributeType, String> loadFields() {
                    Map<MTAttributeType, String> fields = new HashMap<>();
                    List<MTAttributeType> types = services.getStore().getCurrentRepository().findAttributeTypes(vertex.getSymbol().getType());
                    // Rich-text types are left out here because the description editor handles
                    // them; loadDescriptions uses the opposite filter, so each attribute type
                    // appears in only one of the two editors.
                    types.stream().filter((type)
                            -> !(type.getInputType().equals("rich-text-editor"))
                    ).forEach((type)
                            -> {
                        MTCompleteSymbol symbol = vertex.getSymbol();
                        // An attribute the symbol lacks maps to "", so every listed type has an
                        // entry and the editor can show an empty field for it.
                        fields.put(type, Optional.ofNullable(symbol.getAttribute(type)).
                                map((MTAttribute a) -> a.getData()).orElse(""));
                    });
                    return fields;

                }
            }));
            // Documents submenu whose children are built only when it is opened; see
            // DocumentsGroup.loadChildren.
            result.add(new VertexDocumentsGroup(vertex, invoker, p, editable));

        } catch (MalformedURLException ex) {
            // Logged at SEVERE with no message; the caller still gets the partial list below.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
        return result;
    }

    /**
     * Opens the vertex description editor directly, without a menu, by building a fresh action and
     * firing it with a synthetic event whose source is this provider. The double-click path for
     * TEXT symbols uses this.
     */
    public void editDescription(MTCompleteVertex vertex, Component invoker, Point p) {
        try {
            Action action = createVertexDescriptionAction(vertex, invoker, p, isVertexEditable(vertex));
            action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        } catch (MalformedURLException ex) {
            Logger.getLogger(DrawingBoardActions.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Same as the vertex variant, but for a model's descriptions, with model editability.
     */
    public void editDescription(MTCompleteModel model, Component invoker, Point p) {
        try {
            Action action = createModelDescriptionAction(model, invoker, p, isModelEditable(model));
            action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        } catch (MalformedURLException ex) {
            Logger.getLogger(DrawingBoardActions.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void showDocuments(MTCompleteVertex vertex, Component invoker, Point p) {
        // Combines model editability and the symbol's revision lock only; the symbol's
        // canUserWrite, which isVertexEditable also checks, is not used here.
        boolean editable = isModelEditable(vertex.getModel()) && !vertex.getSymbol().isRevisionLocked();
        try {
            // A document list popup instead of the documents submenu; failures when saving are
            // logged, not passed to a handler.
            DocumentsAction documentsAction = new DocumentsAction(invoker, p, editable) {
                @Override
                List<Document> loadDocuments() {
                    return vertex.getSymbol().findConnectedDocuments();
                }

                @Override
                void saveDocument(Document document, boolean translated) {
                    try {
                        // The vertex overload connects the document to the symbol when it is new.
                        DrawingBoardActions.this.saveDocument(vertex, document, translated);
                    } catch (MTAccessException | MTRemoteChangeException ex) {
                        Logger.getLogger(DrawingBoardActions.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            };
            // Fired at once, so the popup appears as soon as the background load finishes.
            documentsAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        } catch (MalformedURLException ex) {
            Logger.getLogger(DrawingBoardActions.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns null in every case. A double click on a TEXT symbol opens the description editor as
     * a side effect; any other key stroke or click does nothing here.
     */
    @Override
    public ModelingAction getShortcutActionForCompleteVertex(MTCompleteVertex vertex, KeyStroke ks, boolean doubleClick, Component invoker, Point p) {
        if (doubleClick && "TEXT".equals(vertex.getSymbol().getTypeID())) {
            editDescription(vertex, invoker, p);
        }
        return null;
    }

    /**
     * Each call returns a new, empty, mutable list; headers and model types get no actions.
     */
    public List<ModelingAction> getActionsForSymbolHeader(MTSymbolHeader symbol) {
        return new ArrayList<>();
    }

    public List<? extends ModelingAction> getActionsForModelType(ModelType modelType) {
        return new ArrayList<>();
    }

    /**
     * Builds the description, fields and documents actions, then the subscriber action when the
     * workflow state allows it. A MalformedURLException from any icon URL is logged, and the
     * actions built so far are returned.
     */
    @Override
    public List<? extends ModelingAction> getActionsForCompleteModel(MTCompleteModel model, Component invoker, Point p) {
        List<ModelingAction> result = new ArrayList<>();
        boolean editable = isModelEditable(model);
        try {
            Action action = createModelDescriptionAction(model, invoker, p, editable);
            action.putValue(Action.ACCELERATOR_KEY, KeyboardShortcut.DESCRIPTIONS.getKeyStroke());
            result.add(new ModelingAction(action));
            // Fields editor for the model itself, identified by the model's UUID.
            result.add(new ModelingAction(new FieldAction(invoker, p, editable, model.getUUID()) {

                @Override
                void saveContent(Map<MTAttributeType, String> contentMap, MTRemoteChangeHandler errorHandler) {
                    // Busy is cleared in done() before get(), so it is reset even when the save
                    // fails.
                    services.getShell().setBusy(true);
                    new SwingWorker<Void, Void>() {
                        @Override
                        protected Void doInBackground() throws Exception {
                            for (Map.Entry<MTAttributeType, String> entry : contentMap.entrySet()) {
                                // The attribute type is looked up again by UUID in the current
                                // repository before the model's attribute is written.
                                MTAttributeType type = services.getStore().getCurrentRepository()
                                        .findAttributeType(entry.getKey().getUUID());
                                model.getAttribute(type).setData(entry.getValue());
                            }
                            // A single save after all fields are written.
                            model.save();
                            return null;
                        }

                        @Override
                        protected void done() {
                            try {
                                services.getShell().setBusy(false);
                                get();
                            } catch (InterruptedException | java.util.concurrent.ExecutionException ex) {
                                handleError(ex, errorHandler);
                            }
                        }

                    }.execute();
                }

                @Override
                Comparator<MTAttributeType> getComparator() {
                    // Integer.compare stays correct for positions of any sign, where subtraction
                    // could overflow, for example MIN_VALUE against 1.
                    return (o1, o2) -> {
                        // Orders by position on the model.
                        return Integer.compare(o1.getConnectedToModelPosition(), o2.getConnectedToModelPosition());

                    };
                }

                @Override
                Map<MTAttributeType, String> loadFields() {
                    Map<MTAttributeType, String> fields = new HashMap<>();
                    List<MTAttributeType> types = services.getStore().getCurrentRepository().findAttributeTypes(model.getType());
                    // Non-rich-text types only; a missing attribute becomes "", as in the vertex
                    // variant.
                    types.stream().filter(type -> !(type.getInputType().equals("rich-text-editor")))
                    .forEach(type -> fields.put(type, Optional.ofNullable(model.getAttribute(type))
                                    .map(a -> a.getData()).orElse("")));

                    return fields;

                }
            })
            );
            // The last argument enables "use existing document" for every state except DRAFT; for
            // example, an EDITABLE model offers it and a DRAFT model does not.
            result.add(new DocumentsGroup(model, invoker, p, editable, model.getWorkflowState() != WorkflowState.DRAFT) {

                @Override
                List<Document> loadDocuments() {
                    return model.findConnectedDocuments();
                }

                @Override
                void saveDocument(Document document, boolean translated) throws Exception {
                    DrawingBoardActions.this.saveDocument(model, document, translated);
                }

                @Override
                void removeDocument(Document document) throws Exception {
                    // Unlinking and then saving stores the removal; this runs inside
                    // RemoveDocumentAction's background worker.
                    model.disconnectDocument(document);
                    model.save();
                }

                @Override
                void addExistingDocument(Document document) throws Exception {
                    // Linking and then saving stores the new link; called from the
                    // existing-document popup's background worker.
                    model.connectDocument(document);
                    model.save();
                }

            }
            );
            WorkflowState state = model.getWorkflowState();
            // States ARCHIVED, DRAFT and NEW get no subscriber action; EDITABLE or UNDER_REVISION,
            // for example, do.
            if (!Arrays.asList(WorkflowState.ARCHIVED, WorkflowState.DRAFT, WorkflowState.NEW).contains(state)) {
                result.add(new ModelingAction(new LiteSubscriberAction(services.getShell(), model, invoker, p)));
            }

        } catch (MalformedURLException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
        return result;
    }

    @Override
    public ModelingAction getShortcutActionForCompleteModel(MTCompleteModel model, KeyStroke ks, boolean doubleClick, Component invoker, Point p) {
        // Models get no shortcut action for any key stroke or click.
        return null;
    }

    public List<? extends ModelingAction> getActionsForModelHeader(MTModelHeader model) {
        return new ArrayList<>();
    }

    @Override
    public List<ModelingAction> getActionsForCompleteEdge(MTCompleteEdge edge, Component invoker, Point p) {
        return new ArrayList<>();
    }

    @Override
    public ModelingAction getShortcutActionForCompleteEdge(MTCompleteEdge edge, KeyStroke ks, boolean doubleClick, Component invoker, Point p) {
        return null;
    }

    public List<ModelingAction> getActionsForEdgeHeader(MTEdgeHeader edge) {
        return new ArrayList<>();
    }

    /**
     * Looked up from the LanguageManager singleton on each call, so a label follows the language
     * that is current when its action is built.
     */
    private ResourceBundle getLangBundle() {
        return LanguageManager.getInstance().getLanguageBundle();
    }

    /**
     * The state must be DRAFT, EDITABLE or UNDER_REVISION, and the user must have write rights;
     * for example, an ARCHIVED model with write rights gives false. Because of short-circuiting,
     * canUserWrite is not called when the state check fails.
     */
    private boolean isModelEditable(MTModel model) {
        return Arrays.asList(WorkflowState.DRAFT, WorkflowState.EDITABLE, WorkflowState.UNDER_REVISION).contains(model.getWorkflowState())
                && model.canUserWrite();
    }

    private boolean isVertexEditable(MTCompleteVertex vertex) {
        // Evaluated before and apart from the model check, so the symbol's permission is always
        // queried.
        boolean canWrite = vertex.getSymbol().canUserWrite();
        return isModelEditable(vertex.getModel()) && !vertex.getSymbol().isRevisionLocked() && canWrite;
    }

    /**
     * Looks for an MTRemoteChangeException either as the exception itself or as its direct cause,
     * which covers the ExecutionException that SwingWorker.get() wraps around it. When one is
     * found and a handler is present, the handler gets it. Anything else, including
     * InterruptedException or an ExecutionException caused by another exception, is rethrown as a
     * RuntimeException, which in the callers happens on the event thread inside done().
     */
    private void handleError(Exception ex, MTRemoteChangeHandler errorHandler) {
        MTRemoteChangeException remoteError = null;
        if (ex instanceof MTRemoteChangeException) {
            remoteError = (MTRemoteChangeException) ex;
        } else if (ex.getCause() instanceof MTRemoteChangeException) {
            remoteError = (MTRemoteChangeException) ex.getCause();
        }
        if ((errorHandler != null) && (remoteError != null)) {
            errorHandler.remoteChangeException(remoteError);
            return;
        }
        throw new RuntimeException(ex);
    }

    /**
     * Description action bound to one vertex; loading, content and translation state all come from
     * the vertex's symbol.
     */
    private DescriptionAction createVertexDescriptionAction(MTCompleteVertex vertex, Component invoker, Point p, boolean editable) throws MalformedURLException {
        return new DescriptionAction(invoker, p, editable) {

            // Captured when the action is created, so saves and the one-argument isTranslated use
            // this language even if the store's language changes while the editor is open.
            private final MTLanguage currentLanguage = services.getStore().getCurrentLanguage();

            @Override
            boolean isTextObject() {
                // Tells the editor whether the vertex is a TEXT object, decided by the vertex type
                // ID.
                return vertex.getType().getID().equals("TEXT");
            }

            @Override
            void saveContent(Map<String, DescriptionModel> contentMap, MTRemoteChangeHandler errorHandler) {
                services.getShell().setBusy(true);
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        MTCompleteSymbol symbol = vertex.getSymbol();
                        for (Map.Entry<String, DescriptionModel> entry : contentMap.entrySet()) {
                            // The map keys are strings passed to findAttributeType(String); the
                            // fields editor, by contrast, looks types up by UUID.
                            MTAttributeType type = services.getStore().getCurrentRepository().findAttributeType(entry.getKey());
                            symbol.getAttribute(type).setData(entry.getValue().getText());
                            // The translated flag is written only for a non-default language; text
                            // saved in the default language leaves the flags unchanged.
                            if (!currentLanguage.isDefaultLanguage()) {
                                symbol.getAttribute(type).setTranslated(currentLanguage, entry.getValue().isTranslated());
                            }
                        }
                        // One save after all descriptions and flags are written.
                        symbol.save();
                        return null;
                    }

                    @Override
                    protected void done() {
                        try {
                            services.getShell().setBusy(false);
                            get();
                        } catch (InterruptedException | java.util.concurrent.ExecutionException ex) {
                            handleError(ex, errorHandler);
                        }
                    }

                }.execute();
            }

            @Override
            List<MTAttributeType> loadDescriptions() {
                List<MTAttributeType> richTexts = new ArrayList<>();
                List<MTAttributeType> types = services.getStore().getCurrentRepository().findAttributeTypes(vertex.getSymbol().getType());
                // Keeps only rich-text types, the opposite of the fields editor's filter.
                types.stream().filter((type)
                        -> type.getInputType().equals("rich-text-editor")
                ).forEach((type)
                        -> {
                    richTexts.add(type);
                });
                return richTexts;
            }

            @Override
            String getContent(MTAttributeType type) {
                // An absent attribute yields "", so the editor always receives a string.
                MTAttribute at = vertex.getSymbol().getAttribute(type);
                if (at != null) {
                    return at.getData();

                }
                return "";
            }

            @Override
            MTAttribute getAttribute(MTAttributeType attributeType) {
                return vertex.getSymbol().getAttribute(attributeType);
            }

            @Override
            boolean isTranslated(MTAttributeType type, MTLanguage language) {
                // Takes any language; the editor can ask about languages other than the current
                // one.
                return vertex.getSymbol().getAttribute(type).isTranslated(language);
            }

            @Override
            boolean isTranslated(MTAttributeType type) {
                // Uses the language captured when the action was made.
                return vertex.getSymbol().getAttribute(type).isTranslated(currentLanguage);
            }

        };
    }

    /**
     * Description action bound to a model; a model is never a text object, so isTextObject always
     * returns false.
     */
    private DescriptionAction createModelDescriptionAction(MTCompleteModel model, Component invoker, Point p, boolean editable) throws MalformedURLException {
        return new DescriptionAction(invoker, p, editable) {
            @Override
            boolean isTextObject() {
                return false;
            }

            private final MTLanguage currentLanguage = services.getStore().getCurrentLanguage();

            @Override
            void saveContent(Map<String, DescriptionModel> contentMap, MTRemoteChangeHandler errorHandler) {
                services.getShell().setBusy(true);
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        for (Map.Entry<String, DescriptionModel> entry : contentMap.entrySet()) {
                            MTAttributeType type = services.getStore().getCurrentRepository().findAttributeType(entry.getKey());
                            // Same write order as the vertex variant: text first, then the flag
                            // for a non-default language, and one save at the end.
                            model.getAttribute(type).setData(entry.getValue().getText());
                            if (!currentLanguage.isDefaultLanguage()) {
                                model.getAttribute(type).setTranslated(currentLanguage, entry.getValue().isTranslated());
                            }
                        }
                        model.save();
                        return null;
                    }

                    @Override
                    protected void done() {
                        try {
                            services.getShell().setBusy(false);
                            get();
                        } catch (InterruptedException | java.util.concurrent.ExecutionException ex) {
                            handleError(ex, errorHandler);
                        }
                    }

                }.execute();
            }

            @Override
            List<MTAttributeType> loadDescriptions() {
                List<MTAttributeType> richTexts = new ArrayList<>();
                List<MTAttributeType> types = services.getStore().getCurrentRepository().findAttributeTypes(model.getType());
                // Only the model type's rich-text attribute types are offered here.
                types.stream().filter((type)
                        -> type.getInputType().equals("rich-text-editor")
                ).forEach(type -> richTexts.add(type));
                return richTexts;
            }

            @Override
            String getContent(MTAttributeType type) {
                MTAttribute at = model.getAttribute(type);
                if (at != null) {
                    return at.getData();
                }
                return "";
            }

            @Override
            boolean isTranslated(MTAttributeType type, MTLanguage language) {
                return model.getAttribute(type).isTranslated(language);
            }

            @Override
            boolean isTranslated(MTAttributeType type) {
                // Unlike the vertex variant, this reads the store's current language at each call
                // instead of the captured field.
                return model.getAttribute(type).isTranslated(services.getStore().getCurrentLanguage());
            }

            @Override
            MTAttribute getAttribute(MTAttributeType attributeType) {
                return model.getAttribute(attributeType);
            }

        };
    }

    /**
     * Shared logic for the fields editor: subclasses supply how fields load, sort and save. The
     * icon URL uses the "icon:" scheme; java.net.URL throws MalformedURLException when no handler
     * for that protocol is registered, which is why every constructor here declares it.
     */
    private abstract class FieldAction extends AbstractAction {

        private final Component invoker;
        private final Point p;
        private final boolean editable;
        /**
         * Handed to the FieldEditor to identify the object whose fields are shown.
         */
        private final String dataObjectUUID;

        abstract void saveContent(Map<MTAttributeType, String> contentMap, MTRemoteChangeHandler errorHandler);

        abstract Comparator<MTAttributeType> getComparator();

        abstract Map<MTAttributeType, String> loadFields();

        public FieldAction(Component invoker, Point p, boolean editable, String dataObjectUUID) throws MalformedURLException {
            super(getLangBundle().getString("DrawingBoard.fields"), new HiDpiIcon(new URL("icon:o24/document_text.png")));
            this.invoker = invoker;
            this.p = p;
            this.editable = editable;
            this.dataObjectUUID = dataObjectUUID;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            services.getShell().setBusy(true);
            new SwingWorker<Map<MTAttributeType, String>, Void>() {
                @Override
                protected Map<MTAttributeType, String> doInBackground() throws Exception {
                    return loadFields();
                }

                @Override
                protected void done() {
                    try {
                        services.getShell().setBusy(false);
                        // The handler is read from this action's own property map when the editor
                        // opens; it may be null, and handleError then rethrows.
                        MTRemoteChangeHandler errorHandler
                                = (MTRemoteChangeHandler) FieldAction.this.getValue("error-handler");
                        Map<MTAttributeType, String> fields = get();
                        FieldEditor editor = new FieldEditor(services, fields, editable, dataObjectUUID) {
                            @Override
                            void save(Map<MTAttributeType, String> content) {
                                // A read-only editor never saves, even if the user changed values.
                                if (editable) {
                                    FieldAction.this.saveContent(content, errorHandler);
                                }
                            }

                            @Override
                            Comparator<MTAttributeType> getComparator() {
                                return FieldAction.this.getComparator();
                            }
                        };
                        // The editor loads asynchronously; SwingUtilities::invokeLater as the
                        // executor makes sure show runs on the event thread.
                        editor.load().thenAcceptAsync((Void nil)
                                -> editor.show(invoker, p.x, p.y), SwingUtilities::invokeLater);

                    } catch (InterruptedException | java.util.concurrent.ExecutionException ex) {
                        // Load failures are rethrown on the event thread rather than sent to the
                        // handler.
                        throw new RuntimeException(ex);
                    }
                }

            }.execute();

        }

    }

    /**
     * Lists an object's documents in a popup and opens the one picked. It uses the same label key
     * and icon as the description action.
     */
    private abstract class DocumentsAction extends AbstractAction {

        private final Component invoker;
        private final Point p;
        private final boolean editable;

        abstract List<Document> loadDocuments();

        abstract void saveDocument(Document document, boolean translated);

        public DocumentsAction(Component invoker, Point p, boolean editable) throws MalformedURLException {
            super(getLangBundle().getString("DrawingBoard.descriptions"), new HiDpiIcon(new URL("icon:o24/text.png")));
            this.invoker = invoker;
            this.p = p;
            this.editable = editable;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            services.getShell().setBusy(true);
            // Read once, when the action fires, and captured by the popup for later saves.
            MTRemoteChangeHandler errorHandler = (MTRemoteChangeHandler) getValue("error-handler");
            new SwingWorker<List<Document>, Void>() {
                @Override
                protected List<Document> doInBackground() throws Exception {
                    return loadDocuments();
                }

                @Override
                protected void done() {
                    try {
                        services.getShell().setBusy(false);
                        List<Document> documents = get();
                        DocumentPopup editor = new DocumentPopup(documents) {
                            @Override
                            public void openDocument(Document document) {
                                try {
                                    // A document that cannot be converted to an MTDocument is
                                    // ignored when picked.
                                    Optional<MTDocument> mtDoc = DocumentUtils.asMTDocument(document);
                                    if (mtDoc.isPresent()) {
                                        Action action;
                                        // MANAGED content opens in the read-only internal viewer;
                                        // any other source opens the DocumentEditor, which can
                                        // save.
                                        if (mtDoc.get().getContentSource().equals("MANAGED")) {
                                            action = new ViewInternalDocumentAction(mtDoc.get(), invoker, p);
                                        } else {
                                            action = new OpenDocumentAction(mtDoc.get(), errorHandler, invoker, p) {
                                                @Override
                                                void save(MTDocument document, boolean translated) throws Exception {
                                                    // The false isNew flag means the translation flag is
                                                    // set and no link is created.
                                                    DrawingBoardActions.this.saveDocument(document, translated, false);
                                                }
                                            };
                                        }
                                        // The source of this event is the popup, not the provider.
                                        action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                                    }
                                } catch (MalformedURLException ex) {
                                    throw new RuntimeException(ex);
                                }
                            }
                        };
                        // Asks the popup to point its arrow to the top; the popup is then shown at
                        // the invoker point.
                        editor.setPreferredArrowDirection(ShapeTools.Direction.TOP);
                        editor.show(invoker, p.x, p.y);
                    } catch (InterruptedException | java.util.concurrent.ExecutionException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();
        }
    }

    /**
     * Shared logic for the rich-text description editor: subclasses supply the attribute list,
     * content, translation state and save. The editor's getContent and isTranslated call back into
     * these abstract methods.
     */
    private abstract class DescriptionAction extends AbstractAction {

        private final Component invoker;
        private final Point p;
        private final boolean editable;

        abstract void saveContent(Map<String, DescriptionModel> contentMap, MTRemoteChangeHandler errorHandler);

        abstract String getContent(MTAttributeType type);

        abstract List<MTAttributeType> loadDescriptions();

        abstract boolean isTranslated(MTAttributeType type, MTLanguage language);

        abstract boolean isTranslated(MTAttributeType type);

        abstract MTAttribute getAttribute(MTAttributeType attributeType);

        abstract boolean isTextObject();

        public DescriptionAction(Component invoker, Point p, boolean editable) throws MalformedURLException {
            super(getLangBundle().getString("DrawingBoard.descriptions"), new HiDpiIcon(new URL("icon:o24/text.png")));
            this.invoker = invoker;
            this.p = p;
            this.editable = editable;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            services.getShell().setBusy(true);
            // Read when the action fires; editDescription fires the action directly, so there it
            // is whatever the action's property map holds then, possibly null.
            MTRemoteChangeHandler errorHandler = (MTRemoteChangeHandler) getValue("error-handler");
            new SwingWorker<List<MTAttributeType>, Void>() {
                @Override
                protected List<MTAttributeType> doInBackground() throws Exception {
                    return loadDescriptions();
                }

                @Override
                protected void done() {
                    try {
                        services.getShell().setBusy(false);
                        List<MTAttributeType> descriptions = get();
                        DescriptionEditor editor
                                = new DescriptionEditor(services, editable, descriptions, isTextObject()) {
                                    @Override
                                    void save(Map<String, DescriptionModel> contentMap) {
                                        // Saves only when editable; a read-only editor drops the
                                        // content map.
                                        if (editable) {
                                            DescriptionAction.this.saveContent(contentMap, errorHandler);
                                        }
                                    }

                                    @Override
                                    String getContent(MTAttributeType type) {
                                        return DescriptionAction.this.getContent(type);
                                    }

                                    @Override
                                    boolean isTranslated(MTAttributeType type, MTLanguage language) {
                                        return DescriptionAction.this.isTranslated(type, language);
                                    }

                                    @Override
                                    boolean isTranslated(MTAttributeType type) {
                                        return DescriptionAction.this.isTranslated(type);
                                    }

                                };
                        editor.show(invoker, p.x, p.y);
                    } catch (InterruptedException | java.util.concurrent.ExecutionException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();

        }

    }

    /**
     * Submenu of documents linked to a data object. The children are built in loadChildren: when
     * editable, a group with "new" and, if useExisting, "use existing"; then, if any documents
     * exist, one subgroup per document with an open or edit entry followed by either remove or a
     * disabled locked notice.
     */
    private abstract class DocumentsGroup extends LazyModelingActionGroup {

        private final Component invoker;
        private final Point p;
        private final boolean editable;
        private final boolean useExisting;
        protected final MTDataObject dataObject;

        public DocumentsGroup(MTDataObject dataObject, Component invoker, Point p, boolean editable, boolean useExisting)
                throws MalformedURLException {
            super(getLangBundle().getString("DrawingBoard.documents"),
                    new HiDpiIcon(new URL("icon:o24/document_empty.png")), true);
            this.invoker = invoker;
            this.p = p;
            this.editable = editable;
            this.useExisting = useExisting;
            this.dataObject = dataObject;
        }

        protected List<ModelingAction> loadChildren() throws Exception {
            List<ModelingAction> result = new ArrayList<>();
            // Taken from the group's Swing action when the children load, and shared by every
            // child action created here.
            MTRemoteChangeHandler errorHandler = (MTRemoteChangeHandler) getSwingAction().getValue("error-handler");
            if (editable) {
                ModelingActionGroup newGroup = new ModelingActionGroup(true);
                newGroup.addModelingAction(new ModelingAction(new NewDocumentAction(errorHandler, invoker, p) {
                    @Override
                    void save(MTDocument doc, boolean translated) throws Exception {
                        // Converts the new MTDocument back to a Document so the subclass can save
                        // it and, when it is new, link it to its object.
                        DocumentsGroup.this.saveDocument(DocumentUtils.asDocument(doc), translated);
                    }
                }));
                if (useExisting) {
                    // Chooses the notification title shown after linking: the model text for an
                    // MTModelHeader, the object text otherwise.
                    boolean isModel = dataObject instanceof MTModelHeader;
                    newGroup.addModelingAction(new ModelingAction(
                            new ExistingDocumentPopupAction(isModel, selectorFactory, errorHandler, invoker, p) {
                                @Override
                                void addDocument(Document document) throws Exception {
                                    DocumentsGroup.this.addExistingDocument(document);
                                }
                            })
                    );
                }
                result.add(newGroup);
            }
            // Loaded on each call to loadChildren; an empty list adds no documents subgroup, so a
            // read-only object with no documents gets an empty submenu.
            List<Document> documents = loadDocuments();
            if (!documents.isEmpty()) {
                ModelingActionGroup docsGroup = new ModelingActionGroup(true);
                for (Document document : documents) {
                    ModelingActionGroup docGroup = new ModelingActionGroup(document.getTitle(),
                            new HiDpiIcon(document.getIcon()), true);
                    // A document that is not an MTDocument gets a subgroup holding only the remove
                    // or locked entry.
                    Optional<MTDocument> mtDoc = DocumentUtils.asMTDocument(document);
                    if (mtDoc.isPresent()) {
                        if (mtDoc.get().getContentSource().equals("MANAGED")) {
                            docGroup.addModelingAction(new ModelingAction(
                                    new ViewInternalDocumentAction(mtDoc.get(), invoker, p)));
                        } else {
                            docGroup.addModelingAction(new ModelingAction(
                                    new OpenDocumentAction(mtDoc.get(), errorHandler, invoker, p) {
                                        @Override
                                        void save(MTDocument document, boolean translated) throws Exception {
                                            // Passes the captured mtDoc, the same instance this
                                            // OpenDocumentAction was built with, as an existing
                                            // document.
                                            DrawingBoardActions.this.saveDocument(mtDoc.get(), translated, false);
                                        }
                                    })
                            );
                        }
                    }
                    if (editable) {
                        docGroup.addModelingAction(
                                new ModelingAction(new RemoveDocumentAction(document, errorHandler) {

                                    @Override
                                    void remove(Document document) throws Exception {
                                        removeDocument(document);
                                    }

                                })
                        );
                    } else {
                        // A read-only object shows a disabled notice in place of the remove entry.
                        docGroup.addModelingAction(new ModelingAction(new SymbolNotEditableAction()));
                    }
                    docsGroup.addModelingAction(docGroup);
                }
                result.add(docsGroup);
            }
            return result;
        }

        abstract List<Document> loadDocuments();

        abstract void addExistingDocument(Document document) throws Exception;

        abstract void saveDocument(Document document, boolean translated) throws Exception;

        abstract void removeDocument(Document document) throws Exception;

    }

    /**
     * Creates a new document and opens it in an editable DocumentEditor. Subclasses decide how it
     * is stored and linked.
     */
    private abstract class NewDocumentAction extends AbstractAction {

        private final Component invoker;
        private final Point p;
        private final MTRemoteChangeHandler errorHandler;

        public NewDocumentAction(MTRemoteChangeHandler errorHandler, Component invoker, Point p)
                throws MalformedURLException {
            super(getLangBundle().getString("DrawingBoard.newlink"),
                    new HiDpiIcon(new URL("icon:o24/document_empty_new.png")));
            this.invoker = invoker;
            this.p = p;
            this.errorHandler = errorHandler;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            new SwingWorker<List<MTVariable>, Void>() {
                @Override
                protected List<MTVariable> doInBackground() throws Exception {
                    // Variables named "mtDocumentRoot" are fetched in the background and passed to
                    // the editor; the shell is not marked busy during this load.
                    return services.getStore().getCurrentRepository().findVariables("mtDocumentRoot");
                }

                @Override
                protected void done() {
                    try {
                        MTDocument document
                                = services.getStore().getCurrentRepository().createDocument(UUID.randomUUID().toString());
                        DocumentEditor editor = new DocumentEditor(services.getShell().getShellFrame(),
                                document, true, get(), services.getStore().getCurrentLanguage()) {
                            @Override
                            void saveChanges() {
                                services.getShell().setBusy(true);
                                new SwingWorker<Void, Void>() {
                                    @Override
                                    protected Void doInBackground() throws Exception {
                                        // The translated flag is read from the editor when saving,
                                        // not when the editor opened.
                                        NewDocumentAction.this.save(document, isTranslated());
                                        return null;
                                    }

                                    @Override
                                    protected void done() {
                                        try {
                                            services.getShell().setBusy(false);
                                            get();
                                        } catch (InterruptedException | java.util.concurrent.ExecutionException ex) {
                                            // Save failures go to the handler captured at
                                            // construction.
                                            handleError(ex, errorHandler);
                                        }
                                    }

                                }.execute();
                            }
                        };
                        editor.show(invoker, p.x, p.y);
                    } catch (InterruptedException | java.util.concurrent.ExecutionException ex) {
                        throw new RuntimeException(ex);
                    }
                }

            }.execute();

        }

        abstract void save(MTDocument document, boolean translated) throws Exception;
    }

    /**
     * Shows a selector popup for linking an existing document and adds the confirmed selection in
     * the background; a notification follows on success.
     */
    private abstract class ExistingDocumentPopupAction extends AbstractAction {

        private final Component invoker;
        private final Point p;
        private final MTRemoteChangeHandler errorHandler;
        private final ContentSelectorFactory selectorFactory;
        private final boolean isModel;

        public ExistingDocumentPopupAction(boolean isModel, ContentSelectorFactory selectorFactory,
                MTRemoteChangeHandler errorHandler, Component invoker, Point p) throws MalformedURLException {
            super(getLangBundle().getString("DrawingBoardActions.useExistingDocumentLink"),
                    new HiDpiIcon(new URL("icon:o24/document_empty.png")));
            this.selectorFactory = selectorFactory;
            this.invoker = invoker;
            this.p = p;
            this.errorHandler = errorHandler;
            this.isModel = isModel;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SingleSelector<Document> selector
                    = selectorFactory.createSingleDocumentSourceSelector(false);
            UIPopup popup = new UIPopup(services.getShell().getShellFrame(), true, false) {
                protected void onCancel() {
                }

                @Override
                protected void onConfirm() {
                    services.getShell().setBusy(true);
                    // isInputValid requires at least one selected document; only the first is
                    // used.
                    Document selected = selector.getSelectedContent().get(0);
                    new SwingWorker<Void, Void>() {
                        @Override
                        protected Void doInBackground() throws Exception {
                            addDocument(selected);
                            return null;
                        }

                        @Override
                        protected void done() {
                            try {
                                services.getShell().setBusy(false);
                                get();
                                // On success the title is picked by isModel; the message is empty.
                                String title = isModel
                                ? LanguageManager.getInstance().getLanguageBundle().getString("DrawingBoardActions.documentsOnModel")
                                : LanguageManager.getInstance().getLanguageBundle().getString("DrawingBoardActions.documentsOnObject");
                                services.getShell().addNotification(
                                        ShellNotification.newShellNotification(ShellNotification.Category.INFO, title, "", false, 16000L)
                                );
                            } catch (InterruptedException | java.util.concurrent.ExecutionException ex) {
                                handleError(ex, errorHandler);
                            }
                        }

                    }.execute();

                }

                protected void onHide() {
                }

                protected boolean isInputValid() {
                    List<Document> selectedContent = selector.getSelectedContent();
                    return selectedContent != null && !selectedContent.isEmpty();
                }

            };
            popup.setLayout(new BorderLayout());
            popup.add(selector.getSelectorUI(), BorderLayout.CENTER);
            // Each LOADING event installs and shows a new TickerPane glass pane; any other state
            // hides whatever glass pane the popup currently has.
            Consumer<SingleSelector.LoadState> listener = loadState -> {
                if (loadState == SingleSelector.LoadState.LOADING) {
                    JPanel glass = new TickerPane();
                    popup.setGlassPane(glass);
                    glass.setVisible(true);
                } else {
                    Component glass = popup.getGlassPane();
                    if (glass != null) {
                        glass.setVisible(false);
                    }
                }
            };
            selector.addLoadListener(listener);
            popup.show(invoker, p.x, p.y);
        }

        abstract void addDocument(Document document) throws Exception;
    }

    /**
     * Read-only viewer for MANAGED documents: loads the content in the background and shows it. It
     * has no save path and does not set the busy flag, and load failures are rethrown on the event
     * thread.
     */
    private class ViewInternalDocumentAction extends AbstractAction {

        private final MTDocument document;
        private final Component invoker;
        private final Point p;

        public ViewInternalDocumentAction(MTDocument document, Component invoker, Point p)
                throws MalformedURLException {
            super(getLangBundle().getString("DrawingBoard.open..."),
                    new HiDpiIcon(new URL("icon:o24/document_empty_view.png")));
            this.document = document;
            this.invoker = invoker;
            this.p = p;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            new SwingWorker<String, Void>() {
                @Override
                protected String doInBackground() throws Exception {
                    return document.getContent();
                }

                @Override
                protected void done() {
                    try {
                        InternalDocumentEditor editor = new InternalDocumentEditor(services, get());
                        editor.show(invoker, p.x, p.y);
                    } catch (InterruptedException | java.util.concurrent.ExecutionException ex) {
                        throw new RuntimeException(ex);
                    }
                }

            }.execute();

        }

    }

    /**
     * Opens a document in the DocumentEditor and lets subclasses decide how a save is stored. Load
     * failures are rethrown; save failures go to the captured handler.
     */
    private abstract class OpenDocumentAction extends AbstractAction {

        private final MTDocument document;
        private final boolean editable;
        private final Component invoker;
        private final Point p;
        private final MTRemoteChangeHandler errorHandler;

        public OpenDocumentAction(MTDocument document, MTRemoteChangeHandler errorHandler,
                Component invoker, Point p) throws MalformedURLException {
            super(getLangBundle().getString("DrawingBoard.edit"),
                    new HiDpiIcon(new URL("icon:o24/document_empty_edit.png")));
            this.document = document;
            // Write permission is read once, at construction, and controls both the editor mode
            // and whether saveChanges does anything.
            this.editable = document.canUserWrite();
            this.invoker = invoker;
            this.p = p;
            this.errorHandler = errorHandler;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            new SwingWorker<List<MTVariable>, Void>() {
                @Override
                protected List<MTVariable> doInBackground() throws Exception {
                    // Fetched again on every open, as in NewDocumentAction.
                    return services.getStore().getCurrentRepository().findVariables("mtDocumentRoot");
                }

                @Override
                protected void done() {
                    try {
                        DocumentEditor editor = new DocumentEditor(services.getShell().getShellFrame(),
                                document, editable, get(), services.getStore().getCurrentLanguage()) {
                            @Override
                            void saveChanges() {
                                // A read-only editor's saveChanges does nothing and does not touch
                                // the busy flag.
                                if (editable) {
                                    services.getShell().setBusy(true);
                                    new SwingWorker<Void, Void>() {
                                        @Override
                                        protected Void doInBackground() throws Exception {
                                            OpenDocumentAction.this.save(document, isTranslated());
                                            return null;
                                        }

                                        @Override
                                        protected void done() {
                                            try {
                                                services.getShell().setBusy(false);
                                                get();
                                            } catch (InterruptedException | java.util.concurrent.ExecutionException ex) {
                                                handleError(ex, errorHandler);
                                            }
                                        }

                                    }.execute();
                                }
                            }
                        };
                        editor.show(invoker, p.x, p.y);
                    } catch (InterruptedException | java.util.concurrent.ExecutionException ex) {
                        throw new RuntimeException(ex);
                    }
                }

            }.execute();
        }

        abstract void save(MTDocument document, boolean translated) throws Exception;
    }

    /**
     * Reads its text from the LangBundle resource bundle directly, not through LanguageManager.
     */
    private static class SymbolNotEditableAction extends AbstractAction {

        /**
         * The label comes straight from the "LangBundle" bundle instead of getLangBundle().
         */
        public SymbolNotEditableAction() {
            super(ResourceBundle.getBundle("LangBundle").
                    getString("drawingboardactions.documents.symbol.is.locked"));
            // Disabled, so the item only shows the locked notice; the empty actionPerformed is
            // never reached from the menu.
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
        }
    }

    /**
     * Removes one document link in the background, with subclasses supplying how it is removed.
     * Busy is cleared before get(), and failures go to handleError.
     */
    private abstract class RemoveDocumentAction extends AbstractAction {

        private final Document document;
        private final MTRemoteChangeHandler errorHandler;

        public RemoveDocumentAction(Document document, MTRemoteChangeHandler errorHandler) throws MalformedURLException {
            super(getLangBundle().getString("DrawingBoard.remove"),
                    new HiDpiIcon(new URL("icon:o24/document_empty_delete.png")));
            this.document = document;
            this.errorHandler = errorHandler;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            services.getShell().setBusy(true);
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    remove(document);
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        services.getShell().setBusy(false);
                        get();
                    } catch (InterruptedException | java.util.concurrent.ExecutionException ex) {
                        handleError(ex, errorHandler);
                    }
                }

            }.execute();

        }

        abstract void remove(Document document) throws Exception;
    }

    /**
     * Documents submenu for a vertex: every link change is made on and saved through the vertex's
     * symbol, and linking an existing document is offered unless the vertex's model is DRAFT.
     */
    private class VertexDocumentsGroup extends DocumentsGroup {

        private final MTCompleteVertex vertex;

        public VertexDocumentsGroup(MTCompleteVertex vertex, Component invoker, Point p, boolean editable)
                throws MalformedURLException {
            super(vertex.getSymbol(), invoker, p, editable,
                    vertex.getModel().getWorkflowState() != WorkflowState.DRAFT);
            this.vertex = vertex;
        }

        @Override
        List<Document> loadDocuments() {
            return vertex.getSymbol().findConnectedDocuments();
        }

        @Override
        void saveDocument(Document document, boolean translated) throws Exception {
            // The vertex overload links the document to the symbol and saves it when it is new.
            DrawingBoardActions.this.saveDocument(vertex, document, translated);
        }

        @Override
        void removeDocument(Document document) throws Exception {
            vertex.getSymbol().disconnectDocument(document);
            // Unlink and save run together in the remove action's background worker.
            vertex.getSymbol().save();
        }

        @Override
        void addExistingDocument(Document document) throws Exception {
            vertex.getSymbol().connectDocument(document);
            vertex.getSymbol().save();
        }
    }

    /**
     * A document that is not an MTDocument is ignored. One with getID() 0 counts as new: it is
     * saved first without a translation flag, then linked, a notification is shown, and the model
     * is saved. For example, a document with ID 42 just gets its flag set and is saved, with no
     * link change.
     */
    private void saveDocument(MTCompleteModel model, Document document, boolean translated)
            throws MTAccessException, MTRemoteChangeException {
        Optional<MTDocument> mtDoc = DocumentUtils.asMTDocument(document);
        if (mtDoc.isPresent()) {
            boolean isNew = mtDoc.get().getID() == 0;
            saveDocument(mtDoc.get(), translated, isNew);
            if (isNew) {
                // Linking follows the document save so the model links to a stored document; the
                // model save below stores the new link.
                model.connectDocument(document);
                String title
                        = LanguageManager.getInstance().getLanguageBundle().getString("DrawingBoardActions.documentsOnModel");
                services.getShell().addNotification(
                        ShellNotification.newShellNotification(ShellNotification.Category.INFO, title, "", false, 16000L)
                );
                model.save();
            }
        }
    }

    /**
     * Vertex version of the model overload: the same ID-0 test and order, but the link and the
     * save go through the symbol, with the object notification title.
     */
    private void saveDocument(MTCompleteVertex vertex, Document document, boolean translated)
            throws MTAccessException, MTRemoteChangeException {
        Optional<MTDocument> mtDoc = DocumentUtils.asMTDocument(document);
        if (mtDoc.isPresent()) {
            boolean isNew = mtDoc.get().getID() == 0;
            saveDocument(mtDoc.get(), translated, isNew);
            if (isNew) {
                vertex.getSymbol().connectDocument(document);
                String title
                        = LanguageManager.getInstance().getLanguageBundle().getString("DrawingBoardActions.documentsOnObject");
                services.getShell().addNotification(
                        ShellNotification.newShellNotification(ShellNotification.Category.INFO, title, "", false, 16000L)
                );
                vertex.getSymbol().save();
            }
        }
    }

    private void saveDocument(MTDocument document, boolean translated, boolean isNew) {
        /*
         * Only an existing document gets its translation flag set for the
         * current language.
         */
        if (!isNew) {
            document.setTranslated(services.getStore().getCurrentLanguage(), translated);
        }
        // Saved in both cases; only the translation flag depends on isNew.
        document.save();
    }

}
