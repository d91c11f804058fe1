package org.apache.karaf.features.spi;

import java.util.Dictionary;

/**
 * Factory creating {@link MavenResolver} instances from a configuration.
 */
public interface MavenResolverFactory {
    /**
     * Returns the default configuration pid used for configuring
     * the maven resolver.
     *
     * @return the default configuration pid
     */
    String getConfigurationPid();

    MavenResolver create(Dictionary<String, String> configuration, String pid);

    /**
     * The pid comes from getConfigurationPid(), so implementations only need to supply the
     * two-argument form.
     */
    default MavenResolver create(Dictionary<String, String> configuration) {
        return create(configuration, getConfigurationPid());
    }

}
