/*
 * Builds one modeling editor page for a single model and wires its parts together: the constructor
 * creates the modeling model, selection model, view, breakdowns model, image renderer and
 * controller, in an order where each step uses objects made by the steps before it. Model events
 * reach the page through listeners registered on the model: a close request goes to the
 * drawing-board shell, a failure switches the UI state to the dashboard, and MODEL_CHANGED is
 * re-fired to the page's own ChangeListeners. Most public setters just pass their argument to the
 * controller, the view or the model. dispose tears these parts down and detaches the model from
 * the store.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.attribute.AttributeAggregator;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.modeling.ModelListener;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.drawingboard.DrawingBoardShell;
import se.pelrabex.mt.drawingboard.RevisionsModel;
import se.pelrabex.mt.drawingboard.uistate.UIStateDriver;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.gui.Margin;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelAdapter;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;
import se.pelrabex.mt.shell.modeling.impl.dnd.ModelingClipboardHandler;
import se.pelrabex.mt.shell.modeling.selection.SelectionListener;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.shell.renderutil.ImageRendererUtil;
import se.pelrabex.usagemonitor.UsageMonitor;

/**
 * A page holding the modeling editor.
 */
public class ModelingPage implements Page<MTModelHeader> {

    /** Interface for configuring what should be visible in the editor */
    public interface EditorConfig {
        boolean isAttributeViewEnabled();
        boolean isGridEnabled();
        boolean isMarginsEnabled();
        boolean isSettingsEnabled();
        boolean isPropertiesEnabled();
        boolean isBreakdownsEnabled();
        boolean isParticipatesInEnabled();
        boolean isCustomRelationsEnabled();
        boolean isOwnerEnabled();
        boolean isLayersEnabled();
        boolean isFillEnabled();
        boolean isConstrainProportionsEnabled();
        boolean isShowLabelEnabled();
        boolean isColorEnabled();
        boolean isBorderEnabled();
        boolean isFreezeEnabled();
        boolean isHolderEnabled();
        boolean isCopyAsImageEnabled();
        boolean isAddControlPointsEnabled();
        boolean isClearControlPointsEnabled();
        boolean isShowArrowsEnabled();
    }

    /**
     * Default configuration - everything enabled.
     */
    public static class DefaultConfig implements EditorConfig {
        @Override
        public boolean isAttributeViewEnabled() { return true; }

        @Override
        public boolean isGridEnabled() { return true; }

        @Override
        public boolean isMarginsEnabled() { return true; }

        @Override
        public boolean isSettingsEnabled() { return true; }

        @Override
        public boolean isPropertiesEnabled() { return true; }

        @Override
        public boolean isBreakdownsEnabled() { return true; }

        @Override
        public boolean isParticipatesInEnabled() { return true; }

        @Override
        public boolean isCustomRelationsEnabled() { return true; }

        @Override
        public boolean isOwnerEnabled() { return true; }

        @Override
        public boolean isLayersEnabled() { return true; }

        @Override
        public boolean isFillEnabled() { return true; }

        @Override
        public boolean isConstrainProportionsEnabled() { return true; }

        @Override
        public boolean isShowLabelEnabled() { return true; }

        @Override
        public boolean isColorEnabled() { return true; }

        @Override
        public boolean isBorderEnabled() { return true; }

        @Override
        public boolean isFreezeEnabled() { return true; }

        @Override
        public boolean isHolderEnabled() { return true; }

        @Override
        public boolean isCopyAsImageEnabled() { return true; }

        @Override
        public boolean isAddControlPointsEnabled() { return true; }

        @Override
        public boolean isClearControlPointsEnabled() { return true; }

        @Override
        public boolean isShowArrowsEnabled() { return true; }
    }

