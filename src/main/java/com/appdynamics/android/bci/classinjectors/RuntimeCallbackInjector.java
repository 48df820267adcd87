/*
 * Copies the compiled bytes of chosen runtime classes, together with their nested member classes,
 * from the plugin's own class path into a build's classes directory. Callers first register
 * classes by name with addClassToInject, which loads each one and gathers its nested classes into
 * a shared set. writeRuntimeCallbacks then reads each class's .class resource and writes it out at
 * the matching package path.
 */
package com.appdynamics.android.bci.classinjectors;

import com.appdynamics.android.logging.BCILogger;
import com.appdynamics.android.util.BuildUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class RuntimeCallbackInjector {
    protected final BCILogger logger = BCILogger.getLoggerFor(getClass());
    /**
     * Loaded classes to copy; because this is a set, a class registered twice, directly or as a
     * nested class, is written only once.
     */
    private final Set<Class> classesToInject;

    public RuntimeCallbackInjector() {
        classesToInject = new HashSet<Class>();
    }

    /**
     * Accepts internal or dotted names, e.g. "a/b/C" becomes "a.b.C". A null name is ignored, and
     * a class that fails to load surfaces as a RuntimeException.
     */
    public void addClassToInject(String className) {
        if (className == null) {
            return;
        }
        className = className.replace('/', '.');
        ClassLoader classLoader = getClass().getClassLoader();
        try {
            Class mainClassToInject = classLoader.loadClass(className);
            recursivelyAddClasses(mainClassToInject);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void recursivelyAddClasses(Class rootClass) {
        classesToInject.add(rootClass);
        // getDeclaredClasses returns only member classes, so anonymous and local classes are not
        // copied.
        Class[] allClassesToInject = rootClass.getDeclaredClasses();
        for (Class classToInject : allClassesToInject) {
            recursivelyAddClasses(classToInject);
        }
    }

    public void writeRuntimeCallbacks(File classesDirectory ) throws IOException {
        logger.info("Starting to inject runtime callbacks");
        for (Class classToInject : classesToInject) {
            logger.info("Injecting: %s", classToInject.getName());
            InputStream in = null;
            FileOutputStream out = null;
            try {
                // A nested class keeps its dollar name, e.g. a.b.C$D maps to a/b/C$D.class.
                String classAsPath = classToInject.getName().replace('.', '/') + ".class";
                logger.info("  as path: %s", classAsPath);
                in = classToInject.getClassLoader().getResourceAsStream(classAsPath);
                if (in == null) {
                    throw new RuntimeException("Failed to open stream to inject class '" + classAsPath + "', if you have the Gradle Daemon enabled, please reset it.");
                }
                File file = new File(classesDirectory.getAbsolutePath() + File.separator + classAsPath);
                if (!file.getParentFile().exists()) {
                    if (!file.getParentFile().mkdirs()) {
                        throw new IOException("Unable to create parent directory: " + file.getParentFile());
                    }
                }
                out = new FileOutputStream(file);
                int len;
                byte[] buffer = new byte[1024];
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } catch (Exception ex) {
                throw new IOException(ex);
            } finally {
                if (out != null) {
                    BuildUtils.closeQuietly(out);
                }
                if (in != null) {
                    BuildUtils.closeQuietly(in);
                }
            }
        }
    }
}
