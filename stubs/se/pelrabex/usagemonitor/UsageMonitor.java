/*
 * A shared singleton records start times per feature/detail key and logs elapsed milliseconds when
 * stopped.
 */
package se.pelrabex.usagemonitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * STAND-IN for the usage telemetry service: it logs how long a feature was in use and sends
 * nothing anywhere.
 */
public final class UsageMonitor {

    private static final UsageMonitor MONITOR = new UsageMonitor();
    private final Map<String, Long> started = new ConcurrentHashMap<>();

    public static UsageMonitor getMonitor() {
        return MONITOR;
    }

    public void startMonitoring(String feature, String detail) {
        started.put(feature + '/' + detail, System.currentTimeMillis());
    }

    public void stopMonitoring(String feature, String detail) {
        Long start = started.remove(feature + '/' + detail);
        if (start != null) {
            Logger.getLogger(UsageMonitor.class.getName())
                    .fine(feature + " used for " + (System.currentTimeMillis() - start) + " ms");
        }
    }
}
