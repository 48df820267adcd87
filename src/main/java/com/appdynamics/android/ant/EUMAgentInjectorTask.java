/*
 * Runs bytecode instrumentation as an Ant task. It checks its required attributes, prepares the
 * output directory, routes BCI logging into the Ant log, and builds one class path from the
 * referenced jars, android.jar and the class-file directory. Each referenced jar is then either
 * rewritten by an Injector or copied unchanged to its own output location. The jar reference is
 * replaced by a Path of those outputs so later targets see them, and the class-file directory is
 * instrumented in place with extra generated classes added to it. Ant fills in attributes and
 * nested elements before execute runs, and execute is the only method that does the work.
 */
package com.appdynamics.android.ant;

import com.appdynamics.android.bci.Injector;
import com.appdynamics.android.bci.InjectorConfig;
import com.appdynamics.android.bci.util.ClassUtil;
import com.appdynamics.android.logging.BCILogger;
import com.appdynamics.android.util.BuildUtils;
import com.appdynamics.android.util.OutputLocator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;
import org.apache.tools.ant.types.ResourceCollection;
import org.apache.tools.ant.types.resources.FileResource;

/** Ant task that instruments the project's jars and class files. */
public class EUMAgentInjectorTask extends Task {

    // parameter variables
    private String classFilesPath;
    /**
     * Ant reference id that must resolve to a resource collection of jar files; after a successful
     * execute the same id points at the output jars instead.
     */
    private Reference jarFilesRefId;
    /**
     * Directory that receives the output jars; its parent directory also holds the log files.
     */
    private String outputLocation;
    /**
     * This jar is always copied and never rewritten; see shouldDoBCIOn.
     */
    private String instrumentationJarLocation;
    /**
     * Used only to extend the class path for class lookups, and it is logged.
     */
    private String androidJarLocation;
    /**
     * Nested filesets: a jar whose absolute path matches a file in any of them is copied instead
     * of instrumented.
     */
    private List<FileSet> fileSetsToExclude = new ArrayList<FileSet>();
    private List<Interceptor> interceptorList = new ArrayList<>();

    public void setClassFilesPath(String path) {
        this.classFilesPath = path;
    }

    public void setJarFilesRefId(Reference refId) {
        this.jarFilesRefId = refId;
    }

    public void setOutputLocation(String location) {
        this.outputLocation = location;
    }

    public void setInstrumentationJarLocation(String location) {
        this.instrumentationJarLocation = location;
    }

    public void setAndroidJarLocation(String location) {
        this.androidJarLocation = location;
    }

    /**
     * Ant calls this once for each nested fileset element.
     */
    public void add(FileSet set) {
        this.fileSetsToExclude.add(set);
    }

    /**
     * Nested interceptor element; only its file attribute is used, and it is passed as is to
     * InjectorConfig.addInterceptorFiles.
     */
    public static class Interceptor{
        String file;

        public void setFile(String file) {
            this.file = file;
        }

        public String getFile() {
            return this.file;
        }
    }
    /**
     * Ant calls this for each nested interceptor element and then sets attributes on the returned
     * object, so the list holds the same instance that later receives its file value.
     */
    public Interceptor createInterceptor() {
        Interceptor interceptor = new Interceptor();
        interceptorList.add(interceptor);
        return interceptor;
    }

    /**
     * Log Ant-relevant messages to log dir and to the Ant log
     */
    private class AntLogger extends BCILogger.MultiLogger {
        /**
         * This is an inner class, so it can call the outer getLogDir; construction fails with a
         * BuildException when the log directory cannot be created.
         */
        protected AntLogger() throws FileNotFoundException {
            super(getLogDir());
        }

        @Override
        protected void _log(BCILogger.Level level, String msg) {
            // Forwards each message to the Ant log at the matching Ant priority.
            EUMAgentInjectorTask.this.log(msg, asInt(level));
        }
    }

