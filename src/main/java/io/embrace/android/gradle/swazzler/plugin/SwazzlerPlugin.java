package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.BaseExtension;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.YamlConfigStoreSource;
import io.embrace.android.gradle.swazzler.plugin.dependency.DependencyManager;
import io.embrace.android.gradle.swazzler.plugin.dependency.EmbraceSdkDependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.dependency.OkHttp3DependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.dependency.VolleyDependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * Gradle plugin that wires dependency injection and the swazzle transform into an Android build.
 * One config store is shared by every resolver and by the transform.
 */
public final class SwazzlerPlugin implements Plugin<Project> {

    /* Logger. */
    private static final Logger logger = Logger.newLogger(SwazzlerPlugin.class);

    /* Property key for Android plugin extension plugin. */
    static final String PROPERTY_KEY_ANDROID = "android";

    /* Plugin configuration. */
    static final String CONFIG_DEFAULT_FILE = "/config/default.yaml";

    /* Configuration store with settings for the plugin. */
    final ConfigStore configStore = new ConfigStore();

    /**
     * Default constructor.
     */
    public SwazzlerPlugin() throws SwazzlerException {

        // Any failure reading or parsing the bundled default config aborts construction, so an
        // instance never holds a store without its default values.
        try {

            /* Load the config store with the default configuration values. */
            configStore.load(
                    new YamlConfigStoreSource(FileUtils.readFileFromResources(CONFIG_DEFAULT_FILE)));

        } catch (Exception e) {
            throw new SwazzlerException("Failed to initialize SwazzlerPlugin.", e);
        }

    }

    /**
     * @param target Project instance to link swazzling into the build process.
     */
    @Override
    public void apply(Project target) throws SwazzlerException {

        logger.info("Linking Embrace.io swazzling operations into build process.");

        try {

            // The Android plugin's "android" extension must already exist on the project; a value
            // that is not a BaseExtension fails this cast.
            final BaseExtension androidExtension = (BaseExtension) target.getProperties().get(PROPERTY_KEY_ANDROID);

            /* Create the dependency manager. */
            final DependencyManager dependencyManager = new DependencyManager(this.configStore, target);

            logger.info("Registering dependency resolvers.");

            /* Register resolvers. The configuration store config must be present to correctly query sdk dependencies. */
            dependencyManager.addDependencyResolver(new OkHttp3DependencyResolver(this.configStore));
            // Resolvers are invoked in this registration order for each configuration set. All of
            // them read the store loaded in the constructor.
            dependencyManager.addDependencyResolver(new EmbraceSdkDependencyResolver(this.configStore));
            dependencyManager.addDependencyResolver(new VolleyDependencyResolver(this.configStore));

            /* Set the dependency manager as a dependency resolution listener for the project. */
            target.getGradle().addListener(dependencyManager);

            logger.info("Successfully registered dependency resolvers.");
            logger.info("Registering Swazzle transform.");

            /* Register the swazzle transform. */
            androidExtension.registerTransform(new SwazzleTransform(this.configStore, androidExtension));

            logger.info("Successfully registered Swazzle transform.");

        } catch (Exception e) {
            // Any failure here, including a missing Android extension, is rethrown as
            // SwazzlerException and stops the plugin from applying.
            throw new SwazzlerException("An exception was thrown while establishing the swazzler process.", e);
        }

        logger.info("Successfully linked Embrace.io swazzling operations into build process.");

    }

}
