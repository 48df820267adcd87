package com.appdynamics.android.bci;

import static com.appdynamics.android.Sandbox.calls;
import static com.appdynamics.android.Sandbox.method;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appdynamics.android.Sandbox;
import com.appdynamics.android.bci.util.ClassUtil;
import com.appdynamics.android.logging.BCILogger;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

/**
 * The programmatic call: several input jars rewritten into one output stream.
 */
public class InstrumentJarTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File jarWith(String name, String className, String shared) throws Exception {
        File dir = tmp.newFolder();
        Sandbox.compile(dir, Sandbox.androidJar(), Sandbox.clicker(name, className));
        Files.write(new File(dir, "shared.txt").toPath(), shared.getBytes(StandardCharsets.UTF_8));
        return Sandbox.jar(tmp.newFile(name + ".jar"), dir);
    }

    @Test
    public void writesSeveralJarsIntoOneOpenStreamSkippingDuplicates() throws Exception {
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        BCILogger.setBciLogger(new BCILogger.MultiLogger(tmp.newFolder()) {
            @Override
            protected void _log(Level level, String msg) {
                log.add(msg);
            }
        });
        File first = jarWith("one", "A", "first");
        File second = jarWith("two", "B", "second");
        ClassUtil classUtil = ClassUtil.Factory.createClassUtil(new URL[]{new File(Sandbox.androidJar()).toURI().toURL()});
        Injector injector = new Injector(classUtil, new InjectorConfig());
        File out = tmp.newFile("all.jar");

        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(out))) {
            injector.instrumentJar(jos, first);
            injector.instrumentJar(jos, second);
            jos.putNextEntry(new JarEntry("after.txt"));
        }

        try (JarFile jar = new JarFile(out)) {
            assertEquals(4, Collections.list(jar.entries()).size());
            assertEquals("first", new String(jar.getInputStream(jar.getEntry("shared.txt")).readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(jar.getEntry("after.txt") != null);
            for (String entry : new String[]{"one/A.class", "two/B.class"}) {
                ClassNode cn = new ClassNode();
                new ClassReader(jar.getInputStream(jar.getEntry(entry))).accept(cn, 0);
                assertTrue(calls(method(cn, "wire")).contains("com/appdynamics/eumagent/runtime/InstrumentationCallbacks.setOnClickListenerCalled"));
            }
        }
        assertTrue(log.toString(), log.contains(" <Injector> duplicate file shared.txt ignoring in jar."));
    }
}
