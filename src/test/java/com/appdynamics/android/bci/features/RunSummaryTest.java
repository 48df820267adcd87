/*
 * Checks the summary the injector prints after rewriting a compiled app folder in which one class,
 * Broken, cannot be rewritten. Left and Right are deleted after compiling so Broken's frames
 * cannot be computed. The test then checks four things: the exit code stays 0, Broken.class is
 * left byte for byte as it was, stdout carries the counts and the failure list, and the log file
 * repeats that summary and names the class it could not process.
 */
package com.appdynamics.android.bci.features;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appdynamics.android.Sandbox;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The run summary of a command line run in which one class cannot be rewritten.
 */
public class RunSummaryTest {
    /**
     * JUnit makes a fresh temporary folder for each test and deletes it afterwards, so the classes
     * and logs folders never leak between runs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void summaryCountsVisitedInstrumentedAndFailedClasses() throws Exception {
        File classes = tmp.newFolder("classes");
        // Compiled against the Android jar so that android.app.Activity resolves for Main.
        Sandbox.compile(classes, Sandbox.androidJar(),
                "package app; public class Main extends android.app.Activity { }",
                Sandbox.clicker("app", "Clicker"),
                "package app; public class Net { int code(java.net.HttpURLConnection c) throws java.io.IOException { return c.getResponseCode(); } }",
                "package app; public class Broken { Object pick(boolean b) { return b ? new Left() : new Right(); } }",
                "package app; class Left { }",
                "package app; class Right { }");
        // Without its two types the frames of Broken cannot be computed, so Broken fails to rewrite.
        new File(classes, "app/Left.class").delete();
        new File(classes, "app/Right.class").delete();
        // Broken's bytes are read before the run so the later assertion can prove a failed class
        // is left unchanged on disk.
        byte[] broken = Files.readAllBytes(new File(classes, "app/Broken.class").toPath());
        File logs = tmp.newFolder();

        Sandbox.Result run = Sandbox.injector(logs, classes.getPath(), Sandbox.androidJar());

        assertEquals(run.toString(), 0, run.exitCode);
        assertArrayEquals(broken, Files.readAllBytes(new File(classes, "app/Broken.class").toPath()));
        // The summary is cut from its first counter line onward; if that line is missing, indexOf
        // returns -1 and substring throws, so the test errors rather than fails.
        String summary = run.out.substring(run.out.indexOf("\t\t - Total number of classes visited"));
        // %-70s left-justifies each label to 70 columns and %-5d pads the count to 5, so 4 renders
        // as "(#4    classes)". The features total uses plain %d and has no "classes" word.
        String[] expected = {
                String.format("\t\t - %-70s(#%-5d classes)", "Total number of classes visited", 4),
                String.format("\t\t - %-70s(#%-5d classes)", "Total number of classes instrumented", 3),
                String.format("\t\t - %-70s(#%-5d classes)", "Total number of classes failed to instrument", 1),
                String.format("\t\t - %-70s(#%d)", "Total number of features discovered", 3),
                String.format("\t\t - %-70s(#%-5d classes)", "Detect Application not responding", 1),
                String.format("\t\t - %-70s(#%-5d classes)", "Network calls using java.net.HttpURLConnection", 1),
                String.format("\t\t - %-70s(#%-5d classes)", "Detect calls from View", 1),
                "\tWe failed to instrument the following classes:\n\t - app/Broken\n"};
        // Only presence is checked, not the order of the lines.
        for (String line : expected) {
            assertTrue(summary, summary.contains(line));
        }
        // The injector writes its log inside a folder it creates under logs; the first entry of
        // that folder is taken.
        String log = new String(Files.readAllBytes(new File(logs.listFiles()[0], "appdynamics_eum_android_bci.log").toPath()));
        // The part of stdout up to the next "[INFO]" tag must also appear in the log.
        assertTrue(log.contains(summary.substring(0, summary.indexOf("[INFO]"))));
        assertTrue(log.contains(expected[expected.length - 1]));
        // The log must also carry the per-class message for the class that failed.
        assertTrue(log, log.contains("Unable to process [app/Broken] for instrumentation."));
    }
}
