/*
 * Base for resolvers that act on a project's dependencies, called with the project and its
 * dependency set before resolution and, optionally, after it. Each resolver keeps the shared
 * configuration store it is given.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.config.ConfigStore;

import org.gradle.api.Project;
import org.gradle.api.artifacts.DependencySet;

/**
 * Acts on a project's dependency sets around dependency resolution.
 */
public abstract class DependencyResolver {

    /* Swazzler configuration store. */
    final ConfigStore configStore;

    /**
     * @param configStore Swazzler configuration store.
     */
    protected DependencyResolver(ConfigStore configStore) {
        // Package-private field, so subclasses in this package read configuration through it.
        this.configStore = configStore;
    }

    /**
     * @param project      Project.
     * @param dependencies Dependencies about to be resolved.
     */
    public abstract void onPreResolve(Project project, DependencySet dependencies);

    /**
     * @param project      Project.
     * @param dependencies Dependencies that were resolved.
     */
    public void onPostResolve(Project project, DependencySet dependencies) {
    }

}
