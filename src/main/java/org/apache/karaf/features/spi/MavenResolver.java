package org.apache.karaf.features.spi;

/**
 * Resolver of maven artifacts, created by a {@link MavenResolverFactory}.
 */
public interface MavenResolver {
}
