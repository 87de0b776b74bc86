/*
 * Exposes one switch of the current repository: whether center-to-center relations are enabled.
 */
package se.pelrabex.extensions.repoconfig;

/**
 * Feature switches of the current repository.
 */
public interface RepositoryConfiguration {

    boolean isCenterCenterRelationsEnabled();
}
