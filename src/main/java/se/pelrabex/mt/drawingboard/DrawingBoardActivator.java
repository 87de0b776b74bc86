/*
 * Collects the platform services the drawing board needs into one shared Services object and then
 * starts the UI. Each setter forwards one service, or an array of services as a list, into that
 * object. startFromClient runs the startup order by hand: the store first, then the shell, then
 * each single service fetched with a blocking wait, then the shell injector, a DrawableSetting
 * registration, hiding the splash and activate. Only after that are the multi-instance setters
 * bound through OsgiServiceBinder, so Services can be refilled later by the binder.
 */
package se.pelrabex.mt.drawingboard;

import galvovan.Application;
import galvovan.ApplicationProperties;
import galvovan.gui.Splash;
import galvovan.util.ConnectionLostDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.dynamicjava.osgi.service_binding_utils.OsgiServiceBinder;
import org.dynamicjava.osgi.service_binding_utils.ServiceFilter;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.auth.AuthService;
import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.drawable.DrawableSetting;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.print.PrintService;
import se.pelrabex.extensions.publish.CSSStyleSheets;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.drawingboard.uistate.UIStateDriver;

public class DrawingBoardActivator
{
    /**
     * Single Services instance passed to DrawingBoardActions, to the UI state driver and to the
     * shell built in startFromClient, so all of them read the services that the setters below put
     * into this one object.
     */
    private final Services services = new Services();

    /**
     * Registers the action provider right away, then builds the UI state on the Swing event
     * thread; startFromClient calls this only after the single services are set, so the driver can
     * read them when it is created.
     */
    protected void activate() throws Exception
    {
        ExtensionFramework.getContext().registerService(ModelingActionProvider.class, new DrawingBoardActions(services), null);
        SwingUtilities.invokeLater(() -> {
            UIStateDriver uiState = UIStateDriver.create(services);
            // The dialog gets the driver before the transition to Start, so it already holds it
            // when the first state runs.
            ConnectionLostDialog.setUiState(uiState);
            uiState.transition(UIStateDriver.UIState.Start);
        });
    }

    public void setStore(MTStore store)
    {
        services.setStore(store);
    }

    public void setFactory(DataSourceFactory factory)
    {
        services.setFactory(factory);
    }

    public void setConnectionFactory(MTConnectionFactory connectionFactory)
    {
        services.setConnectionFactory(connectionFactory);
    }

    public void setShell(Shell shell)
    {
        services.setShell(shell);
    }

    public void setAuthService(AuthService authService)
    {
        services.setAuthService(authService);
    }

    public void setUserIdentity(UserIdentity userIdentity)
    {
        services.setUserIdentity(userIdentity);
    }

    public void setProductTicket(ProductTicket ticket)
    {
        services.setProductTicket(ticket);
    }

    public void setRendererService(RendererService rendererService)
    {
        services.setRendererService(rendererService);
    }

    public void setContentSelector(ContentSelectorFactory contentSelector)
    {
        services.setContentSelector(contentSelector);
    }

    public void setIconFactory(DrawableIconFactory iconFactory)
    {
        services.setIconFactory(iconFactory);
    }

    public void setWidgetFactory(WidgetFactory widgetFactory)
    {
        services.setWidgetFactory(widgetFactory);
    }

    public void setExportService(MTExportService exportService)
    {
        services.setExportService(exportService);
    }

    public void setImportService(MTImportService importService)
    {
        services.setImportService(importService);
    }

