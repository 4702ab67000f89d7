package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.config.ConfigStore;

import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Project;
import org.gradle.api.artifacts.ConfigurationContainer;
import org.gradle.api.artifacts.DependencyResolutionListener;
import org.gradle.api.artifacts.DependencySet;
import org.gradle.api.artifacts.ResolvableDependencies;

/**
 * Lets each registered resolver act on the api, compile and implementation dependency sets around
 * Gradle's dependency resolution. It unregisters itself after the first afterResolve.
 */
public class DependencyManager implements DependencyResolutionListener {

    /* Configuration names. */
    static final String CONFIGURATION_API = "api";
    /**
     * Any of these configurations may be absent. The matching field is then null and skipped by
     * both hooks.
     */
    static final String CONFIGURATION_COMPILE = "compile";
    static final String CONFIGURATION_IMPLEMENTATION = "implementation";

    /* Target project. */
    final Project project;

    /* Dependencies added to each resolvable configuration name (i.e. api, implementation, compile). */
    final DependencySet apiDependencies;
    final DependencySet compileDependencies;
    final DependencySet implementationDependencies;

    /* Dependency resolvers queued up to act on the dependency set. */
    final List<DependencyResolver> resolvers = new ArrayList<>();

    /**
     * Creates a new dependency manager.
     *
     * @param configStore Swazzler configuration store.
     * @param project     Target project for managing dependencies.
     */
    public DependencyManager(ConfigStore configStore, Project project) throws DependencyException {

        try {

            /* Validate inputs. */
            if (configStore == null) {
                throw new IllegalArgumentException("Config store is null.");
            }
            if (project == null) {
                throw new IllegalArgumentException("Project is null.");
            }

            // findByName is checked first because it returns null for an absent name, while
            // getByName would throw.
            final ConfigurationContainer configContainer = project.getConfigurations();

            /* Project */
            this.project = project;

            /* API dependencies. */
            this.apiDependencies =
                    configContainer.findByName(CONFIGURATION_API) != null ?
                            configContainer.getByName(CONFIGURATION_API).getDependencies() : null;

            /* COMPILE dependencies */
            this.compileDependencies =
                    configContainer.findByName(CONFIGURATION_COMPILE) != null ?
                            configContainer.getByName(CONFIGURATION_COMPILE).getDependencies() : null;

            /* IMPLEMENTATION dependencies. */
            this.implementationDependencies =
                    configContainer.findByName(CONFIGURATION_IMPLEMENTATION) != null ?
                            configContainer.getByName(CONFIGURATION_IMPLEMENTATION).getDependencies() : null;

        } catch (Exception e) {
            // Null arguments and container lookup failures are all reported as
            // DependencyException.
            throw new DependencyException("An exception was thrown while initializing the DependencyManager.", e);

        }

    }

    /**
     * Registers a dependency resolver with the manager.
     *
     * @param dependencyResolver Dependency resolver to register.
     */
    public synchronized void addDependencyResolver(DependencyResolver dependencyResolver) {

        if (dependencyResolver == null) {
            throw new IllegalArgumentException("Dependency resolver is null.");
        }

        // The list order is the order in which resolvers run.
        this.resolvers.add(dependencyResolver);

    }

    /**
     * Fires for whichever configuration Gradle resolves, but acts on the three sets captured at
     * construction, not on the argument. Each resolver sees api, then compile, then
     * implementation, so a once-only resolver adds to the first present set that qualifies.
     */
    @Override
    public void beforeResolve(final ResolvableDependencies dependencies) {

        /* Iterate over each resolver and allow it to act. */
        this.resolvers.forEach(resolver -> {

            /* api */
            if (this.apiDependencies != null) {
                resolver.onPreResolve(this.project, this.apiDependencies);
            }

            /* compile */
            if (this.compileDependencies != null) {
                resolver.onPreResolve(this.project, this.compileDependencies);
            }

            /* implementation */
            if (this.implementationDependencies != null) {
                resolver.onPreResolve(this.project, this.implementationDependencies);
            }

        });

    }

    /**
     * The post hooks run before the listener is removed. Once the first resolution completes,
     * neither hook fires again for this manager.
     */
    @Override
    public void afterResolve(final ResolvableDependencies dependencies) {

        /* Iterate over each resolver and allow it to act. */
        this.resolvers.forEach(resolver -> {

            /* api */
            if (this.apiDependencies != null) {
                resolver.onPostResolve(this.project, this.apiDependencies);
            }

            /* compile */
            if (this.compileDependencies != null) {
                resolver.onPostResolve(this.project, this.compileDependencies);
            }

            /* implementation */
            if (this.implementationDependencies != null) {
                resolver.onPostResolve(this.project, this.implementationDependencies);
            }

        });

        /* Un-register the dependency manager listener - do not let it be run more than once. */
        this.project.getGradle().removeListener(this);

    }

}
