/*
 * Maps each UIState to a factory for the screen to show and swaps the frame's content through
 * show. show runs through leave, so the new screen is built only after the current screen's
 * disposePanel completes true. When it completes false, nothing changes. One server data source is
 * created lazily on first need and shared by the selection panel, the dashboard, the server board
 * and the workflow getter. It is logged out when the program goes to local drawing or logs out.
 * create wires the driver into the shell and routes the frame's closing to Exit.
 */
package se.pelrabex.mt.drawingboard.uistate;

import galvovan.ApplicationProfileManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.mt.drawingboard.DrawingBoardShell;
import se.pelrabex.mt.drawingboard.ServerSelectionPanel;
import se.pelrabex.mt.drawingboard.Services;
import se.pelrabex.mt.drawingboard.local.LocalDrawingBoard;
import se.pelrabex.mt.drawingboard.server.LiteDashboard;
import se.pelrabex.mt.drawingboard.server.ServerDrawingBoard;
import se.pelrabex.mt.drawingboard.server.ServerDrawingBoardDataSource;
import se.pelrabex.mt.drawingboard.server.workflow.WorkflowDataSource;

/**
 * Moves the program from one screen to another in the shell's frame. A transition first asks the
 * current screen to dispose itself and switches only when that completes true. Runs on the event
 * thread.
 */
public class UIStateDriver {

    private static final Logger LOG = Logger.getLogger(UIStateDriver.class.getName());

    public enum UIState {
        Start, SelectServer, LocalDrawing, Dashboard, LogoutFromServer, Exit
    }

    private final Services services;
    private final JFrame frame;
    /**
     * The screen shown now; it stays null until the first show, and leave treats null as already
     * disposed.
     */
    private DisposablePanel panel;
    /** The one server session of the selection panel, the dashboard and the server board. */
    private ServerDrawingBoardDataSource dataSource;

    protected UIStateDriver(Services services) {
        this.services = services;
        // Taken once from the shell; every screen is placed in this frame's content pane.
        this.frame = services.getShell().getShellFrame();
    }

    /** The driver of the shell's frame: closing the frame goes to Exit. */
    public static UIStateDriver create(Services services) {
        // The constructor is protected, so this is the path that also registers the driver with
        // the shell and hooks the window listener.
        UIStateDriver driver = new UIStateDriver(services);
        ((DrawingBoardShell) services.getShell()).setUiState(driver);
        driver.frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing goes through Exit and therefore through the current screen's
                // disposePanel, so a screen that completes false keeps the program running.
                driver.transition(UIState.Exit);
            }
        });
        return driver;
    }

    public void transition(UIState state) {
        switch (state) {
            case Start:
                // Start is never shown itself; it forwards once to SelectServer or LocalDrawing,
                // depending on isServer.
                transition(services.isServer() ? UIState.SelectServer : UIState.LocalDrawing);
                break;
            case SelectServer:
                show(this::selectServer);
                break;
            case LocalDrawing:
                show(() -> {
                    if (dataSource != null) {
                        // Runs inside the supplier, so the logout happens only after the old
                        // screen has agreed to go. The field keeps the same data source object for
                        // later use.
                        dataSource.logout();
                    }
                    LocalDrawingBoard board = new LocalDrawingBoard(services, this,
                            services.getFactory().createLocalDataSource(), services.isServer());
                    board.openNewModel();
                    return board;
                });
                break;
            case Dashboard:
                // dataSource() creates the server session here if no earlier screen needed it.
                show(() -> new LiteDashboard(frame, services, services.getShell(), dataSource(), this));
                break;
            case LogoutFromServer:
                show(() -> {
                    // Logs out and then builds the selection panel on the same data source object,
                    // which later logins reuse.
                    dataSource().logout();
                    return selectServer();
                });
                break;
            case Exit:
                // Exit uses leave instead of show, because no screen replaces the current one;
                // exit runs only when disposal completes true.
                leave(this::exit);
                break;
        }
    }

    /** Opens a model of the server on the server drawing board. */
    public void transitionServerDrawing(MTModel model) {
        show(() -> {
            // The board opens the model as soon as it is built, before show adds it to the frame.
            ServerDrawingBoard board = new ServerDrawingBoard(this, services, dataSource(), model);
            board.openModel(model);
            return board;
        });
    }

    /** Opens the model on the screen shown, when that is a drawing board. */
    public void open(MTModelHeader model) {
        // On any other screen, such as the dashboard or the selection panel, the request is
        // ignored.
        if (panel instanceof LocalDrawingBoard) {
            ((LocalDrawingBoard) panel).openModel(model);
        } else if (panel instanceof ServerDrawingBoard) {
            ((ServerDrawingBoard) panel).openModel(model);
        }
    }

    /** Opens the revision of the model on the server drawing board, when that is shown. */
    public void openRevision(MTRevisionInfo revision) {
        if (panel instanceof ServerDrawingBoard) {
            ((ServerDrawingBoard) panel).openRevision(revision);
        }
    }

    /** The workflow of the server session's models. */
    public WorkflowDataSource getWorkflowDataSource() {
        return dataSource();
    }

    private ServerDrawingBoardDataSource dataSource() {
        if (dataSource == null) {
            // Created once; every later call returns this same object, also after logout.
            dataSource = services.getFactory().createServerDataSource(services.getConnectionFactory());
        }
        return dataSource;
    }

    private ServerSelectionPanel selectServer() {
        // Local repositories need both the profile and the product ticket.
        boolean local = ApplicationProfileManager.instance().isLocalRepositoryEnabled()
                && services.getProductTicket().isLocalRepositoriesEnabled();
        // Local repositories are offered only when both the profile and the product ticket enable
        // them.
        return new ServerSelectionPanel(frame, services.getShell(), services.getServers(), dataSource(),
                services.getAuthService(), local, this);
    }

    private void show(Supplier<DisposablePanel> next) {
        leave(() -> {
            // Built inside the leave callback, so a supplier's side effects (logout, opening a
            // model) happen only after the old screen is disposed. Every shown DisposablePanel
            // must also be a Component, or the cast below fails.
            panel = next.get();
            Container content = frame.getContentPane();
            content.removeAll();
            content.add((Component) panel);
            content.revalidate();
            content.repaint();
            // Makes the frame visible on the first show and has no further effect on later calls.
            frame.setVisible(true);
        });
    }

    private void leave(Runnable then) {
        // With no screen yet, an already completed true future lets the first transition proceed
        // at once.
        CompletableFuture<Boolean> disposed = panel == null ? CompletableFuture.completedFuture(true) : panel.disposePanel();
        // An already completed future runs the callback immediately on the calling thread; a false
        // result leaves the current screen in place.
        disposed.thenAccept(done -> {
            if (done) {
                then.run();
            }
        });
    }

    private void exit() {
        frame.dispose();
        try {
            // A failure while closing the extension framework is only logged, so the process still
            // exits.
            ExtensionFramework.close();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        System.exit(0);
    }
}
