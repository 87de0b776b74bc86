/*
 * Lazily creates and starts one embedded Felix framework under the class lock, and routes service
 * registration, lookup and tracking through its system bundle context. Every method except
 * isStarted and close calls getContext, so any lookup starts the framework. close stops it and
 * clears the field, and the next call then starts a fresh framework over the same cache folder.
 */
package se.pelrabex.extender;

import java.io.File;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.store.MTStore;

/**
 * The service registry of the program: an embedded OSGi framework, started on first use. The
 * program registers and looks up its services through the framework's own bundle context.
 */
public class ExtensionFramework {

    private static Felix framework;

    public static synchronized BundleContext getContext() {
        if (framework == null) {
            Map<String, Object> config = new HashMap<>();
            File local = new File(System.getProperty("2c8.appdata.local", System.getProperty("java.io.tmpdir")));
            // The cache lives in felix-cache under the local app data folder, or under the temp
            // directory when the property is unset. It is cleaned when the framework object first
            // initializes, so each new instance starts with an empty cache.
            config.put(Constants.FRAMEWORK_STORAGE, new File(local, "felix-cache").getAbsolutePath());
            config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
            // The program registers its own URL handlers; the framework leaves the JVM's factory alone.
            config.put("felix.service.urlhandlers", "false");
            Felix felix = new Felix(config);
            try {
                felix.start();
            } catch (BundleException ex) {
                throw new IllegalStateException("The extension framework did not start", ex);
            }
            // Assigned only after a successful start, so a failed start leaves the field null and
            // the next call tries again.
            framework = felix;
        }
        return framework.getBundleContext();
    }

    public static boolean isStarted() {
        Felix felix = framework;
        // Reads the field into a local without locking. The result is true only while the
        // framework is ACTIVE, and this method never starts one.
        return felix != null && felix.getState() == Bundle.ACTIVE;
    }

    public static <T> T getService(Class<T> clazz) {
        BundleContext context = getContext();
        ServiceReference<T> reference = context.getServiceReference(clazz);
        // When several services exist, the highest-ranked one is taken. The result is null when
        // none is registered or the service has gone away.
        return reference == null ? null : context.getService(reference);
    }

    /** Every registered service of the type, the highest ranked first. */
    public static <T> List<T> getServices(Class<T> clazz) {
        BundleContext context = getContext();
        List<ServiceReference<T>> references;
        try {
            references = new ArrayList<>(context.getServiceReferences(clazz, null));
        } catch (InvalidSyntaxException ex) {
            throw new IllegalStateException(ex);
        }
        // ServiceReference's natural order rises with ranking, so walking backwards puts the
        // highest first. For example, rankings 0, 5 and 10 sort to 0, 5, 10 and come out as 10, 5,
        // 0.
        references.sort(null);
        List<T> services = new ArrayList<>();
        for (int i = references.size() - 1; i >= 0; i--) {
            T service = context.getService(references.get(i));
            // A service unregistered since the lookup gives null and is skipped.
            if (service != null) {
                services.add(service);
            }
        }
        return services;
    }

    /** The registered store, or null before one is registered. */
    public static MTStore getStore() {
        return getService(MTStore.class);
    }

    public static ServiceRegistration<?> registerService(String clazz, Object service, Dictionary<String, ?> properties) {
        return getContext().registerService(clazz, service, properties);
    }

    /** A tracker, not yet open, of the services registered under the class name. */
    public static ServiceTracker createServiceTracker(String className) {
        // The caller must open the tracker before use and close it when done.
        return new ServiceTracker(getContext(), className, null);
    }

    /** Stops the framework, waiting up to 10 s; an interrupt ends the wait and stays set. */
    public static synchronized void close() {
        if (framework != null) {
            try {
                framework.stop();
                // waitForStop returns after 10,000 ms even if stopping is unfinished. The field is
                // cleared in either case, except when stop throws.
                framework.waitForStop(10_000);
            } catch (BundleException ex) {
                throw new IllegalStateException("The extension framework did not stop", ex);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            framework = null;
        }
    }
}
