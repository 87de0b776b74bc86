package org.dynamicjava.osgi.service_binding_utils;

/**
 * STAND-IN for the dynamicjava service binding utilities (not served by any registry): which
 * services a binding follows, as an OSGi filter.
 */
public class ServiceFilter {

    private final String filter;

    private ServiceFilter(String filter) {
        this.filter = filter;
    }

    public static ServiceFilter forInterface(String interfaceName) {
        return new ServiceFilter("(objectClass=" + interfaceName + ")");
    }

    String getFilter() {
        return filter;
    }
}
