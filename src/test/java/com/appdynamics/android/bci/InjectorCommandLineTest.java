package com.appdynamics.android.bci;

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
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command line tool, run in its own JVM as java -jar runs it.
 */
public class InjectorCommandLineTest {
    private static final String CALLBACK = "com/appdynamics/eumagent/runtime/InstrumentationCallbacks.setOnClickListenerCalled";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File compileClickers(String... classNames) throws Exception {
        File classes = tmp.newFolder("classes");
        String[] sources = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            int dot = classNames[i].lastIndexOf('.');
            sources[i] = "package " + classNames[i].substring(0, dot) + "; public class " + classNames[i].substring(dot + 1)
                    + " { void wire(android.view.View v) { v.setOnClickListener(null); }"
                    + " static class Inner { void wire(android.view.View v) { v.setOnClickListener(null); } } }";
        }
        Sandbox.compile(classes, Sandbox.androidJar(), sources);
        return classes;
    }

    private static boolean rewritten(File classFile) throws Exception {
        return calls(method(read(classFile), "wire")).contains(CALLBACK);
    }

    @Test
    public void excludedGlobsLeaveClassesAsTheyWere() throws Exception {
        File classes = compileClickers("app.gen.deep.Generated", "app.x.Util", "app.x.y.Util", "app.Tab", "app.Table", "app.Main");
        Map<String, byte[]> before = new LinkedHashMap<>();
        for (String name : new String[]{"app/gen/deep/Generated", "app/x/Util", "app/Tab", "app/Main$Inner"}) {
            before.put(name, Files.readAllBytes(new File(classes, name + ".class").toPath()));
        }
        File logs = tmp.newFolder("tmpdir");

        Sandbox.Result run = Sandbox.injector(logs, classes.getPath(), "-x", "app.gen.**", "-x", "app.*.Util",
                "-x", "app.Ta?", "-x", "app.Main$*", Sandbox.androidJar());

        assertEquals(run.toString(), 0, run.exitCode);
        for (Map.Entry<String, byte[]> excluded : before.entrySet()) {
            assertArrayEquals(excluded.getKey(), excluded.getValue(), Files.readAllBytes(new File(classes, excluded.getKey() + ".class").toPath()));
        }
        assertTrue(run.out, run.out.contains("[INFO]  <ClassStreamRewriter> Skipping app/Tab because it is in the exclusion list"));
        assertTrue(rewritten(new File(classes, "app/x/y/Util.class")));
        assertTrue(rewritten(new File(classes, "app/Table.class")));
        assertTrue(rewritten(new File(classes, "app/Main.class")));
        File[] logDirs = logs.listFiles();
        assertEquals(1, logDirs.length);
        assertTrue(logDirs[0].getName().startsWith("Appd-androidbci_"));
        assertTrue(run.out.startsWith("Logs are available at: " + logDirs[0]));
        String log = new String(Files.readAllBytes(new File(logDirs[0], "appdynamics_eum_android_bci.log").toPath()));
        assertTrue(log.contains("Processing: app/Table"));
        assertFalse(run.out.contains("Processing: app/Table"));
    }

    @Test
    public void usageErrorsPrintTheUsageAndInstrumentNothing() throws Exception {
        File classes = compileClickers("app.Main");
        File main = new File(classes, "app/Main.class");
        byte[] before = Files.readAllBytes(main.toPath());
        String[][] usageErrors = {
                {},
                {classes.getPath(), Sandbox.androidJar(), "-i"},
                {classes.getPath(), Sandbox.androidJar(), "-x"},
                {main.getPath(), Sandbox.androidJar()},
        };
        String[] messages = {"no arguments?", "-i: requires argument", "-x: requires argument",
                "path: is not a directory: " + main.getPath()};
        for (int i = 0; i < usageErrors.length; i++) {
            Sandbox.Result run = Sandbox.injector(tmp.newFolder(), usageErrors[i]);
            assertTrue(run.toString(), run.err.contains(messages[i]));
            assertTrue(run.err.contains("usage: java -jar injector.jar <path> [options] [optional libraries...]"));
            assertArrayEquals(before, Files.readAllBytes(main.toPath()));
            assertFalse(new File(classes, "com/appdynamics/eumagent/runtime/BuildInfo.class").exists());
        }
    }
}
