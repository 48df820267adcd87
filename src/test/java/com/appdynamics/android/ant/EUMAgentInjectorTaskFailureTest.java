package com.appdynamics.android.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.appdynamics.android.Sandbox;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EUMAgentInjectorTaskFailureTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private EUMAgentInjectorTask task(Project project, String jars, String omit) throws Exception {
        project.addReference("jars", new Path(project, jars));
        EUMAgentInjectorTask task = new EUMAgentInjectorTask();
        task.setProject(project);
        if (!omit.equals("classfilespath")) task.setClassFilesPath(tmp.newFolder().getPath());
        if (!omit.equals("jarfilesrefid")) task.setJarFilesRefId(new Reference(project, "jars"));
        if (!omit.equals("outputlocation")) task.setOutputLocation(new File(tmp.getRoot(), "bci/jars").getPath());
        if (!omit.equals("instrumentationjarlocation")) task.setInstrumentationJarLocation(Sandbox.stubsJar());
        if (!omit.equals("androidjarlocation")) task.setAndroidJarLocation(Sandbox.androidJar());
        return task;
    }

    @Test
    public void eachMissingAttributeFailsTheBuild() throws Exception {
        for (String attribute : new String[]{"classfilespath", "jarfilesrefid", "outputlocation",
                "instrumentationjarlocation", "androidjarlocation"}) {
            try {
                task(new Project(), Sandbox.stubsJar(), attribute).execute();
                fail("no failure without " + attribute);
            } catch (BuildException e) {
                assertEquals("Required property " + attribute + " not set.", e.getMessage());
            }
        }
    }

    @Test
    public void aJarThatCannotBeRewrittenFailsTheBuildAndLogsItsCause() throws Exception {
        File missing = new File(tmp.getRoot(), "100%done.jar");
        try {
            task(new Project(), missing.getPath(), "").execute();
            fail("no failure for " + missing);
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Error rewriting " + missing.getAbsolutePath()));
            assertTrue(e.getCause() instanceof FileNotFoundException);
        }
        String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "bci/appdynamics_eum_android_bci.log").toPath()));
        assertTrue(log, log.contains("[ERROR] Error rewriting " + missing.getAbsolutePath()));
        assertTrue(log, log.contains("java.io.FileNotFoundException"));
    }
}
