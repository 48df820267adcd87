package com.appdynamics.android.ant;

import static com.appdynamics.android.Sandbox.calls;
import static com.appdynamics.android.Sandbox.method;
import static com.appdynamics.android.Sandbox.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appdynamics.android.Sandbox;

import java.io.File;
import java.nio.file.Files;
import java.util.jar.JarFile;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Ant task run by Ant from example/build.xml.
 */
public class EUMAgentInjectorTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rewritesJarsAndClassesAndRepointsTheReference() throws Exception {
        File classes = tmp.newFolder("classes");
        Sandbox.compile(classes, Sandbox.androidJar(), Sandbox.clicker("app", "Main"));
        File lib = tmp.newFolder("lib");
        Sandbox.compile(lib, Sandbox.androidJar(), Sandbox.clicker("lib", "Widgets"));
        File libJar = Sandbox.jar(tmp.newFile("widgets.jar"), lib);
        File skipped = tmp.newFolder("skipped");
        Sandbox.compile(skipped, Sandbox.androidJar(), Sandbox.clicker("ads", "Banner"));
        File skippedJar = Sandbox.jar(tmp.newFile("ads.jar"), skipped);
        File out = new File(tmp.getRoot(), "bci");

        StringBuilder antLog = new StringBuilder();
        Project project = Sandbox.antExample(antLog, "classes.dir", classes.getPath(),
                "app.jars", libJar + File.pathSeparator + Sandbox.stubsJar() + File.pathSeparator + skippedJar,
                "excluded.jar", skippedJar.getPath(), "out.dir", out.getPath());

        String[] outputs = ((Path) project.getReference("app.jars")).list();
        assertEquals(3, outputs.length);
        for (String output : outputs) {
            assertEquals(new File(out, "jars"), new File(output).getParentFile());
        }
        assertTrue(antLog.toString().contains("app.jars now: " + String.join(File.pathSeparator, outputs)));
        File rewritten = tmp.newFolder("rewritten");
        try (JarFile jar = new JarFile(outputs[0])) {
            Files.copy(jar.getInputStream(jar.getEntry("lib/Widgets.class")), new File(rewritten, "Widgets.class").toPath());
        }
        assertTrue(calls(method(read(new File(rewritten, "Widgets.class")), "wire"))
                .contains("com/appdynamics/eumagent/runtime/InstrumentationCallbacks.setOnClickListenerCalled"));
        assertArrayEquals(Files.readAllBytes(new File(Sandbox.stubsJar()).toPath()), Files.readAllBytes(new File(outputs[1]).toPath()));
        assertArrayEquals(Files.readAllBytes(skippedJar.toPath()), Files.readAllBytes(new File(outputs[2]).toPath()));

        assertTrue(calls(method(read(new File(classes, "app/Main.class")), "wire"))
                .contains("com/appdynamics/eumagent/runtime/InstrumentationCallbacks.setOnClickListenerCalled"));
        assertTrue(new File(classes, "com/appdynamics/eumagent/runtime/BuildInfo.class").isFile());
        String log = new String(Files.readAllBytes(new File(out, "appdynamics_eum_android_bci.log").toPath()));
        assertTrue(log.contains("Rewriting " + libJar.getAbsolutePath() + " to " + outputs[0]));
        assertTrue(antLog.toString().contains("Rewriting " + libJar.getAbsolutePath() + " to " + outputs[0]));
        assertTrue(antLog.toString().contains("Copying " + skippedJar.getAbsolutePath() + " to " + outputs[2]));
        assertFalse(antLog.toString().contains("Copying " + libJar.getAbsolutePath()));
    }
}
