/*
 * Tests the plugin's dependency handling on in-memory Gradle projects. Each project gets the java
 * plugin and the declared implementation dependencies, plus a dependency manager holding the three
 * resolvers registered as a Gradle listener. Resolving compileClasspath then triggers the
 * resolvers, and each test reads back the coordinates declared in a configuration. A last test
 * checks that applying the plugin to a project without the Android plugin fails with
 * SwazzlerException.
 */
package io.embrace.android.gradle.swazzler.plugin;

import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.plugin.dependency.DependencyManager;
import io.embrace.android.gradle.swazzler.plugin.dependency.EmbraceSdkDependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.dependency.OkHttp3DependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.dependency.VolleyDependencyResolver;

import java.util.List;
import java.util.stream.Collectors;

import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Test;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SwazzlerPluginTest {

    /**
     * ExampleBuildTest reuses these coordinates when checking the real build's dependency report.
     */
    static final String CORE = "io.embrace:embrace-android-core:1.0.0";
    static final String OKHTTP3 = "io.embrace:embrace-android-okhttp3:1.0.0";
    static final String VOLLEY = "io.embrace:embrace-android-volley:1.0.0";

    /* Declares the dependencies in implementation and resolves the compile class path with the plugin's resolvers listening. */
    static Project resolve(String... implementation) throws Exception {

        final Project project = ProjectBuilder.builder().build();
        // The java plugin supplies the implementation and compileClasspath configurations that the
        // tests rely on.
        project.getPluginManager().apply("java");
        for (String dependency : implementation) {
            project.getDependencies().add("implementation", dependency);
        }

        final SwazzlerPlugin plugin = new SwazzlerPlugin();
        final DependencyManager dependencyManager = new DependencyManager(plugin.configStore, project);
        dependencyManager.addDependencyResolver(new OkHttp3DependencyResolver(plugin.configStore));
        dependencyManager.addDependencyResolver(new EmbraceSdkDependencyResolver(plugin.configStore));
        dependencyManager.addDependencyResolver(new VolleyDependencyResolver(plugin.configStore));
        project.getGradle().addListener(dependencyManager);

        // Resolving this configuration fires the resolution events the registered manager listens
        // for.
        project.getConfigurations().getByName("compileClasspath").getResolvedConfiguration();
        return project;

    }

    static List<String> declared(Project project, String configuration) {
        // A dependency without a version is shown with the text "null" in its place, for example
        // "g:n:null".
        return project.getConfigurations().getByName(configuration).getDependencies().stream()
                .map(dependency -> dependency.getGroup() + ":" + dependency.getName() + ":" + dependency.getVersion())
                .collect(Collectors.toList());
    }

    @Test
    public void coreLandsOnceInFirstPresentSet() throws Exception {

        final Project project = resolve();

        // Comparing against a one-element list shows that core was added exactly once, to compile,
        // and that nothing else was added there.
        assertEquals(singletonList(CORE), declared(project, "compile"));
        assertFalse(declared(project, "implementation").contains(CORE));

    }

    @Test
    public void okHttp3LandsForSupportedVersionsOnly() throws Exception {

        // 3.10.0 is accepted while 3.2.0 below is rejected, so versions are compared by number and
        // not as text. Retrofit 2.1.0 is accepted too.
        for (String supported : new String[]{"com.squareup.okhttp3:okhttp:3.12.0", "com.squareup.okhttp3:okhttp:3.10.0",
                "com.squareup.retrofit2:retrofit:2.1.0"}) {
            assertTrue(supported, declared(resolve(supported), "implementation").contains(OKHTTP3));
        }
        // Rejected cases: okhttp versions below the accepted range, a bare "2", older Retrofit, a
        // missing version, and the older com.squareup.okhttp group.
        for (String unsupported : new String[]{"com.squareup.okhttp3:okhttp:3.2.0", "com.squareup.okhttp3:okhttp:2",
                "com.squareup.retrofit2:retrofit:2.0.2", "com.squareup.okhttp3:okhttp", "com.squareup.okhttp:okhttp:3.12.0"}) {
            final Project project = resolve(unsupported);
            assertFalse(unsupported, declared(project, "implementation").contains(OKHTTP3));
            // Checking compile as well shows that the artifact was not added to a different
            // configuration instead.
            assertFalse(unsupported, declared(project, "compile").contains(OKHTTP3));
        }

    }

    @Test
    public void volleyLandsWhenVolleyIsDeclared() throws Exception {

        assertTrue(declared(resolve("com.android.volley:volley:1.1.1"), "implementation").contains(VOLLEY));
        // volley-extra does not count, so a name that merely starts with "volley" is not a match.
        assertFalse(declared(resolve("com.android.volley:volley-extra:1.1.1"), "implementation").contains(VOLLEY));

    }

    @Test(expected = SwazzlerException.class)
    public void applyWithoutAndroidPluginFails() {
        // A plain ProjectBuilder project has no Android plugin applied.
        new SwazzlerPlugin().apply(ProjectBuilder.builder().build());
    }

}
