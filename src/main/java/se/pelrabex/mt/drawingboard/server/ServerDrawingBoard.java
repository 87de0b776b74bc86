/*
 * Server-backed drawing board that edits models through a data source and the Services store. The
 * constructor builds the toolbar's dashboard and add-draft menus. It also wires the toolbar's
 * title and translated property changes to background saves of the current model. Opening a
 * revision, a model header or a new draft does its loading on the board's worker while the shell
 * shows busy, then replaces the current ModelingPage in the success callback, configures it from
 * Services and reloads it. Saving and exporting both use the data source's export function. The
 * current page is the shared state: title, translated, save and dispose all read it and rely on it
 * being set.
 */
package se.pelrabex.mt.drawingboard.server;

import galvovan.gui.StatusGroupCombo;
import galvovan.gui.objectinfo.StatusAvatarIcon;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.mt.drawingboard.DrawingBoard;
import se.pelrabex.mt.drawingboard.DrawingBoardToolbar;
import se.pelrabex.mt.drawingboard.RevisionsModel;
import se.pelrabex.mt.drawingboard.Services;
import se.pelrabex.mt.drawingboard.uistate.DisposablePanel;
import se.pelrabex.mt.drawingboard.uistate.UIStateDriver;
import se.pelrabex.mt.shell.modeling.impl.ModelingPage;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ServerDrawingBoard extends DrawingBoard implements DisposablePanel {

    /**
     * Supplies the user, the permission groups, the model types, the export function and the
     * close/add/load steps that addDraft chains together.
     */
    private final ServerDrawingBoardDataSource dataSource;
    /**
     * State driver used by the dashboard action and passed into every ModelingPage this board
     * creates.
     */
    private final UIStateDriver uiState;

    public ServerDrawingBoard(UIStateDriver uiState,  Services services, ServerDrawingBoardDataSource dataSource, MTModel model) {
        super("2c8 Lite", services);
        this.dataSource = dataSource;
        this.uiState = uiState;
        // Needs dataSource assigned on the line above, because building the add-draft menu reads
        // its model types.
        installActionsOnBase(model);
        // The toolbar fires these properties when the title or the translated flag is edited, and
        // each change is persisted on the worker by setTitle or setTranslated.
        getToolBar().addPropertyChangeListener("title", evt-> setTitle((String) evt.getNewValue()));
        getToolBar().addPropertyChangeListener("translated", evt-> setTranslated((Boolean) evt.getNewValue()));
        getStatusBar().showIcon(new StatusAvatarIcon());
        getStatusBar().showText("current-user", dataSource.getUser().getFullName());
        // What is shown depends on group membership. Two or more groups get a combo for switching.
        // A single non-default group shows the current group's title as text. A single default
        // group, or no group at all, shows nothing.
        if(dataSource.getCurrentPermissionGroups().size() > 1) {
            getStatusBar().showComponent("current-group", new StatusGroupCombo(dataSource.getStore()));
        } else if(dataSource.getCurrentPermissionGroups().stream().anyMatch(group->!group.isDefaultGroup())) {
            getStatusBar().showText("current-group", dataSource.getCurrentPermissionGroup().getTitle());
        }
    }

    public UIStateDriver getUiState() {
        return uiState;
    }

    @Override
    protected List<Action> getShareActions() {
        // Copies the inherited actions into a new list before appending, so the list returned by
        // the base class is left unchanged.
        List<Action> result = new ArrayList<>(super.getShareActions());
        result.add(new AbstractAction(getLangBundle().getString("ServerDrawingBoard.saveToFile"), new HiDpiIcon(URLS.createURL("icon:o24/arrow_barrier_down.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveAs().done();
            }
        });
        return result;
    }

    private void installActionsOnBase(MTModel model) {
        // LinkedHashMap keeps insertion order, so the dashboard root comes before the add-draft
        // root in the key list passed to installActions.
        Map<DrawingBoard.ActionRoot, DrawingBoardToolbar.ActionListGenerator> tree = new LinkedHashMap<>();
        DrawingBoard.ActionRoot dashboardRoot = new DrawingBoard.ActionRoot("window_dialog.png", 32, getLangBundle().getString("DrawingBoard.dashboard"));
        Action toDashboard = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:o32/window_dialog.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                uiState.transition(UIStateDriver.UIState.Dashboard);
            }
        };
        // The generator ignores its invoker and always returns the one dashboard action.
        tree.put(dashboardRoot, (invoker)->Arrays.asList(toDashboard));

        DrawingBoard.ActionRoot addDraftRoot = new DrawingBoard.ActionRoot("add.png", 32, getLangBundle().getString("ServerDrawingBoard.addDraft"));
        List<Action> draftActions = new ArrayList<>();
        // One action per model type, built once here; each action captures its type and passes the
        // type's ID to addDraft.
        dataSource.getModelTypes().stream().forEach(type ->
            draftActions.add(new AbstractAction(type.getName(), type.getIcon(24)) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    addDraft(type.getID());
                }
            }));
        tree.put(addDraftRoot, (invoker)->draftActions);
        // installActions receives the roots in map order, plus a lookup from each root back to its
        // generator.
        installActions(new ArrayList<>(tree.keySet()), root->tree.get(root));
    }

    @Override
    protected Consumer<File> createExportFunction(MTCompleteModel model, String modelTitle) {
        // Same data source export function that save() runs on the worker.
        return dataSource.getExportFunction(model, modelTitle);
    }

    @Override
    public CompletableFuture<Boolean> disposePanel() {
        // Disposes the current page and reports success at once, since nothing asynchronous is
        // awaited.
        getCurrentPage().dispose();
        return CompletableFuture.completedFuture(true);
    }

    @Override
    protected WorkChain<Boolean> save(File file) {
        // Title and content are read on the calling thread before the worker starts, so the export
        // captures the state at the moment of saving.
        String title = getToolBar().getTitle();
        MTCompleteModel model = getCurrentPage().getContent();
        // Busy is cleared in the completion callback whether or not the export failed.
        getServices().getShell().setBusy(true);
        return getWorker().make(()-> {
            dataSource.getExportFunction(model, title).accept(file);
            return true;
        }).send((result, err)-> {
            getServices().getShell().setBusy(false);
            if(!err.isPresent()) {
                // Only a successful export remembers the file's folder as the next save directory.
                setSaveDir(file.getParentFile());
            }
        });
    }

    @Override
    protected boolean isServer() {
        return true;
    }

    public void openRevision(MTRevisionInfo revision) {
        getServices().getShell().setBusy(true);
        getWorker().make(()-> {
            // A missing model is turned into an exception, so the success callback and openModel
            // do not run for it.
            MTModel m = getServices().getStore().getModelStore().findModel(revision.getID());
            if(m != null) {
                return m;
            } else {
                throw new IllegalStateException("No model found with id:" + revision.getID());
            }
        }).send(model-> {
            getServices().getShell().setBusy(false);
            // openModel sets busy again for its own load.
            openModel(model);
        }).done();
    }

    public void openModel(MTModelHeader header) {
        getServices().getShell().setBusy(true);
        getWorker().make(()-> {
            MTCompleteModel completeModel;
            // A header that is already a complete model is used as is. Otherwise the store is
            // first switched to the first language flagged as default, and the header is then
            // loaded in that language.
            if(header instanceof MTCompleteModel) {
                completeModel = (MTCompleteModel) header;
            } else {
                getServices().getStore().setCurrentLanguage(
                        getServices().getStore().getCurrentLanguages().stream().filter(language->language.isDefaultLanguage()).collect(Collectors.toList()).get(0));
                completeModel = header.load();

            }
            // Revisions are fetched on the worker together with the load, so the page receives a
            // ready RevisionsModel.
            List<MTRevisionInfo> revisions = completeModel.findRevisions();
            return new RevisionsModel(getServices().getStore(), completeModel, revisions);
        }).send(model -> {
            getServices().getShell().setBusy(false);
            // The previous page, if any, is disposed before it is replaced.
            if(getCurrentPage() != null) {
                getCurrentPage().dispose();
            }
            // The editor config is built from the header that was passed in, not from the loaded
            // model.
            setCurrentPage(new ModelingPage(createEditorConfig(header), getServices().getShell(), findModelRenderer(), getServices().getIconFactory(),
                    findDrawableRenderer(), model, getServices().getStore(),  uiState,
                    getServices().getModelExtensions().get(), getLangBundle(), null, null, getServices().getRendererService()));
            // These collaborators are set after construction and before reload, so the reload runs
            // with the routers, factories, look-and-feels, rules, widget factory and action
            // providers in place.
            getCurrentPage().setEdgeRouters(getServices().getEdgeRouters());
            getCurrentPage().setDrawableFactories(getServices().getDrawableFactories());
            getCurrentPage().setModelingLookAndFeels(getServices().getLafs());
            getCurrentPage().setModelingRules(getServices().getRules());
            getCurrentPage().setWidgetFactory(getServices().getWidgetFactory());
            getCurrentPage().setActionProviders(getServices().getActionProviders());
            getToolBar().updateTitle(model.getModel(), getServices().getStore().getCurrentWorkspace());
            getCurrentPage().reload();
        }).done();

    }

    private void addDraft(String typeID) {
        getServices().getShell().setBusy(true);
        // Clears the current page before the asynchronous chain starts.
        setCurrentPage(null);
        // Steps run in order: close the open model, add a draft of the chosen type with the
        // localized new-draft title, load the draft through the returned reference, then open it.
        dataSource.closeCurrentModel()
                .thenFlatten(nothing -> dataSource.addModel(typeID, getLangBundle().getString("LiteDashboard.newDraft")).done()).
                thenFlatten(modelRef -> dataSource.loadModel(modelRef).done()).
                send((model, err)-> {
                    getServices().getShell().setBusy(false);
                    // Busy is cleared before an error is rethrown, so openModel only runs with a
                    // loaded model.
                    if(err.isPresent()) {
                        throw new RuntimeException(err.get());
                    }
                    openModel(model);
                }).done();
    }

    private void setTitle(String title) {
        // The model is taken from the current page on the calling thread. The title change and the
        // save then run on the worker, and their result is not awaited.
        MTCompleteModel model = getCurrentPage().getContent();
        getWorker().make(()-> {
            model.setTitle(title);
            model.save();
            return true;
        }).done();
    }

    private void setTranslated(boolean translated) {
        MTCompleteModel model = getCurrentPage().getContent();
        getWorker().make(()-> {
            // Sets the translated flag only for the store's current language.
            model.setTranslated(getServices().getStore().getCurrentLanguage(), translated);
            model.save();
            return true;
        }).done();
    }

}
