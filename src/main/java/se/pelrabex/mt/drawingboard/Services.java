/*
 * Registry that the application fills with its shared services and extension lists, then reads
 * back through getters. Single services are plain fields with getters and setters, and are null
 * until set. Each extension list or set is created once in the constructor; its setter clears and
 * refills that same instance, so a collection handed out earlier also shows later refills. The
 * list getters return the live lists, while the style-sheet getter returns a copy. getServers and
 * isServer read the product ticket, so setProductTicket must come before them.
 */
package se.pelrabex.mt.drawingboard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.auth.AuthService;
import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.print.PrintService;
import se.pelrabex.extensions.publish.CSSStyleSheets;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;

public class Services {

    /**
     * Compared by ServerSelectionPanel after a successful login, so that this server is never
     * stored as the default server.
     */
    public static final UUID TRAINING_SERVER_UUID = UUID.fromString("8ffedd5e-f3dd-49ff-957a-0179c5c30c13");

    /**
     * These final collections are never replaced, only cleared and refilled by their setters.
     * Callers keep valid references across refills.
     */
    private final List<ModelExtension> modelExtensions;
    private final List<EdgeRouter> edgeRouters;
    private final List<DrawableFactory> drawableFactories;
    private final List<ModelingLookAndFeel> lafs;
    private final List<ModelingRules> rules;
    private final List<ModelingActionProvider> actionProviders;
    private final List<PublishService> publishServices;
    private final List<AttributeEditor> attributeEditors;
    private final List<AttributeDataType> attributeDataTypes;
    /**
     * A HashSet, so providers that are equal collapse into one entry.
     */
    private final Set<CSSStyleSheets> styleSheetProviders;
    private final List<EditorFactory> editorFactories;
    private MTStore store;
    private DataSourceFactory factory;
    private MTConnectionFactory connectionFactory;
    private Shell shell;
    private List<Server> servers = new ArrayList<>();
    private ProductTicket ticket;
    private UserIdentity identity;
    private AuthService authService;
    private RendererService rendererService;
    private DrawableIconFactory iconFactory;
    private WidgetFactory widgetFactory;
    private MessageService messageService;
    private MTExportService exportService;
    private MTImportService importService;
    private PrintService printService;
    private MTAttributeType defaultAttributeType;
    private ContentSelectorFactory contentSelector;
    private final EventListenerList listenerList;

    public Services() {
        this.modelExtensions = new ArrayList<>();
        this.edgeRouters = new ArrayList<>();
        this.drawableFactories = new ArrayList<>();
        this.actionProviders = new ArrayList<>();
        this.publishServices = new ArrayList<>();
        this.attributeEditors = new ArrayList<>();
        this.attributeDataTypes = new ArrayList<>();
        this.lafs = new ArrayList<>();
        this.rules = new ArrayList<>();
        this.styleSheetProviders = new HashSet<>();
        this.editorFactories = new ArrayList<>();
        this.listenerList = new EventListenerList();
    }

    public void setAuthService(AuthService authService) {
        this.authService = authService;
    }

    public MTStore getStore() {
        return this.store;
    }

    /**
     * Protected, unlike most setters, so only this package and subclasses can replace the store.
     */
    protected void setStore(MTStore store) {
        this.store = store;
    }

    public DataSourceFactory getFactory() {
        return factory;
    }

    public void setFactory(final DataSourceFactory factory) {
        this.factory = factory;
    }

