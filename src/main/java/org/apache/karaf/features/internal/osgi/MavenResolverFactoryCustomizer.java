/*
 * Tracks MavenResolverFactory services and reports the preferred one to a listener. Each factory
 * obtained in addingService is stored by its reference. Every tracker callback then reselects
 * under a lock on that map. select passes the new choice to the listener only when it differs, and
 * sends null once none remain.
 */
package org.apache.karaf.features.internal.osgi;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.karaf.features.spi.MavenResolverFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

class MavenResolverFactoryCustomizer implements ServiceTrackerCustomizer<MavenResolverFactory, MavenResolverFactory> {

    private final BundleContext bundleContext;
    private final Consumer<MavenResolverFactory> listener;
    private final Map<ServiceReference<MavenResolverFactory>, MavenResolverFactory> factories = new HashMap<>();
    /**
     * Last factory handed to the listener, compared by identity to suppress repeat notifications.
     */
    private MavenResolverFactory selected;

    MavenResolverFactoryCustomizer(BundleContext bundleContext, Consumer<MavenResolverFactory> listener) {
        this.bundleContext = bundleContext;
        this.listener = listener;
    }

    @Override
    public MavenResolverFactory addingService(ServiceReference<MavenResolverFactory> reference) {
        MavenResolverFactory factory = bundleContext.getService(reference);
        // A null service is neither stored nor tracked, since returning null tells the tracker to
        // ignore the reference.
        if (factory != null) {
            synchronized (factories) {
                factories.put(reference, factory);
                select();
            }
        }
        return factory;
    }

    @Override
    public void modifiedService(ServiceReference<MavenResolverFactory> reference, MavenResolverFactory factory) {
        synchronized (factories) {
            // Reselect because changed properties such as the ranking can reorder the references.
            select();
        }
    }

    @Override
    public void removedService(ServiceReference<MavenResolverFactory> reference, MavenResolverFactory factory) {
        synchronized (factories) {
            factories.remove(reference);
            select();
        }
        // Balances the getService from addingService, done after the factory has left the map.
        bundleContext.ungetService(reference);
    }

    // Picks the factory with the highest-ordered service reference and notifies the listener when it changes.
    private void select() {
        MavenResolverFactory best = factories.isEmpty() ? null : factories.get(Collections.max(factories.keySet()));
        if (best != selected) {
            selected = best;
            listener.accept(best);
        }
    }

}