    /**
     * Maps BCI log levels to Ant message priorities: TRACE becomes verbose, and any level not
     * listed falls back to info.
     */
    private static int asInt(BCILogger.Level level) {
        switch(level) {
            case TRACE:
                return Project.MSG_VERBOSE;
            case DEBUG:
                return Project.MSG_DEBUG;
            case INFO:
                return Project.MSG_INFO;
            case WARN:
                return Project.MSG_WARN;
            case ERROR:
                return Project.MSG_ERR;
            default:
                return Project.MSG_INFO;
        }
    }

    private File getLogDir() {
        // For example, an output location of build/bci/jars places the logs in build/bci, and
        // a bare name such as jars places them in the working directory.
        File outputDir = new File(this.outputLocation).getAbsoluteFile().getParentFile();
        // An existing directory is reused; if a missing directory cannot be created, the build
        // stops.
        if (!outputDir.exists() && !outputDir.mkdirs()) {
            throw new BuildException("Unable to create directory: " + outputDir);
        } else {
            return outputDir;
        }
    }

    public void init() throws BuildException {

    }

    public void execute() throws BuildException {
        // Fails fast with a BuildException that names the first required attribute that is unset.
        checkPreconditions();

        // prepare the output folder
        File outputDir = new File(this.outputLocation);
        try {
            BuildUtils.prepareOutputDirectory(outputDir);
        } catch (Exception e) {
            throw new BuildException("Error preparing output directory", e);
        }

        try {
            // Installed before the Injector is built, because the Injector constructor already
            // logs through BCILogger.
            BCILogger.setBciLogger(new AntLogger());
        } catch (FileNotFoundException e) {
            throw new BuildException(e);
        }

        // Resolved against the current project; anything other than a resource collection goes to
        // the else branch at the end.
        Object o = this.jarFilesRefId.getReferencedObject(this.getProject());
        File classFilesPathFile = new File(this.classFilesPath);
        if (o instanceof ResourceCollection) {
            ResourceCollection c = (ResourceCollection) o;
            Iterator i = c.iterator();
            List<File> jarFiles = new ArrayList<File>();
            List<URL> classPathsAsURLS = new ArrayList<URL>();
            try {
                while (i.hasNext()) {
                    Object obj = i.next();
                    // Each resource becomes a File built from its string form, and the same file
                    // is also put on the class path.
                    File file = new File(obj.toString());
                    jarFiles.add(file);
                    classPathsAsURLS.add(file.toURI().toURL());
                }
                // The class path order is the referenced jars first, then android.jar, then the
                // class-file directory.
                File androidJarFile = new File(androidJarLocation);
                classPathsAsURLS.add(androidJarFile.toURI().toURL());
                classPathsAsURLS.add(classFilesPathFile.toURI().toURL());
            } catch (MalformedURLException e) {
                throw new BuildException(e);
            }
            URL[] urls = classPathsAsURLS.toArray(new URL[classPathsAsURLS.size()]);
            // This single ClassUtil is handed to the Injector, which passes it on to its tracking
            // features.
            ClassUtil classUtil = ClassUtil.Factory.createClassUtil(urls);

            InjectorConfig config = new InjectorConfig();

            if (interceptorList.size() > 0){
                for (Interceptor interceptor: interceptorList){
                    config.addInterceptorFiles(interceptor.file);
                }
            }

            Injector injector = new Injector(classUtil, config);
            injector.printStartSummary();

            // Let's give each input jar file an output file location
            OutputLocator locator = new OutputLocator(new File(this.outputLocation));
            // LinkedHashMap keeps the jars in input order, so the rebuilt path lists the outputs
            // in the same order as the inputs.
            Map<File, File> inputToOutputFileMap = new LinkedHashMap<File, File>();
            for (File f : jarFiles) {
                // getOutputLocation is called once per jar, and each input is bound to the value
                // returned for it.
                inputToOutputFileMap.put(f, locator.getOutputLocation());
            }


            // Collects the output jar of every input, whether it was rewritten or copied.
            Path newPath = new Path(this.getProject());
            BCILogger bciLogger = BCILogger.getBciLogger();

            bciLogger.info("Location of android.jar = %s", androidJarLocation);

            for (File f : jarFiles) {
                File outputFile = inputToOutputFileMap.get(f);
                Path path = new Path(this.getProject());
                path.setLocation(outputFile);
                newPath.add(path);
                // Excluded jars and the instrumentation jar take the copy branch instead of being
                // rewritten.
                if (shouldDoBCIOn(f)) {
                    bciLogger.info("Rewriting %s to %s",
                            f.getAbsoluteFile(),
                            outputFile.getAbsoluteFile());
                    try {
                        injector.instrumentJar(outputFile, f);
                    } catch (Throwable e) {
                        handleFatalException("Error rewriting " + f.getAbsoluteFile() + " to " + outputFile.getAbsoluteFile() + ": " + e.getMessage(), e);
                    }
                } else {
                    // lets copy the file instead
                    bciLogger.info("Copying %s to %s",
                            f.getAbsoluteFile(),
                            outputFile.getAbsoluteFile());
                    try {
                        BuildUtils.copyFile(outputFile, f);
                    } catch (Throwable e) {
                        handleFatalException("Error copying " + f.getAbsoluteFile() + " to " + outputFile.getAbsoluteFile() + ": " + e.getMessage(), e);
                    }
                }
            }
            // The original reference is replaced only after every jar succeeded, because any
            // failure throws before this line is reached.
            this.getProject().addReference(jarFilesRefId.getRefId(), newPath);
            try {
                // Class files are rewritten inside their own directory, and the extra classes are
                // then added there; a RuntimeException from writeExtraClassesIntoDirectory is not
                // caught here and propagates unchanged.
                injector.instrumentClassFiles(classFilesPathFile);
                injector.writeExtraClassesIntoDirectory(classFilesPathFile);
                injector.printRunSummary();
            } catch (IOException e) {
                handleFatalException("Error performing byte code injection", e);
            }
        } else {
            throw new BuildException("jarFilesRefId is not a resource collection");
        }
    }

