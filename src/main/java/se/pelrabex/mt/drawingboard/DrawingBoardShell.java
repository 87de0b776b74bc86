/*
 * Implements the Shell and Binder callbacks around one MainFrame. Each service setter that the
 * ShellInjector calls writes into the shared Services, converting arrays to lists on the way; the
 * remaining setters are empty. setUiState must be called before open(model) or edit(model,
 * "revisions") do anything, since both skip their work while the driver is null. setBusy and
 * addNotification may be called from any thread, and both move their Swing work onto the event
 * thread.
 */
package se.pelrabex.mt.drawingboard;

import java.awt.Cursor;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.osgi.framework.BundleContext;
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
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.extensions.ui.modeling.ModelListener;
import se.pelrabex.extensions.ui.modeling.SelectionListener;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.drawingboard.uistate.UIStateDriver;
import se.pelrabex.mt.gui.SnapManager;
import se.pelrabex.mt.gui.shellnotification.ShellNotificationStore;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.osgi.ShellInjector;

/**
 * The program's shell: the main window that the screens show in, its busy indicator and its
 * notifications. Once the ShellInjector runs, the services it hands over are kept current in the
 * shared Services, which the boards read.
 */
public class DrawingBoardShell extends ShellImpl implements Shell, Binder {

    /**
     * Shared with the boards, and the only place the service setters below store anything; the
     * shell keeps no copies of its own.
     */
    private final Services services;
    /**
     * Owned by the shell; close(model) removes that model's snap from it.
     */
    private final SnapManager snapManager = new SnapManager();
    private final MainFrame frame = new MainFrame();
    /**
     * Installed as the frame's glass pane, so showing it puts the wait cursor over the whole
     * window.
     */
    private final TickerPane busyPane = new TickerPane();
    /**
     * Number of setBusy(true) calls not yet matched by setBusy(false); the clamp in setBusy keeps
     * it from going below zero.
     */
    private final AtomicInteger busy = new AtomicInteger();
    /**
     * Fed only on the event thread; addNotification makes sure of that.
     */
    private final ShellNotificationStore notifications = new ShellNotificationStore(this);
    /**
     * Null until setUiState is called, and open and edit(model, tab) check for that.
     */
    private UIStateDriver uiState;

    public DrawingBoardShell(Services services, MTLanguage language) {
        this.services = services;
        // The wait cursor belongs to the busy pane, so it appears only while that pane is visible.
        busyPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        frame.setGlassPane(busyPane);
    }

    /** Starts following the services: a ShellInjector hands each change to this shell. */
    public void openShellInjector(BundleContext context) {
        // The injector gets this shell as its target, so every service it tracks arrives through
        // the setters below.
        new ShellInjector(context, this).open();
    }

    /** The driver that shows the screens; open(model) goes through it. */
    public void setUiState(UIStateDriver uiState) {
        this.uiState = uiState;
    }

    public SnapManager getSnapManager() {
        return snapManager;
    }

    /** Closes the model: the shell drops what it keeps of it. */
    public void close(MTCompleteModel model) {
        // Only the model's entry in snapManager is dropped here.
        snapManager.removeSnap(model);
    }

    @Override
    public JFrame getShellFrame() {
        return frame;
    }

    /** Counts the busy calls: the indicator shows while more have switched it on than off. */
    @Override
    public void setBusy(boolean on) {
        // For example, two calls with true and one with false leave 1, so the pane stays shown. A
        // false at 0 stays at 0, so an extra false cannot cancel a later true.
        busy.updateAndGet(n -> on ? n + 1 : Math.max(0, n - 1));
        // The count is read again when the posted task runs, so several quick calls settle on the
        // count at that moment. The pane's visibility is set only when it would change.
        SwingUtilities.invokeLater(() -> {
            boolean show = busy.get() > 0;
            if (busyPane.isVisible() != show) {
                busyPane.setVisible(show);
            }
        });
    }

    @Override
    public void lockUi(boolean locked) {
        // Disables the whole frame for input, separately from the busy pane.
        frame.setEnabled(!locked);
    }

    @Override
    public void addNotification(ShellNotification notification) {
        // Already on the event thread, the notification is handled at once; from any other thread
        // it is posted there.
        if (SwingUtilities.isEventDispatchThread()) {
            notifications.incomingMessage(notification);
        } else {
            SwingUtilities.invokeLater(() -> notifications.incomingMessage(notification));
        }
    }