    private final ResourceBundle langBundle = LanguageManager.getInstance().getLanguageBundle();
    /**
     * Stored at construction and handed unchanged to the controller, which receives every feature
     * flag of the editor through it.
     */
    private final EditorConfig config;
    /**
     * Not final because initViewContainer assigns it from within the constructor; getComponent
     * returns it and dispose empties it.
     */
    private JComponent viewContainer;
    private final DefaultModelingView modelingView;
    private final RevisionsModel revisionsModel;
    private final DefaultModelingModel model;
    private final DefaultBreakdownsModel breakdowns;
    private final DefaultSelectionModel selectionModel;
    private final DefaultModelingController controller;
    /**
     * Keyed by icon edge length in pixels; the constructor fills sizes 16, 24 and 32, and setIcon
     * can add or replace entries.
     */
    private final Map<Integer, Icon> iconMap;
    private final ImageRendererUtil imageRenderer;
    private final MTStore store;
    /**
     * Assigned near the end of the constructor; addChangeListener and removeChangeListener edit
     * it, and titleChangeListener reads it when a MODEL_CHANGED event arrives.
     */
    private final EventListenerList changeListenerList;
    private final DrawingBoardShell shell;
    private final AttributeFilter attributeFilter;
    /**
     * Registered on the model in the constructor; it turns model events into shell close requests
     * and page-level ChangeEvents.
     */
    private final ModelingModelListener titleChangeListener = new ModelingModelAdapter() {
        @Override
        public void languageChanged(ModelingModelEvent evt) {
            firePropertyChanged(evt);
        }

        @Override
        public void modelChanged(ModelingModelEvent evt) {
            // CLOSE_REQUESTED asks the shell to close this page's model. The null guards cover
            // events that arrive before model data is loaded or after it is cleared. The event is
            // still passed on to firePropertyChanged, which ignores every ID except MODEL_CHANGED.
            if(evt.getID() == ModelingModelEvent.CLOSE_REQUESTED) {
                if(ModelingPage.this.model != null
                        && ModelingPage.this.model.getModelData() != null) {
                    ModelingPage.this.shell.close(ModelingPage.this.model.getModelData());
                }
            }

            firePropertyChanged(evt);
        }

        private void firePropertyChanged(ModelingModelEvent evt) {
            // Only MODEL_CHANGED reaches the page's change listeners, both from languageChanged
            // and from modelChanged. Other IDs are dropped here.
            if(evt.getID() == ModelingModelEvent.MODEL_CHANGED) {
                Object[] listeners = changeListenerList.getListenerList();
                // EventListenerList keeps a flat array of pairs, a class then a listener, so
                // stepping by two from the end visits the newest listener first; with two
                // listeners the array has length 4 and i takes the values 2 and then 0.
                for (int i = listeners.length - 2; i >= 0; i -= 2) {
                    if (listeners[i] == ChangeListener.class) {
                        // A fresh ChangeEvent is made for each listener, always with this page as
                        // its source.
                        ChangeEvent event = new ChangeEvent(ModelingPage.this);
                        ((ChangeListener) listeners[i + 1]).stateChanged(event);
                    }
                }
            }
        }
    };

    /**
     * The shell passed in must be a DrawingBoardShell, because it is cast to that type, and
     * revisionsModel.getModel() must return a model, because its type is read to build the icons.
     * Only the uiState argument is checked for null here.
     */
    public ModelingPage(EditorConfig config,
                        final Shell shell,
                        final ModelRenderer renderer,
                        final DrawableIconFactory drawableIconFactory,
                        final DrawableRenderer drawableRenderer,
                        final RevisionsModel revisionsModel,
                        final MTStore store,
                        final UIStateDriver uiState,
                        final Collection<ModelExtension> extensions,
                        final ResourceBundle bundle,
                        final AttributeFilter attributeFilter,
                        final AttributeEventHandler attributeEventHandler,
                        final RendererService rendererService) {
        this.config = config;
        this.store = store;
        this.attributeFilter = attributeFilter;
        this.revisionsModel = revisionsModel;
        this.model = new DefaultModelingModel(store, revisionsModel, extensions, shell);
        // The cast has to come before the view is built, because the view constructor call reads
        // the snap manager through this.shell.
        this.shell =  (DrawingBoardShell)shell;
        // The model is registered with the store for language changes; dispose removes it again,
        // so each page holds this registration for exactly its lifetime.
        this.store.addLanguageListener(this.model);
        this.selectionModel = new DefaultSelectionModel(this.model);
        this.modelingView = new DefaultModelingView(shell,
                                                    Grid.instance(),
                                                    this.shell.getSnapManager(),
                                                    Margin.instance(),
                                                    renderer,
                                                    drawableRenderer,
                                                    this.model,
                                                    selectionModel,
                                                    store.getCurrentRepository(),
                                                    bundle);
        this.model.addModelingModelListener(titleChangeListener);
        // If the model reports a failure, the UI goes back to the dashboard; with no UI state
        // driver the failure is not acted on here.
        this.model.addModelingModelListener(new ModelingModelAdapter() {
            @Override
            public void modelFailed(ModelingModelEvent evt) {
                if(uiState != null) {
                    uiState.transition(UIStateDriver.UIState.Dashboard);
                }
            }
        });
        this.breakdowns = new DefaultBreakdownsModel(store);
        // Built from the store's repository and language as they are at construction; setRenderer
        // and setLanguage later update this same instance.
        this.imageRenderer = new ImageRendererUtil(
                rendererService,
                store.getCurrentRepository(),
                store.getCurrentLanguage());
        // The clipboard handler is given the page's imageRenderer, so renderer and language
        // changes made through this page also reach it.
        ModelingClipboardHandler clipboardHandler = new ModelingClipboardHandler(imageRenderer);
        this.controller = new DefaultModelingController(config,
                                                        shell,
                                                        model,
                                                        modelingView,
                                                        selectionModel,
                                                        drawableIconFactory,
                                                        store.getCurrentRepository(),
                                                        clipboardHandler,
                                                        breakdowns);
        // Called once, after the controller has been given the view it decorates.
        this.controller.installViewDecorators();
        this.iconMap = new HashMap<Integer, Icon>();
        // Each of the three sizes is drawn from the type of the model held by revisionsModel, so
        // all stock icons depict the same model type.
        this.iconMap.put(16, drawableIconFactory.createDrawableIcon(
                this.revisionsModel.getModel().getType(),
                new Dimension(16, 16)));
        this.iconMap.put(24, drawableIconFactory.createDrawableIcon(
                this.revisionsModel.getModel().getType(),
                new Dimension(24, 24)));
        this.iconMap.put(32, drawableIconFactory.createDrawableIcon(
                this.revisionsModel.getModel().getType(),
                new Dimension(32, 32)));

        changeListenerList = new EventListenerList();
        // Runs last, after modelingView exists, because the container adds the view as its only
        // child.
        initViewContainer();
    }

