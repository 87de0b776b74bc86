/*
 * Holds the platform flags derived from os.name, the two version strings, and the start-up of the
 * drawing board. runDrawingBoard shows a splash, registers every service through registerServices
 * while the splash reports progress, then hands the splash to the drawing board. getMainFrame
 * finds the window that SingleInstanceProcess raises when a second launch asks.
 */
package galvovan;

import galvovan.gui.SplashScreen;

import java.awt.Frame;

import javax.swing.JFrame;

import org.osgi.framework.BundleContext;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.print.PrintService;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.drawingboard.DrawingBoardActivator;
import se.pelrabex.mt.drawingboard.StoreDataSourceFactory;
import se.pelrabex.mt.drawingboard.server.ServerConnectionFactory;
import se.pelrabex.mt.gui.selectors.StoreContentSelectorFactory;
import se.pelrabex.mt.print.PlainPrintService;
import se.pelrabex.mt.publish.ReportPublishService;
import se.pelrabex.mt.renderer.PlainRendererService;
import se.pelrabex.mt.renderer.PngModelImageExporter;
import se.pelrabex.mt.store.InMemoryStore;

/**
 * Version, platform flags, and the start of the drawing board user interface.
 */
public class Application {

    /**
     * The empty default keeps the startsWith checks below working when os.name is unset; both
     * flags are then false.
     */
    public static final String OS_NAME = System.getProperty("os.name", "");
    public static final boolean WINDOWS = OS_NAME.startsWith("Windows");
    public static final boolean MAC_OS_X = OS_NAME.startsWith("Mac");

    private static final String VERSION = "1.0";
    private static final String VERSION_NAME = "1.0.0";

    /** The version that names the application data folders. */
    public static String getVersion() {
        return VERSION;
    }

    /** The full version, as shown to the user and reported to servers. */
    public static String getVersionName() {
        return VERSION_NAME;
    }

    /** The program's main window: the first one on screen, or null before it shows. */
    public static JFrame getMainFrame() {
        // Frame.getFrames() also returns hidden and disposed frames, so isShowing() picks a
        // visible one; with several visible, the first in the array wins.
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof JFrame && frame.isShowing()) {
                return (JFrame) frame;
            }
        }
        return null;
    }

    /** Shows the splash, registers the services and starts the drawing board on the first screen. */
    public static void runDrawingBoard(AppData appData) {
        SplashScreen splash = new SplashScreen();
        // Shown before the services are registered, so the user sees something while the
        // repository configuration XML is parsed.
        splash.show();
        splash.progress(0);
        registerServices();
        splash.progress(50);
        // Registration must be complete before this call, since the board looks up the services
        // registered above; the splash goes with it.
        DrawingBoardActivator.startFromClient(splash);
    }

    /**
     * Registers every service the drawing board waits for, except the sign-in's own: the program's
     * services are all registered here.
     */
    private static void registerServices() {
        // The store is created first because the content selector and the data source factory
        // below both take it; likewise the renderer comes before the PNG exporter built on it.
        InMemoryStore store = InMemoryStore.register();
        // Parses /repository-configuration.xml on this first use; if it cannot be read, the
        // IllegalStateException propagates out of runDrawingBoard.
        RepositoryConfigurationManager.register();
        StoreContentSelectorFactory.register(store);
        PlainRendererService renderer = PlainRendererService.register();
        ServerConnectionFactory.register();
        BundleContext context = ExtensionFramework.getContext();
        // A null third argument registers the service with no service properties.
        context.registerService(DataSourceFactory.class, new StoreDataSourceFactory(store), null);
        context.registerService(PrintService.class, new PlainPrintService(), null);
        context.registerService(ModelImageExporter.class, new PngModelImageExporter(renderer), null);
        context.registerService(PublishService.class, new ReportPublishService(), null);
        // No caller asks these for anything yet; the board only holds them.
        context.registerService(WidgetFactory.class, new WidgetFactory() { }, null);
        context.registerService(MTExportService.class, new MTExportService() { }, null);
        context.registerService(MTImportService.class, new MTImportService() { }, null);
    }
}
