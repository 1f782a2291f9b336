/*
 * Builds a class loader that finds a marry.properties carrying a bStats plug-in id ahead of any
 * other, starts the plugin through it, and checks that bStats wrote its config with a server UUID.
 */
package dev.cynedor.marry.bukkit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Job 32: a build with a bStats plug-in id sets up metrics.
 */
class MetricsTest extends PluginHarness {

    @Test
    void job32MetricsStartWhenTheBuildCarriesAnId() throws Exception {
        Path build = Files.createDirectories(root.resolve("build"));
        Files.writeString(build.resolve("marry.properties"), "plugin.version=1.0.0\nbstats.plugin.id=4242\n");
        start(builtWith(build));
        // A serverUuid in the bStats config under the test root is taken as the sign that metrics
        // started.
        assertTrue(Files.readString(root.resolve("plugins/bStats/config.yml")).contains("serverUuid"));
    }

    /**
     * The plug-in's classes and libraries as a jar built with that marry.properties would hold them.
     */
    private static ClassLoader builtWith(Path properties) throws Exception {
        // Three entries: the folder holding the written file, the plugin's own code location, and
        // the location of the bundled Metrics class.
        URL[] urls = {properties.toUri().toURL(), MarryPlugin.class.getProtectionDomain().getCodeSource().getLocation(),
            Class.forName("dev.cynedor.marry.libs.bstats.bukkit.Metrics").getProtectionDomain().getCodeSource().getLocation()};
        return new URLClassLoader(urls, MetricsTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> found = findLoadedClass(name);
                    // Plugin classes are loaded child-first, so they are defined by this loader
                    // and read its resources; one not found here, and every other class, falls
                    // back to the parent.
                    if (found == null && name.startsWith("dev.cynedor.marry.")) {
                        try {
                            found = findClass(name);
                        } catch (ClassNotFoundException notHere) {
                            // the parent's, then
                        }
                    }
                    return found != null ? found : super.loadClass(name, resolve);
                }
            }

            @Override
            public URL getResource(String name) {
                // Resources are looked up here first, so the written marry.properties wins over
                // any on the test class path.
                URL own = findResource(name);
                return own != null ? own : super.getResource(name);
            }
        };
    }
}