    public void openRevision(MTCompleteModel model, MTRevisionInfo revision) {
        // The revision must belong to the model already shown; a differing UUID throws
        // IllegalStateException, and no other check is made here.
        if(!(getContent().getUUID().equals(model.getUUID()))) {
            throw new IllegalStateException("Not same model");
        }
    }

    @Override
    public boolean canClose() {
        return true;
    }

    public void reload() {
        // Reloading is left entirely to the controller; the page keeps no state of its own that
        // needs refreshing.
        this.controller.reload();
    }

    public DefaultSelectionModel getSelectionModel() {
        return this.selectionModel;
    }

    public void addSelectionListener(final SelectionListener l) {
        this.selectionModel.addSelectionListener(l);
    }

    public void removeSelectionListener(final SelectionListener l) {
        this.selectionModel.removeSelectionListener(l);
    }

    public void setRenderer(final ModelRenderer renderer) {
        // Both the on-screen view and the image renderer get the new renderer, so on-screen
        // drawing and rendered images use the same one.
        this.modelingView.setRenderer(renderer);
        this.imageRenderer.setRenderer(renderer);
    }

    public void setWidgetFactory(final WidgetFactory factory) {
        if(this.controller != null) this.controller.setWidgetFactory(factory);
    }

    public void setDrawableIconFactory(final DrawableIconFactory factory) {
        if(this.controller != null) this.controller.setDrawableIconFactory(factory);
    }

    public void setIcon(final int dimension, final Icon icon) {
        // Replaces any icon already stored at that size, e.g. setIcon(16, icon) overrides the one
        // made in the constructor.
        this.iconMap.put(dimension, icon);
    }

    public void addAttributePresenter(final AttributePresenter p) {
    }

    public void removeAttributePresenter(final AttributePresenter p) {
    }

    public void addAttributeEditor(final AttributeEditor e) {
    }

    public void removeAttributeEditor(final AttributeEditor e) {
    }

    public void addAttributeDataType(final AttributeDataType dataType) {
    }

    public void removeAttributeDataType(final AttributeDataType dataType) {
    }

    public void addAttributeAggregator(final AttributeAggregator aggregator) {
    }

    public void removeAttributeAggregator(final AttributeAggregator aggregator) {
    }

    public void setModelExtensions(final Collection<ModelExtension> ext) {
        // Extensions go to the modeling model, unlike the other extension setters nearby, which
        // feed the controller.
        this.model.setModelExtensions(ext);
    }

    public void setEdgeRouters(final List<EdgeRouter> routers) {
        this.controller.setEdgeRouters(routers);
    }

    public void setDrawableFactories(final List<DrawableFactory> factories) {
        this.controller.setDrawableFactories(factories);
    }

    public void setModelingLookAndFeels(final List<ModelingLookAndFeel> lafs) {
        this.controller.setModelingLookAndFeels(lafs);
    }