    public MTConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    public void setConnectionFactory(final MTConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public Shell getShell() {
        return shell;
    }

    public void setShell(Shell shell) {
        this.shell = shell;
    }

    public ProductTicket getProductTicket() {
        return this.ticket;
    }

    public void setProductTicket(final ProductTicket ticket) {
        this.ticket = ticket;
    }

    public void setUserIdentity(UserIdentity userIdentity) {
        this.identity = userIdentity;
    }

    public UserIdentity getUserIdentity() {
        return this.identity;
    }

    /**
     * Returns the ticket's own list rather than a copy. It throws NullPointerException if no
     * ticket has been set yet.
     */
    public List<Server> getServers() {
        return this.ticket.getServers();
    }

    /**
     * True when the ticket lists at least one server. For example, a ticket with no servers gives
     * false.
     */
    public boolean isServer() {
        return !this.ticket.getServers().isEmpty();
    }

    public RendererService getRendererService() {
        return rendererService;
    }

    public void setRendererService(final RendererService rendererService) {
        this.rendererService = rendererService;
    }

    public DrawableIconFactory getIconFactory() {
        return iconFactory;
    }

    public void setIconFactory(final DrawableIconFactory iconFactory) {
        this.iconFactory = iconFactory;
    }

    public WidgetFactory getWidgetFactory() {
        return widgetFactory;
    }

    public void setWidgetFactory(final WidgetFactory widgetFactory) {
        this.widgetFactory = widgetFactory;
    }

    public MessageService getMessageService() {
        return messageService;
    }

    public void setMessageService(final MessageService messageService) {
        this.messageService = messageService;
    }

    public MTExportService getExportService() {
        return exportService;
    }

    public void setExportService(MTExportService exportService) {
        this.exportService = exportService;
    }

    public MTImportService getImportService() {
        return this.importService;
    }

    public void setImportService(MTImportService importService) {
        this.importService = importService;
    }

    public ContentSelectorFactory getContentSelector() {
        return this.contentSelector;
    }

    public void setContentSelector(final ContentSelectorFactory contentSelector) {
        this.contentSelector = contentSelector;
    }

    public PrintService getPrintService() {
        return this.printService;
    }

    public void setPrintService(final PrintService printService) {
        this.printService = printService;
    }

    public MTAttributeType getDefaultAttributeType() {
        return defaultAttributeType;
    }

    public void setDefaultAttributeType(MTAttributeType defaultAttributeType) {
        this.defaultAttributeType = defaultAttributeType;
    }

    /**
     * The supplier returns the same live list on each call, so a holder of the supplier sees the
     * contents after any later setModelExtensions.
     */
    public Supplier<List<ModelExtension>> getModelExtensions() {
        return () -> this.modelExtensions;
    }

    /**
     * The lock is the list object itself. Code that iterates the list can hold the same monitor so
     * that it never sees a half-finished refill.
     */
    void setModelExtensions(final List<ModelExtension> extensions) {
        synchronized (this.modelExtensions) {
            // The argument is read after the clear. Passing the registry's own list, as in
            // setModelExtensions(getModelExtensions().get()), therefore leaves the list empty.
            this.modelExtensions.clear();
            this.modelExtensions.addAll(extensions);
        }
    }

    /**
     * Returns the live list, not a copy; changes a caller makes to it change the registry.
     */
    public List<EdgeRouter> getEdgeRouters() {
        return this.edgeRouters;
    }

    void setEdgeRouters(final List<EdgeRouter> routers) {
        synchronized (this.edgeRouters) {
            this.edgeRouters.clear();
            this.edgeRouters.addAll(routers);
        }
    }

    /**
     * A new set on each call, so callers cannot change the registered providers through the
     * returned set.
     */
    public Set<CSSStyleSheets> getCSSStyleSheets() {
        return new HashSet<>(this.styleSheetProviders);
    }

    /**
     * Public and without a lock, unlike the list setters. It refills the same set instance, and
     * the getter copies that set on each call.
     */
    public void setCSSStyleSheets(final Set<CSSStyleSheets> styleProviders) {
        this.styleSheetProviders.clear();
        this.styleSheetProviders.addAll(styleProviders);
    }

    public List<DrawableFactory> getDrawableFactories() {
        return this.drawableFactories;
    }

    /**
     * The same clear-then-refill under the list's own lock as the other package-private list
     * setters.
     */
    void setDrawableFactories(final List<DrawableFactory> factories) {
        synchronized (this.drawableFactories) {
            this.drawableFactories.clear();
            this.drawableFactories.addAll(factories);
        }
    }

    public List<ModelingLookAndFeel> getLafs() {
        return this.lafs;
    }

    void setLafs(final List<ModelingLookAndFeel> lafs) {
        synchronized (this.lafs) {
            this.lafs.clear();
            this.lafs.addAll(lafs);
        }
    }

    public List<ModelingRules> getRules() {
        return this.rules;
    }

    void setRules(final List<ModelingRules> rules) {
        synchronized (this.rules) {
            this.rules.clear();
            this.rules.addAll(rules);
        }
    }

    public List<ModelingActionProvider> getActionProviders() {
        return this.actionProviders;
    }

    void setActionProviders(final List<ModelingActionProvider> providers) {
        synchronized (this.actionProviders) {
            this.actionProviders.clear();
            this.actionProviders.addAll(providers);
        }
    }

    public List<AttributeEditor> getAttributeEditors() {
        return attributeEditors;
    }

    void setAttributeEditors(final List<AttributeEditor> attributeEditors) {
        synchronized (this.attributeEditors) {
            this.attributeEditors.clear();
            this.attributeEditors.addAll(attributeEditors);
        }
    }

    public List<AttributeDataType> getAttributeDataTypes() {
        return this.attributeDataTypes;
    }

    void setAttributeDataTypes(final List<AttributeDataType> attributeDataTypes) {
        synchronized (this.attributeDataTypes) {
            this.attributeDataTypes.clear();
            this.attributeDataTypes.addAll(attributeDataTypes);
        }
    }

    public List<PublishService> getPublishServices() {
        return publishServices;
    }

    void setPublishServices(final List<PublishService> services) {
        synchronized (this.publishServices) {
            this.publishServices.clear();
            this.publishServices.addAll(services);
        }
    }

    public List<EditorFactory> getEditorFactories() {
        return this.editorFactories;
    }

    void setEditorFactories(final List<EditorFactory> factories) {
        synchronized (this.editorFactories) {
            this.editorFactories.clear();
            this.editorFactories.addAll(factories);
        }
    }

    /**
     * Returns null until setAuthService has been called.
     */
    public AuthService getAuthService() {
        return authService;
    }
}
