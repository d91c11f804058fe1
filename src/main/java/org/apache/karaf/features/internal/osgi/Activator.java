/*
 * Tracks MavenResolverFactory services with a ServiceTracker and keeps a single MavenResolver
 * service registered, built from whichever factory the customizer reports. The customizer calls
 * publish with the chosen factory or null, and publish swaps the registration to match. stop
 * closes the tracker.
 */
package org.apache.karaf.features.internal.osgi;

import java.util.Hashtable;

import org.apache.karaf.features.spi.MavenResolver;
import org.apache.karaf.features.spi.MavenResolverFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

public class Activator implements BundleActivator {

    private ServiceTracker<MavenResolverFactory, MavenResolverFactory> tracker;
    private ServiceRegistration<MavenResolver> registration;

    @Override
    public void start(BundleContext context) {
        tracker = new ServiceTracker<>(context, MavenResolverFactory.class,
                new MavenResolverFactoryCustomizer(context, factory -> publish(context, factory)));
        tracker.open();
    }

    @Override
    public void stop(BundleContext context) {
        tracker.close();
    }

    // Called by the customizer, under its lock, whenever the selected factory changes.
    private void publish(BundleContext context, MavenResolverFactory factory) {
        // The old registration is withdrawn before any new one is made, so at most one resolver is
        // registered at a time.
        if (registration != null) {
            registration.unregister();
            registration = null;
        }
        if (factory != null) {
            // The resolver is built from an empty configuration and registered with no properties,
            // so it carries no service ranking.
            registration = context.registerService(MavenResolver.class, factory.create(new Hashtable<>()), null);
        }
    }

}
