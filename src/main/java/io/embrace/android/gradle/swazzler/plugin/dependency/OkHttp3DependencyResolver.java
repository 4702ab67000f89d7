package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.util.StringUtils;

import java.util.regex.Pattern;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencySet;

/**
 * Adds the Embrace OkHttp3 library only when a set declares a supported OkHttp or Retrofit
 * version.
 */
public class OkHttp3DependencyResolver extends DependencyResolver {

    /* Logger. */
    private static final Logger logger = Logger.newLogger(OkHttp3DependencyResolver.class);

    /* OkHttp3 dependency identifiers. */
    static final String OKHTTP3_GROUP_ID = "com.squareup.okhttp3";
    static final String OKHTTP3_ARTIFACT_ID = "okhttp";

    /* Retrofit dependency identifiers. */
    static final String RETROFIT_GROUP_ID = "com.squareup.retrofit2";
    static final String RETROFIT_ARTIFACT_ID = "retrofit";

    /* Unsupported library versions. */
    static final Pattern OKHTTP3_VERSION_UNSUPPORTED = Pattern.compile("^(([0-2](\\..*)?)|(3\\.[0-2](\\..*)?))$");
    /**
     * OkHttp 0.x to 2.x and 3.0 to 3.2 match as unsupported: "3.2.0" and "2" match, while "3.3.1"
     * and "3.10.0" do not, because the minor digit must be followed by a dot or the end. Retrofit
     * 0.x, 1.x and 2.0 match: "2.0.2" matches, while "2.1.0" and "2.10" do not.
     */
    static final Pattern RETROFIT_VERSION_UNSUPPORTED = Pattern.compile("^(([0-1](\\..*)?)|(2\\.0(\\..*)?))$");

    /* Computed OkHttp3 SDK dependency. */
    final String embraceOkHttp3Sdk;

    /* Whether or not the OkHttp3 SDK has already been imported. */
    boolean didImportDependencies = false;

    /**
     * Creates a new OkHttp3 dependency resolver.
     *
     * @param configStore Swazzler configuration store.
     * @throws ConfigStoreException
     */
    public OkHttp3DependencyResolver(ConfigStore configStore) throws ConfigStoreException {

        super(configStore);

        /* Compute the OkHttp3 SDK dependency from the config store values. */
        this.embraceOkHttp3Sdk = String
                .format("%s:%s:%s",
                        configStore.get("embrace", "libraries", "okhttp3", "group"),
                        configStore.get("embrace", "libraries", "okhttp3", "artifact"),
                        configStore.get("embrace", "libraries", "okhttp3", "version")
                );

    }

    @Override
    public void onPreResolve(final Project project, final DependencySet dependencies) {

        /* Only import the Embrace OkHttp3 SDK dependency once. */
        if (!this.didImportDependencies) {

            // Only the given set is scanned. If nothing matches, the flag stays false and the next
            // set offered is checked.
            if (dependencies.stream().anyMatch(OkHttp3DependencyResolver::shouldAddEmbraceOkHttp3Library)) {

                logger.info("Importing dependency: " + this.embraceOkHttp3Sdk);

                /* Add the Embrace SDK to the dependency set explicitly. */
                dependencies.add(project.getDependencies().create(this.embraceOkHttp3Sdk));

                this.didImportDependencies = true;

                logger.info("Successfully imported dependency: " + this.embraceOkHttp3Sdk);

            }

        }

    }

    /**
     * Decides if the Embrace OkHttp3 library should be added as a dependency.
     *
     * @param dependency Dependency to evaluate.
     * @return Embrace OkHttp3 library should be added.
     */
    static boolean shouldAddEmbraceOkHttp3Library(Dependency dependency) {

        // Either library alone is enough to add the Embrace OkHttp3 library.
        return isSupportedOkHttp3Library(dependency) || isSupportedRetrofitLibrary(dependency);

    }

    /**
     * Decides if the library is a version of OkHttp3 that is supported.
     *
     * @param dependency Dependency to evaluate.
     * @return Dependency is OkHttp3 and supported.
     */
    static boolean isSupportedOkHttp3Library(Dependency dependency) {

        /* Filter to the OkHttp3 library. */
        final String version = dependency.getVersion();

        // A blank version is rejected before the pattern is applied. Group and name must match
        // exactly; "3.12.0" passes and "3.2.0" fails.
        return !StringUtils.isBlank(version) &&
                OkHttp3DependencyResolver.OKHTTP3_GROUP_ID.equals(dependency.getGroup())
                &&
                OkHttp3DependencyResolver.OKHTTP3_ARTIFACT_ID.equals(dependency.getName())
                &&
                !OkHttp3DependencyResolver.OKHTTP3_VERSION_UNSUPPORTED.matcher(version).matches();

    }

    /**
     * Decides if the dependency is a version of Retrofit that is supported.
     *
     * @param dependency Dependency to evaluate.
     * @return Dependency is Retrofit and supported.
     */
    static boolean isSupportedRetrofitLibrary(Dependency dependency) {

        /* Filter to the Retrofit library. */
        final String version = dependency.getVersion();

        // Same rule for Retrofit: "2.9.0" passes, while "2.0.0" fails.
        return !StringUtils.isBlank(version) &&
                OkHttp3DependencyResolver.RETROFIT_GROUP_ID.equals(dependency.getGroup())
                &&
                OkHttp3DependencyResolver.RETROFIT_ARTIFACT_ID.equals(dependency.getName())
                &&
                !OkHttp3DependencyResolver.RETROFIT_VERSION_UNSUPPORTED.matcher(version).matches();

    }

}
