package com.appdynamics.android.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appdynamics.android.Sandbox;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An outputlocation with no parent folder puts the log in the working directory.
 */
public class EUMAgentInjectorTaskBareOutputTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aBareOutputLocationLogsToTheWorkingDirectory() throws Exception {
        File out = new File("eum-bci-test-jars");
        File log = new File("appdynamics_eum_android_bci.log");
        Project project = new Project();
        project.addReference("jars", new Path(project, Sandbox.stubsJar()));
        EUMAgentInjectorTask task = new EUMAgentInjectorTask();
        task.setProject(project);
        task.setClassFilesPath(tmp.newFolder().getPath());
        task.setJarFilesRefId(new Reference(project, "jars"));
        task.setOutputLocation(out.getPath());
        task.setInstrumentationJarLocation(Sandbox.stubsJar());
        task.setAndroidJarLocation(Sandbox.androidJar());
        try {
            task.execute();
            assertEquals(1, out.list().length);
            assertTrue(log.isFile());
        } finally {
            for (File f : out.listFiles()) {
                f.delete();
            }
            out.delete();
            log.delete();
        }
    }
}
