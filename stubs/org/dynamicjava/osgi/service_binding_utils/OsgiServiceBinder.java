package org.dynamicjava.osgi.service_binding_utils;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * STAND-IN for the dynamicjava service binding utilities (not served by any registry): calls a
 * consumer's setter, found by name, whenever the services that a filter matches change. An array
 * setter gets all current services (an empty array when there are none); any other setter gets
 * the best ranked service, or null.
 */
public class OsgiServiceBinder {

    private final BundleContext context;

    public OsgiServiceBinder(BundleContext context) {
        this.context = context;
    }

    public void bind(Object consumer, String setterName, ServiceFilter filter) {
        Method setter = null;
        for (Method method : consumer.getClass().getMethods()) {
            if (method.getName().equals(setterName) && method.getParameterCount() == 1) {
                setter = method;
            }
        }
        if (setter == null) {
            throw new IllegalArgumentException("No setter " + setterName + " on " + consumer.getClass().getName());
        }
        Method target = setter;
        ServiceTracker<Object, Object> tracker;
        try {
            tracker = new ServiceTracker<Object, Object>(context, context.createFilter(filter.getFilter()), null) {
                @Override
                public Object addingService(ServiceReference<Object> reference) {
                    Object service = super.addingService(reference);
                    update(this, consumer, target, reference, true);
                    return service;
                }

                @Override
                public void modifiedService(ServiceReference<Object> reference, Object service) {
                    update(this, consumer, target, null, false);
                }

                @Override
                public void removedService(ServiceReference<Object> reference, Object service) {
                    super.removedService(reference, service);
                    update(this, consumer, target, reference, false);
                }
            };
        } catch (InvalidSyntaxException ex) {
            throw new IllegalArgumentException(ex);
        }
        tracker.open();
    }

    /**
     * The tracker calls addingService before it counts the new service and removedService after
     * it dropped the old one, so the changed reference is added or left out here by hand.
     */
    private void update(ServiceTracker<Object, Object> tracker, Object consumer, Method setter,
            ServiceReference<Object> changed, boolean adding) {
        List<ServiceReference<Object>> references = new ArrayList<>();
        ServiceReference<Object>[] tracked = tracker.getServiceReferences();
        if (tracked != null) {
            for (ServiceReference<Object> reference : tracked) {
                if (!reference.equals(changed)) {
                    references.add(reference);
                }
            }
        }
        if (adding) {
            references.add(changed);
        }
        references.sort(Collections.reverseOrder());
        Class<?> type = setter.getParameterTypes()[0];
        Object argument;
        if (type.isArray()) {
            Object array = Array.newInstance(type.getComponentType(), references.size());
            for (int i = 0; i < references.size(); i++) {
                Array.set(array, i, context.getService(references.get(i)));
            }
            argument = array;
        } else {
            argument = references.isEmpty() ? null : context.getService(references.get(0));
        }
        try {
            setter.invoke(consumer, argument);
        } catch (IllegalAccessException | InvocationTargetException ex) {
            Logger.getLogger(OsgiServiceBinder.class.getName()).log(Level.SEVERE, "Failed to call " + setter.getName(), ex);
        }
    }
}