    /**
     * All five attributes must be set; interceptors are optional and are only logged.
     */
    private void checkPreconditions() throws BuildException {
        throwIfNull(this.classFilesPath, "classfilespath");
        throwIfNull(this.instrumentationJarLocation, "instrumentationjarlocation");
        throwIfNull(this.androidJarLocation, "androidjarlocation");
        throwIfNull(this.jarFilesRefId, "jarfilesrefid");
        throwIfNull(this.outputLocation, "outputlocation");
        log("Path to class files: " + this.classFilesPath);
        log("Path to instrumentation jar: " + instrumentationJarLocation);
        log("Path to Android jar: " + androidJarLocation);

        if (this.interceptorList.size() > 0) {
            StringBuilder sb = new StringBuilder("Interceptors to use:");
            sb.append(System.lineSeparator());
            for (Interceptor interceptor : this.interceptorList) {
                sb.append("  - ").append(interceptor.file).append(System.lineSeparator());
            }
            log(sb.toString());
        }
    }

    private void throwIfNull(Object value, String prop) throws BuildException {
        if (value == null) {
            throw new BuildException("Required property " + prop + " not set.");
        }
    }

    /**
     * Always throws after recording the message and cause in the BCI log, and the loops in execute
     * rely on that to stop.
     */
    private void handleFatalException(String message, Throwable e) throws BuildException {
        BCILogger.getBciLogger().error(e, message);
        throw new BuildException(message, e);
    }

    private boolean shouldDoBCIOn(File f) {
        File instrumentationJar = new File(this.instrumentationJarLocation);
        // Matching compares absolute path strings.
        if (f.getAbsolutePath().equals(instrumentationJar.getAbsolutePath())) {
            return false;
        }
        // Every exclusion fileset is scanned again for each jar, and only file resources are
        // compared. For example, a fileset that includes libs/ads.jar makes that jar be copied
        // rather than rewritten.
        for (FileSet fs : this.fileSetsToExclude) {
            Iterator resourceIterator = fs.iterator();
            while (resourceIterator.hasNext()) {
                Object resource = resourceIterator.next();
                if (resource instanceof FileResource) {
                    File resourceFile = ((FileResource) resource).getFile();
                    if (resourceFile.getAbsolutePath().equals(f.getAbsolutePath())) {
                        return false;
                    }
                }
            }
        }

        return true;
    }



}