    @Override
    public void open(MTModelHeader model) {
        // Before setUiState, opening a model does nothing.
        if (uiState != null) {
            uiState.open(model);
        }
    }

    /** The program has no symbol page; a symbol is edited where it is drawn. */
    @Override
    public void edit(MTSymbolHeader symbol, int x, int y, String tab) {
    }

    /** The program has no document page; documents are opened from their symbol or model. */
    @Override
    public void edit(MTDocumentHeader document, int x, int y, String tab) {
    }

    /**
     * Each setter replaces the value held in Services, so a board that reads Services afterwards
     * sees the new service.
     */
    @Override
    public void setStore(MTStore store) {
        services.setStore(store);
    }

    @Override
    public void setMessageService(MessageService messageService) {
        services.setMessageService(messageService);
    }

    @Override
    public void setRendererService(RendererService renderer) {
        services.setRendererService(renderer);
    }

    @Override
    public void setWidgetFactory(WidgetFactory factory) {
        services.setWidgetFactory(factory);
    }

    @Override
    public void setDrawableIconFactory(DrawableIconFactory factory) {
        // Stored under Services.setIconFactory.
        services.setIconFactory(factory);
    }

    @Override
    public void setEdgeRouters(List<EdgeRouter> routers) {
        services.setEdgeRouters(routers);
    }

    @Override
    public void setDrawableFactories(List<DrawableFactory> factories) {
        services.setDrawableFactories(factories);
    }

    @Override
    public void setModelingLookAndFeels(List<ModelingLookAndFeel> lafs) {
        // Stored under Services.setLafs.
        services.setLafs(lafs);
    }

    @Override
    public void setModelingRules(List<ModelingRules> rules) {
        services.setRules(rules);
    }

    @Override
    public void setActionProviders(List<ModelingActionProvider> providers) {
        services.setActionProviders(providers);
    }

    @Override
    public void setEditorFactories(List<EditorFactory> factories) {
        services.setEditorFactories(factories);
    }

    @Override
    public void setModelExtensions(ModelExtension[] extensions) {
        // Arrays.asList gives a fixed-size list backed by the array, and a null array throws
        // NullPointerException.
        services.setModelExtensions(Arrays.asList(extensions));
    }

    @Override
    public void setAttributeEditors(AttributeEditor[] editors) {
        services.setAttributeEditors(Arrays.asList(editors));
    }

    @Override
    public void setAttributeDataTypes(AttributeDataType[] dataTypes) {
        services.setAttributeDataTypes(Arrays.asList(dataTypes));
    }

    // The program's pages take no configuration, model decorators, model or selection listeners,
    // attribute presenters or aggregators from plug-ins.

    @Override
    public void setConfigurationAdmin(ConfigurationAdmin configAdmin) {
    }

    @Override
    public void setModelDecorators(List<ModelDecorator> decorators) {
    }

    @Override
    public void setModelListeners(List<ModelListener> listeners) {
    }

    @Override
    public void setAttributePresenters(AttributePresenter[] presenters) {
    }

    @Override
    public void setAttributeAggregators(AttributeAggregator[] aggregators) {
    }

    @Override
    public void addSelectionListener(SelectionListener listener) {
    }

    @Override
    public void removeSelectionListener(SelectionListener listener) {
    }

    /**
     * Opens the model's property editor on the named tab. The program has one: "revisions", the
     * version history, from which a revision opens on the server drawing board.
     */
    public void edit(MTModelHeader model, String tab) {
        // Any other tab, or a missing driver, is ignored.
        if ("revisions".equals(tab) && uiState != null) {
            // The full model is loaded because the revisions and the currently shown revision both
            // come from it.
            MTCompleteModel complete = model.load();
            // complete.getRevision() tells the dialog which entry is already shown. Choosing Open
            // hands the selected revision to uiState.openRevision after the dialog has been
            // disposed.
            RevisionsDialog dialog = new RevisionsDialog(frame,
                    new RevisionsModel(services.getStore(), complete, complete.findRevisions()), complete.getRevision(),
                    uiState::openRevision);
            // Centred here because RevisionsDialog only packs itself and does not place itself.
            dialog.setLocationRelativeTo(frame);
            dialog.setVisible(true);
        }
    }

    public UIStateDriver getUiState() {
        return uiState;
    }
}
