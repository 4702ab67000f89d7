package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import org.gradle.api.Project;
import org.gradle.api.artifacts.DependencySet;

/**
 * Always adds the Embrace core SDK, with no check of the project's existing dependencies.
 */
public class EmbraceSdkDependencyResolver extends DependencyResolver {

    private static final Logger logger = Logger.newLogger(EmbraceSdkDependencyResolver.class);

    /* Computed Embrace SDK dependency. */
    final String embraceSdk;

    /* Whether or not the Embrace SDK has already been imported. */
    boolean didImportDependencies = false;

    /**
     * Creates a new Embrace SDK dependency resolver.
     *
     * @param configStore Config store.
     */
    public EmbraceSdkDependencyResolver(ConfigStore configStore) throws ConfigStoreException {

        // The coordinate is "group:artifact:version" from three config keys. For example, group
        // "g", artifact "a" and version "1" give "g:a:1".
        super(configStore);

        /* Compute the embrace SDK dependency from the config store values. */
        this.embraceSdk = String
                .format("%s:%s:%s",
                        configStore.get("embrace", "libraries", "core", "group"),
                        configStore.get("embrace", "libraries", "core", "artifact"),
                        configStore.get("embrace", "libraries", "core", "version")
                );

    }

    /**
     * @param project Project,
     * @param dependencies Dependencies about to be resolved.
     */
    @Override
    public void onPreResolve(final Project project, final DependencySet dependencies) {

        /* Only import the Embrace SDK dependency once. */
        if (!this.didImportDependencies) {

            // Since sets are offered api first, the SDK goes into api if that configuration
            // exists, else compile, else implementation.
            logger.info("Importing dependency: " + this.embraceSdk);

            /* Add the embrace SDK to the dependency set. */
            dependencies.add(project.getDependencies().create(this.embraceSdk));

            // The flag is per instance, so the SDK is added at most once across all sets and
            // resolutions.
            this.didImportDependencies = true;

            logger.info("Successfully imported dependency: " + this.embraceSdk);

        }

    }

}
