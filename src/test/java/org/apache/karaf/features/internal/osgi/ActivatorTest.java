/*
 * Starts an embedded OSGi framework found through ServiceLoader and runs the Activator against its
 * system bundle context. The test then registers fake factories with different service rankings
 * and checks which resolver is published. Each Factory returns itself from create, so assertSame
 * identifies the factory behind the published resolver. published() looks up the current
 * MavenResolver service.
 */
package org.apache.karaf.features.internal.osgi;

import java.util.Dictionary;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.karaf.features.spi.MavenResolver;
import org.apache.karaf.features.spi.MavenResolverFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class ActivatorTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private BundleContext context;

    /**
     * Records the pid passed to create, so the test can check that the configuration pid reached
     * it.
     */
    static class Factory implements MavenResolverFactory, MavenResolver {
        String pid;

        public String getConfigurationPid() {
            return "features.pid";
        }

        public MavenResolver create(Dictionary<String, String> configuration, String pid) {
            this.pid = pid;
            return this;
        }
    }

    @Test
    public void publishesTheSelectedFactorysResolver() throws Exception {
        // Framework storage lives in a temporary folder, so each run starts with an empty bundle
        // cache.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
                .newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.getRoot().getPath()));
        framework.start();
        try {
            context = framework.getBundleContext();
            new Activator().start(context);
            Factory a = new Factory(), b = new Factory(), c = new Factory();
            ServiceRegistration<?> ra = register(a, 1);
            assertSame(a, published());
            assertEquals("features.pid", a.pid);
            ServiceRegistration<?> rb = register(b, 5);
            // b and c share ranking 5, and the test expects b, the earlier registration, to stay
            // published.
            ServiceRegistration<?> rc = register(c, 5);
            assertSame(b, published());
            // This ServiceFactory outranks every other factory, but its getService yields null,
            // and the test expects b to remain published.
            register(new ServiceFactory<Object>() {
                public Object getService(Bundle bundle, ServiceRegistration<Object> r) {
                    return null;
                }

                public void ungetService(Bundle bundle, ServiceRegistration<Object> r, Object s) {
                }
            }, 10);
            assertSame(b, published());
            // Raising c's ranking to 9 modifies the existing registration, and c then outranks b.
            rc.setProperties(FrameworkUtil.asDictionary(Map.of(Constants.SERVICE_RANKING, 9)));
            assertSame(c, published());
            // Removing the factories in turn steps back to b and then to no resolver at all.
            rc.unregister();
            assertSame(b, published());
            rb.unregister();
            ra.unregister();
            assertNull(published());
        } finally {
            framework.stop();
        }
    }

    private ServiceRegistration<?> register(Object factory, int ranking) {
        // The String-keyed overload accepts any Object, which lets the anonymous ServiceFactory be
        // registered under the factory interface.
        return context.registerService(MavenResolverFactory.class.getName(), factory,
                FrameworkUtil.asDictionary(Map.of(Constants.SERVICE_RANKING, ranking)));
    }

    private Object published() {
        // getServiceReference picks the highest-ranked registration, and it returns null when no
        // resolver is published.
        ServiceReference<?> reference = context.getServiceReference(MavenResolver.class.getName());
        return reference == null ? null : context.getService(reference);
    }

}
