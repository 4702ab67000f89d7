package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencySet;

/**
 * Adds the Embrace Volley library when Volley is declared in an offered set.
 */
public class VolleyDependencyResolver extends DependencyResolver {

    /* Logger. */
    private static final Logger logger = Logger.newLogger(VolleyDependencyResolver.class);

    /* Volley dependency identifiers. */
    static final String VOLLEY_GROUP_ID = "com.android.volley";
    /**
     * Unlike the OkHttp3 resolver, Volley matching uses group and name only; any version, even a
     * blank one, qualifies.
     */
    static final String VOLLEY_ARTIFACT_ID = "volley";

    /* Computed Volley SDK dependency. */
    final String embraceVolleySdk;

    /* Whether or not the Volley SDK has already been imported. */
    boolean didImportDependencies = false;

    /**
     * Creates a new Volley dependency resolver.
     *
     * @param configStore Swazzler configuration store.
     * @throws ConfigStoreException
     */
    public VolleyDependencyResolver(ConfigStore configStore) throws ConfigStoreException {

        // The coordinate is built from the "volley" config keys as "group:artifact:version".
        super(configStore);

        /* Compute the Volley SDK dependency from the config store values. */
        this.embraceVolleySdk = String
                .format("%s:%s:%s",
                        configStore.get("embrace", "libraries", "volley", "group"),
                        configStore.get("embrace", "libraries", "volley", "artifact"),
                        configStore.get("embrace", "libraries", "volley", "version")
                );

    }

    @Override
    public void onPreResolve(final Project project, final DependencySet dependencies) {

        /* Only import the Embrace Volley SDK dependency once. */
        if (!this.didImportDependencies) {

            // Only the given set is scanned, so Volley declared only in implementation is found
            // when that set is offered after api and compile.
            if (dependencies.stream().anyMatch(VolleyDependencyResolver::shouldAddEmbraceVolleyLibrary)) {

                logger.info("Importing dependency: " + this.embraceVolleySdk);

                /* Add the Embrace SDK to the dependency set explicitly. */
                dependencies.add(project.getDependencies().create(this.embraceVolleySdk));

                // Set only after a successful add, so later sets and resolutions are skipped once
                // the library is in.
                this.didImportDependencies = true;

                logger.info("Successfully imported dependency: " + this.embraceVolleySdk);

            }

        }

    }

    /**
     * Decides if the Embrace Volley library should be added as a dependency.
     *
     * @param dependency Dependency to evaluate.
     * @return Embrace Volley library should be added.
     */
    static boolean shouldAddEmbraceVolleyLibrary(Dependency dependency) {

        /* Filter to the Volley library. */
        return VolleyDependencyResolver.VOLLEY_GROUP_ID.equals(dependency.getGroup())
                &&
                VolleyDependencyResolver.VOLLEY_ARTIFACT_ID.equals(dependency.getName());
    }

}
