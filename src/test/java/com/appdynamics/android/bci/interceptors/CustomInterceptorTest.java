/*
 * Checks that an interceptor described in a YAML file and given with -i is loaded alongside the
 * bundled ones. Greeter and its hook class are compiled, the YAML aims hooks at Greeter.greet, and
 * the injector rewrites the classes folder in place. Greeter is then run in its own process and
 * its stdout shows which hooks ran and in what order. A bare unknown name must make the tool fail
 * before it writes anything.
 */
package com.appdynamics.android.bci.interceptors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.appdynamics.android.Sandbox;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An interceptor YAML file given with -i, and an interceptor name that does not exist.
 */
public class CustomInterceptorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Unrewritten, main prints "Hello Ada".
     */
    static final String GREETER = "package app; public class Greeter {"
            + " public String greet(String name) { return \"Hello \" + name; }"
            + " public static void main(String[] args) { System.out.println(new Greeter().greet(\"Ada\")); } }";
    /**
     * Hooks sit in a nested class named after the target method, one static method per
     * instrumentation kind. As the expected output shows, what Enter returns ("scratch") reaches
     * Exit as its third argument, after self and the returned value. Replace supplies the result,
     * and WrapLastArg maps the last argument.
     */
    static final String HOOKS = "package app; public class GreeterHooks { public static class greet {"
            + " public static Object Enter(Object self, Object name) { System.out.println(\"enter \" + name); return \"scratch\"; }"
            + " public static Object Replace(Object self, Object name) { return \"Hi \" + name; }"
            + " public static String WrapLastArg(String name) { return name.toUpperCase(); }"
            + " public static void Exit(Object self, Object returned, Object scratch, Object name) {"
            + "   System.out.println(\"exit \" + returned + \" \" + scratch); } } }";
    /**
     * Owner and path use slash-separated class names, and each method maps to its JVM descriptor,
     * here String to String. The info text is what the tool prints for the feature, and the second
     * test rewrites only the instrumentation list.
     */
    static final String YAML = "feature: GREETINGS\n"
            + "info: Calls to the greeter\n"
            + "targets:\n"
            + "  - ownerObject: app/Greeter\n"
            + "    path: app/GreeterHooks\n"
            + "    instrumentation: [entry, exit]\n"
            + "    methods:\n"
            + "      greet: (Ljava/lang/String;)Ljava/lang/String;\n";

    @Test
    public void anInterceptorFileIsLoadedBesideTheBundledOnes() throws Exception {
        File classes = tmp.newFolder("classes");
        Sandbox.compile(classes, Sandbox.androidJar(), GREETER, HOOKS);
        File yml = tmp.newFile("greetings.yml");
        Files.write(yml.toPath(), YAML.getBytes("UTF-8"));

        File logs = tmp.newFolder();
        Sandbox.Result tool = Sandbox.injector(logs, classes.getPath(), "-i", yml.getPath(), Sandbox.androidJar());

        assertTrue(tool.toString(), tool.out.contains("Calls to the greeter"));
        String log = new String(Files.readAllBytes(new File(logs.listFiles()[0], "appdynamics_eum_android_bci.log").toPath()));
        // Takes the log text between "interceptorFiles=[" and the next "]". The user file must be
        // listed next to the bundled okhttp and httpclientandroidlib files, so -i adds to them
        // rather than replacing them.
        String files = log.substring(log.indexOf("interceptorFiles=["), log.indexOf("]", log.indexOf("interceptorFiles=[")));
        assertTrue(files, files.contains("okhttp") && files.contains("httpclientandroidlib") && files.contains(yml.getPath()));
        Sandbox.Result app = Sandbox.run(Collections.<String>emptyList(), classes.getPath(), "app.Greeter");
        // Trace: Enter prints "enter Ada", the body returns "Hello Ada", Exit prints that value
        // and Enter's "scratch", then main prints the result.
        assertTrue(app.toString(), app.out.contains("enter Ada\nexit Hello Ada scratch\nHello Ada\n"));
    }

    @Test
    public void replaceAndWrapLastArgWithEntryAndExit() throws Exception {
        File classes = tmp.newFolder("classes");
        Sandbox.compile(classes, Sandbox.androidJar(), GREETER, HOOKS);
        File yml = tmp.newFile("greetings.yml");
        // Trace: WrapLastArg turns "Ada" into "ADA", Replace returns "Hi ADA" in place of the
        // body's value, and Exit sees "Hi ADA". Enter still prints the unchanged "Ada".
        Files.write(yml.toPath(), YAML.replace("[entry, exit]", "[entry, wrapLastArg, replace, exit]").getBytes("UTF-8"));

        Sandbox.Result tool = Sandbox.injector(tmp.newFolder(), classes.getPath(), "-i", yml.getPath(), Sandbox.androidJar());

        assertEquals(tool.toString(), 0, tool.exitCode);
        Sandbox.Result app = Sandbox.run(Collections.<String>emptyList(), classes.getPath(), "app.Greeter");
        // assertEquals on the whole output, so no extra hook line may appear.
        assertEquals(app.toString(), "enter Ada\nexit Hi ADA scratch\nHi ADA\n", app.out);
    }

    @Test
    public void anUnknownInterceptorFailsAfterListingTheBundledOnes() throws Exception {
        File classes = tmp.newFolder("classes");
        Sandbox.compile(classes, Sandbox.androidJar(), GREETER);

        // A bare name with no path is looked up among bundled interceptors; the expected error
        // shows ".yml" appended to it.
        Sandbox.Result tool = Sandbox.injector(tmp.newFolder(), classes.getPath(), "-i", "nosuch", Sandbox.androidJar());

        assertNotEquals(0, tool.exitCode);
        assertTrue(tool.toString(), tool.err.contains("No interceptor for: nosuch.yml"));
        String list = tool.out.substring(tool.out.indexOf("Supported Interceptors:"));
        assertTrue(list, list.contains("okhttp: ") && list.contains("httpclientandroidlib: "));
        // The listing shows each interceptor as "name: " text, with no '#' character in it.
        assertFalse(list, list.contains("#"));
        // The failing run must not have written the BuildInfo class into the classes folder.
        assertFalse(new File(classes, "com/appdynamics/eumagent/runtime/BuildInfo.class").exists());
    }
}
