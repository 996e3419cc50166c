/*
 * Resolves the plugin list that every goal shares. execute builds a class loader over the
 * project's chosen classpath scope and, when autodetect is on, scans it for PluginModule subtypes
 * marked AutoLoad. Found plugins are appended to the configured ones, and a Class is loaded for
 * each entry that lacks one. The scope URLs are computed once and cached, so BaseParalyzerCoreMojo
 * reuses the same list for the child's classpath.
 */
package com.atlassian.paralyzer.maven.plugin;

import com.atlassian.paralyzer.api.PluginModule;
import com.atlassian.paralyzer.api.annotations.AutoLoad;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import org.apache.maven.artifact.DependencyResolutionRequiredException;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.BuildPluginManager;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;

@Setter
public class BasePluginsMojo extends AbstractMojo {

    @Component
    protected BuildPluginManager buildPluginManager;

    /**
     * The Maven project.
     */
    @Parameter(defaultValue = "${project}", readonly = true)
    protected MavenProject project;

    /**
     * The Maven session.
     */
    @Parameter(defaultValue = "${session}", readonly = true)
    protected MavenSession session;

    /**
     * The plugin descriptor.
     */
    @Parameter(defaultValue = "${plugin}", readonly = true)
    protected PluginDescriptor pluginDescriptor;

    @Parameter(name = "autodetect", defaultValue = "true")
    protected boolean autodetect;

    @Getter
    @Parameter(name = "plugins")
    protected List<Plugin> plugins;

    /**
     * Matched case-insensitively against SYSTEM, COMPILE, RUNTIME and TEST. When a project is
     * present, any other value fails the build even with autodetect off, because execute always
     * builds the class loader.
     */
    @Parameter(defaultValue = "test", required = true)
    private String classpathScope;

    /**
     * Lazily filled cache: null means not yet computed, while an empty array is a valid result.
     */
    private URL[] classpathUrls;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        try {
            ClassLoader classLoader = getClassLoader();
            // Detection runs before initialization so detected plugins join the list; they already
            // carry their Class, so initialization skips them.
            autoDetectPlugins(classLoader);
            initializePlugins(classLoader);
        } catch (MojoFailureException e) {
            throw e;
        } catch (Throwable e) {
            getLog().error(e);
            throw new MojoExecutionException("Exception was thrown during autodetection", e);
        }
    }

    private ClassLoader getClassLoader() throws MojoFailureException {
        URL[] urls = getUrlsForAutoDetect();
        if (urls.length == 0) {
            // Without project URLs (no project, or no existing entries), plugins are looked up in
            // the plugin's own class loader.
            return BasePluginsMojo.class.getClassLoader();
        }
        // Parent-first delegation to the plugin's loader makes PluginModule and AutoLoad resolve
        // to the plugin's own copies.
        return new URLClassLoader(urls, this.getClass().getClassLoader());
    }

    protected URL[] getUrlsForAutoDetect() throws MojoFailureException {
        if (classpathUrls == null) {
            classpathUrls = createUrlsForClasspathScope();
        }
        return classpathUrls;
    }

    private URL[] createUrlsForClasspathScope() throws MojoFailureException {
        URL[] urls = new URL[]{};
        if (project == null) {
            return urls;
        }
        try {
            getLog().debug("Set classpath scope: " + classpathScope);
            switch (classpathScope.toUpperCase(Locale.ENGLISH)) {
                case "SYSTEM":
                    return getUrlsForScope(project.getSystemClasspathElements());
                case "COMPILE":
                    return getUrlsForScope(project.getCompileClasspathElements());
                case "RUNTIME":
                    return getUrlsForScope(project.getRuntimeClasspathElements());
                case "TEST":
                    return getUrlsForScope(project.getTestClasspathElements());
                default:
                    throw new MojoFailureException("classpathScope must be defined when autodetect is set to true");
            }
        } catch (DependencyResolutionRequiredException e) {
            // Wrapped unchecked; execute turns it into a MojoExecutionException.
            throw new RuntimeException(e);
        }
    }

    private URL[] getUrlsForScope(List<String> classpathElements) {
        return classpathElements.stream()
                .distinct()
                .map(File::new)
                .filter(File::exists)
                .map(file -> {
                    try {
                        return file.toURI().toURL();
                    } catch (MalformedURLException e) {
                        throw new RuntimeException(e);
                    }
                })
                .toArray(URL[]::new);
    }

    private void initializePlugins(ClassLoader classLoader) throws ClassNotFoundException {
        // With autodetect off and no configured plugins the list is empty, not null.
        if (plugins == null) {
            plugins = new ArrayList<>();
        }
        for (Plugin plugin : plugins) {
            if (plugin.getPluginClassInstance() == null) {
                // Loaded and initialized through the scope loader. An unknown name throws
                // ClassNotFoundException.
                plugin.setPluginClassInstance(Class.forName(plugin.getPluginClass(), true, classLoader));
            }
        }
    }

    private void autoDetectPlugins(ClassLoader classLoader) throws MojoFailureException {
        if (autodetect) {
            getLog().info("Autodetect plugins");
            if (plugins == null) {
                plugins = new ArrayList<>();
            } else {
                // Copied before adding, so the configured list is never modified. Configured
                // plugins stay ahead of detected ones, and a class that is both configured and
                // detected appears twice.
                plugins = new ArrayList<>(plugins);
            }
            plugins.addAll(collectPluginsInClasspath(classLoader));
        }
    }

    private List<Plugin> collectPluginsInClasspath(ClassLoader classLoader) {
        return new Reflections(getReflectionConfiguration(classLoader)
                .setScanners(new SubTypesScanner(false))
                .useParallelExecutor())
                .getSubTypesOf(PluginModule.class)
                .stream()
                .filter(aClass -> aClass.getDeclaredAnnotation(AutoLoad.class) != null)
                .map(Plugin::new)
                .collect(Collectors.toList());
    }

    private ConfigurationBuilder getReflectionConfiguration(ClassLoader classLoader) {
        // Identity check against the fallback loader chosen by getClassLoader. In that case the
        // scan uses the context and static loaders plus java.class.path; otherwise it uses the
        // scope loader and its URLs.
        if (classLoader == BasePluginsMojo.class.getClassLoader()) {
            return new ConfigurationBuilder()
                    .addClassLoaders(ClasspathHelper.contextClassLoader(), ClasspathHelper.staticClassLoader())
                    .addUrls(ClasspathHelper.forJavaClassPath());
        }
        return new ConfigurationBuilder()
                .addClassLoaders(classLoader)
                .addUrls(ClasspathHelper.forClassLoader(classLoader));
    }
}
