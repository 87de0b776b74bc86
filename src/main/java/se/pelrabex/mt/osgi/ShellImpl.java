/*
 * The plug-in services a shell is given. Each abstract setter takes one kind of service, some as a
 * single object, some as a list and some as an array, and the subclass decides what to keep.
 * Selection listeners are the one group added and removed one at a time. Menu action plug-ins have
 * a holder of their own, a ShellActions made with the shell and returned by getShellActions.
 */
package se.pelrabex.mt.osgi;

import java.util.List;

import org.osgi.service.cm.ConfigurationAdmin;

import se.pelrabex.extensions.attribute.AttributeAggregator;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.extensions.ui.modeling.ModelListener;
import se.pelrabex.extensions.ui.modeling.SelectionListener;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;

/**
 * A shell that the ShellInjector feeds: it is handed every plug-in service as it comes and goes,
 * on the event thread. The action plug-ins of its menus go to its ShellActions.
 */
public abstract class ShellImpl {

    /**
     * Made once per shell and never replaced, so every caller of getShellActions gets the same
     * object.
     */
    private final ShellActions shellActions = new ShellActions();

    public ShellActions getShellActions() {
        return shellActions;
    }

    public abstract void setConfigurationAdmin(ConfigurationAdmin configAdmin);

    public abstract void setStore(MTStore store);

    public abstract void setMessageService(MessageService messageService);

    public abstract void setRendererService(RendererService renderer);

    public abstract void setWidgetFactory(WidgetFactory factory);

    public abstract void setDrawableIconFactory(DrawableIconFactory factory);

    public abstract void setEdgeRouters(List<EdgeRouter> routers);

    public abstract void setDrawableFactories(List<DrawableFactory> factories);

    public abstract void setModelingLookAndFeels(List<ModelingLookAndFeel> lafs);

    public abstract void setModelingRules(List<ModelingRules> rules);

    public abstract void setModelDecorators(List<ModelDecorator> decorators);

    public abstract void setModelListeners(List<ModelListener> listeners);

    /**
     * Modeling action providers also come in here, apart from the setter of the same name on
     * ShellActions; the two are separate calls.
     */
    public abstract void setActionProviders(List<ModelingActionProvider> providers);

    public abstract void setEditorFactories(List<EditorFactory> factories);

    /**
     * From here on the services come as arrays rather than lists.
     */
    public abstract void setModelExtensions(ModelExtension[] extensions);

    public abstract void setAttributePresenters(AttributePresenter[] presenters);

    public abstract void setAttributeEditors(AttributeEditor[] editors);

    public abstract void setAttributeDataTypes(AttributeDataType[] dataTypes);

    public abstract void setAttributeAggregators(AttributeAggregator[] aggregators);

    /**
     * Listener handling is left to the subclass, including what happens when a listener is added
     * twice or removed without having been added.
     */
    public abstract void addSelectionListener(SelectionListener listener);

    public abstract void removeSelectionListener(SelectionListener listener);
}