    public void setPrintService(PrintService printService)
    {
        services.setPrintService(printService);
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the array; an empty array gives an empty
     * list, and a null array makes Arrays.asList throw a NullPointerException.
     */
    public void setAttributeEditors(AttributeEditor[] attributeEditors)
    {
        services.setAttributeEditors(Arrays.asList(attributeEditors));
    }

    public void setAttributeDataTypes(AttributeDataType[] attributeDataTypes)
    {
        services.setAttributeDataTypes(Arrays.asList(attributeDataTypes));
    }

    public void setModelExtensions(ModelExtension[] extensions)
    {
        services.setModelExtensions(Arrays.asList(extensions));
    }

    public void setEdgeRouters(EdgeRouter[] routers)
    {
        services.setEdgeRouters(Arrays.asList(routers));
    }

    public void setDrawableFactories(DrawableFactory[] factories)
    {
        services.setDrawableFactories(Arrays.asList(factories));
    }

    public void setLafs(ModelingLookAndFeel[] lafs)
    {
        services.setLafs(Arrays.asList(lafs));
    }

    public void setRules(ModelingRules[] rules)
    {
        services.setRules(Arrays.asList(rules));
    }

    public void setActionProviders(ModelingActionProvider[] providers)
    {
        services.setActionProviders(Arrays.asList(providers));
    }

    public void setPublishServices(PublishService[] publishServices)
    {
        services.setPublishServices(Arrays.asList(publishServices));
    }

    public void setCSSStyleSheets(CSSStyleSheets[] styleSheets)
    {
        // The HashSet drops duplicate style sheets by equals and hashCode and keeps no order.
        services.setCSSStyleSheets(new HashSet<>(Arrays.asList(styleSheets)));
    }

    public void setMessageService(MessageService messageService)
    {
        services.setMessageService(messageService);
    }

    public void setEditorFactories(EditorFactory[] factories)
    {
        services.setEditorFactories(Arrays.asList(factories));
    }


    /**
     * Manual startup path that does by hand what setter injection would do; each step depends on
     * the ones before it.
     */
    public static void startFromClient(Splash splash)
    {
        try
        {
            // First, instantiate this class
            DrawingBoardActivator activator = new DrawingBoardActivator();

            // Try to get all services needed

            MTStore store = ExtensionFramework.getService(MTStore.class);
            // The store must be set first because the shell constructor below reads its current
            // language.
            activator.setStore(store);

            DrawingBoardShell shell = new DrawingBoardShell(activator.services, store.getCurrentLanguage());
            // The same shell object is registered under both Shell and Binder, so lookups of
            // either type find this instance.
            ExtensionFramework.getContext().registerService(Shell.class, shell, null);
            ExtensionFramework.getContext().registerService(Binder.class, shell, null);
            // Each waitForService blocks for up to 60 seconds in turn; a null result after a
            // timeout is passed to the setter unchanged.
            activator.setAuthService(activator.waitForService(AuthService.class));
            activator.setProductTicket(activator.waitForService(ProductTicket.class));
            activator.setUserIdentity(activator.waitForService(UserIdentity.class));
            activator.setShell(shell);
            activator.setFactory(activator.waitForService(DataSourceFactory.class));
            activator.setConnectionFactory(activator.waitForService(MTConnectionFactory.class));
            activator.setRendererService(activator.waitForService(RendererService.class));
            activator.setContentSelector(activator.waitForService(ContentSelectorFactory.class));
            activator.setIconFactory(activator.waitForService(DrawableIconFactory.class));
            activator.setWidgetFactory(activator.waitForService(WidgetFactory.class));
            activator.setExportService(activator.waitForService(MTExportService.class));
            activator.setImportService(activator.waitForService(MTImportService.class));
            activator.setPrintService(activator.waitForService(PrintService.class));

            // Opened only after every single service is in Services, so the injector sees the
            // filled object.
            shell.openShellInjector(ExtensionFramework.getContext());

            Hashtable<String, String> properties = new Hashtable<>();
            // The setting name comes from the application property coreDrawables, falling back to
            // mt-core-drawables when it is not set.
            String coreDrawables = ApplicationProperties.getProperty("coreDrawables", "mt-core-drawables");
            properties.put("setting", coreDrawables);
            // The anonymous DrawableSetting has no body; only its setting property carries
            // information.
            ExtensionFramework.getContext().registerService(DrawableSetting.class, new DrawableSetting()
            {
            }, properties);

            // The splash is hidden before activate, so the UI state started there is not covered
            // by it.
            splash.hide();

            activator.activate();

            // Bind the setters to the extension points as services come and go
            listen(activator, "setModelExtensions", ModelExtension.class);
            listen(activator, "setEdgeRouters", EdgeRouter.class);
            listen(activator, "setDrawableFactories", DrawableFactory.class);
            listen(activator, "setLafs", ModelingLookAndFeel.class);
            listen(activator, "setRules", ModelingRules.class);
            listen(activator, "setActionProviders", ModelingActionProvider.class);
            listen(activator, "setPublishServices", PublishService.class);
            listen(activator, "setMessageService", MessageService.class);
            listen(activator, "setAttributeEditors", AttributeEditor.class);
            listen(activator, "setAttributeDataTypes", AttributeDataType.class);
            listen(activator, "setCSSStyleSheets", CSSStyleSheets.class);
            listen(activator, "setEditorFactories", EditorFactory.class);
            // UserIdentity, ProductTicket and AuthService were already set from waitForService;
            // binding them again lets the binder replace them in Services later.
            listen(activator, "setUserIdentity", UserIdentity.class);
            listen(activator, "setProductTicket", ProductTicket.class);
            listen(activator, "setAuthService", AuthService.class);
        }
        catch (Exception ex)
        {
            // Any exception ends startup here after logging; for example, a failure while
            // registering the shell leaves activate and every binding below uncalled.
            Logger.getLogger(DrawingBoardActivator.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Creates a new binder per call; the setter is named by string, so it must match a method on
     * the consumer with an argument for the services of that interface.
     */
    private static void listen(Object serviceConsumer, String setterMethodName, Class serviceClass)
    {
        OsgiServiceBinder binder = new OsgiServiceBinder(ExtensionFramework.getContext());
        binder.bind(serviceConsumer, setterMethodName, ServiceFilter.forInterface(serviceClass.getName()));
    }

    /**
     * Opens a tracker for the interface name and waits for a first service; the tracker is closed
     * once the wait returns.
     */
    private <T> T waitForService(Class<T> service)
    {
        T ret = null;
        ServiceTracker st = ExtensionFramework.createServiceTracker(service.getName());
        st.open();
        try
        {
            Logger.getLogger(Application.class.getName()).log(Level.INFO, "Waiting for {0}...", service.getName());
            st.waitForService(60000); //60 seconds...
            // If nothing appeared within 60000 ms the wait returns null and getService does too,
            // so the caller receives null.
            ret = (T)st.getService();
            st.close();
            Logger.getLogger(Application.class.getName()).log(Level.INFO, "{0} found", service.getName());
        }
        catch (InterruptedException ex)
        {
            Logger.getLogger(Application.class.getName()).log(Level.SEVERE, null, ex);

            // An interrupted wait closes the whole extension framework and the method still
            // returns null.
            ExtensionFramework.close();
        }
        return ret;
    }
}
