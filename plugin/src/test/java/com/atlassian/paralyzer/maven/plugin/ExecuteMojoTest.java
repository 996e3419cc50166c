/*
 * Runs ExecuteMojo with autodetection off, no plugins and skipFork set, and captures its debug log
 * to check how the jvmArgs string becomes command arguments.
 */
package com.atlassian.paralyzer.maven.plugin;

import java.util.ArrayList;
import java.util.List;

import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.codehaus.plexus.classworlds.ClassWorld;
import org.codehaus.plexus.classworlds.realm.ClassRealm;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ExecuteMojoTest {

    @Test
    void eachJvmOptionReachesJavaAsItsOwnArgument() throws Exception {
        final List<String> debug = new ArrayList<>();
        final ExecuteMojo mojo = new ExecuteMojo();
        mojo.setAutodetect(false);
        mojo.setPlugins(List.of());
        mojo.setSkipFork(true);
        // The two spaces are deliberate: the expected text has no empty element between the
        // options, so a run of whitespace must split into exactly two arguments.
        mojo.setJvmArgs("-Xmx256m  -Xss2m");
        mojo.setSession(new MavenSession(null, null, new DefaultMavenExecutionRequest(), null));
        final PluginDescriptor descriptor = new PluginDescriptor();
        descriptor.setClassRealm(new ClassRealm(new ClassWorld(), "plugin", null));
        mojo.setPluginDescriptor(descriptor);
        // Only debug messages go into the list; other levels still print to the console.
        mojo.setLog(new SystemStreamLog() {
            @Override
            public void debug(CharSequence content) {
                debug.add(content.toString());
            }
        });

        mojo.execute();

        // The comma on each side means both options are separate middle elements; printing the
        // list shows every debug line on failure.
        assertTrue(debug.stream().anyMatch(line -> line.startsWith("Run new process") && line.contains(", -Xmx256m, -Xss2m, ")), debug.toString());
    }
}