    public void setModelListeners(final List<ModelListener> listeners) {
        this.controller.setModelListeners(listeners);
    }

    public void setActionProviders(final List<ModelingActionProvider> actionProviders) {
        this.controller.setActionProviders(actionProviders);
    }

    public void setModelingRules(final List<ModelingRules> rules) {
        this.controller.setModelingRules(rules);
    }

    public void setModelDecorators(final List<ModelDecorator> newDecorators) {
        // Decorators go straight to the view rather than through the controller.
        this.modelingView.setModelDecorators(newDecorators);
    }

    public ModelingModel getModelingModel() {
        return this.model;
    }

    @Override
    public MTCompleteModel getContent() {
        // Returns the modeling model's current data object; equals, hashCode, getTitle and dispose
        // all read the page's model through this same call.
        return this.model.getModelData();
    }

    @Override
    public void dispose() {
        // The snap for this model is removed first, while getContent still reads from a live
        // model; then view, controller, model and revisions model are disposed, the language
        // listener is removed and the container is emptied.
        this.shell.getSnapManager().removeSnap(getContent());
        this.modelingView.dispose();
        this.controller.dispose();
        this.model.dispose();
        this.revisionsModel.dispose();
        this.store.removeLanguageListener(this.model);
        this.viewContainer.removeAll();
    }

    public boolean setRemoteChangeHandler(MTRemoteChangeHandler handler) {
        // The handler goes to the view, and the method returns true whatever the view does with
        // it.
        this.modelingView.setRemoteChangeHandler(handler);
        return true;
    }

    @Override
    public JComponent getComponent() {
        return this.viewContainer;
    }

    @Override
    public Icon getIcon(final int dimension) {
        // Returns null for any size never stored, e.g. getIcon(20) when only 16, 24 and 32 were
        // put.
        return this.iconMap.get(dimension);
    }

    @Override
    public String getTitle() {
        final StringBuilder sb = new StringBuilder();
        // A prefix is followed by one space, e.g. prefix "A1" and title "Flow" give "A1 Flow";
        // with no prefix the title alone is returned. The model data must be present, because
        // getModelData() is dereferenced without a check.
        if(this.model.getModelData().getPrefix() != null) {
            sb.append(this.model.getModelData().getPrefix()).append(" ");
        }
        sb.append(this.model.getModelData().getTitle());

        return sb.toString();
    }

    @Override
    public boolean isSaved() {
        // The page always reports itself as saved, and the save callable yields true without doing
        // anything else.
        return true;
    }

    @Override
    public Callable getSaveCallable() {
        return () -> true;
    }

    @Override
    public boolean equals(final Object obj) {
        // Two pages are equal when they are the same class and their model data objects are equal,
        // or when both are null; every other field is ignored.
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ModelingPage other = (ModelingPage) obj;
        MTModelHeader thisHeader = this.model.getModelData();
        MTModelHeader otherHeader = other.model.getModelData();
        // Reference equality comes first, so two null headers count as equal; otherwise a null
        // header on this page makes the pages unequal.
        if (thisHeader != otherHeader && (thisHeader == null || !thisHeader.equals(otherHeader))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Consistent with equals because only the model data is hashed: the result is 91 plus that
        // data's hash code, or exactly 91 when the data is null.
        int hash = 7;
        hash = 13 * hash + (this.model.getModelData() != null ? this.model.getModelData().hashCode() : 0);
        return hash;
    }

    @Override
    public void addChangeListener(final ChangeListener cl) {
        // Listeners registered here are called only for MODEL_CHANGED model events.
        this.changeListenerList.add(ChangeListener.class, cl);
    }

    @Override
    public void removeChangeListener(final ChangeListener cl) {
        this.changeListenerList.remove(ChangeListener.class, cl);
    }

    @Override
    public void setLanguage(final MTLanguage language) {
        // Only the image renderer is told of the new language here; the model gets language
        // changes through the store listener registered in the constructor.
        this.imageRenderer.setLanguage(language);
    }

    private void initViewContainer() {
        // A borderless BorderLayout panel with the view in CENTER lets the view fill all the space
        // the shell gives the page.
        this.viewContainer = new JPanel();
        viewContainer.setBorder(null);
        viewContainer.setLayout(new BorderLayout());
        viewContainer.add(modelingView, BorderLayout.CENTER);
    }

    private void monitorAttributeTableUsage(final boolean starting) {
        if (starting) UsageMonitor.getMonitor().startMonitoring("attribute-table", "");
        else UsageMonitor.getMonitor().stopMonitoring("attribute-table", "");
    }


}
