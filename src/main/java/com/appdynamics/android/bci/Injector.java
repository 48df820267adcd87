/*
 * Drives the bytecode rewriting. The constructor assembles an ordered chain of class-visitor
 * factories (JSR inlining, network, lifecycle, listener and other tracking, then build-id
 * injection) and wraps it in one ClassStreamRewriter. instrumentJar and instrumentClassFiles both
 * use that rewriter. A random build id created per instance is given both to BuildInfoInjector and
 * to BuildIdInjector.Factory, and writeExtraClassesIntoDirectory emits the generated classes
 * afterwards. Both callers run printStartSummary, the instrument methods,
 * writeExtraClassesIntoDirectory and printRunSummary in that order, and main does this for a
 * directory named on the command line.
 */
package com.appdynamics.android.bci;

import com.appdynamics.android.bci.bytecodeinjectors.BuildIdInjector;
import com.appdynamics.android.bci.bytecodeinjectors.JSRInliner;
import com.appdynamics.android.bci.classinjectors.BuildInfoInjector;
import com.appdynamics.android.bci.classinjectors.RuntimeCallbackInjector;
import com.appdynamics.android.bci.features.ActivityLifecycleTracking;
import com.appdynamics.android.bci.features.AdapterViewListenerTracking;
import com.appdynamics.android.bci.features.AndroidXFragmentLifecycleTracking;
import com.appdynamics.android.bci.features.ClassVisitorFactory;
import com.appdynamics.android.bci.features.CompositeClassVisitorFactory;
import com.appdynamics.android.bci.features.FragmentLifecycleTracking;
import com.appdynamics.android.bci.features.GenericTracking;
import com.appdynamics.android.bci.features.HttpClientTracking;
import com.appdynamics.android.bci.features.InfoPointTracking;
import com.appdynamics.android.bci.features.JavaScriptTracking;
import com.appdynamics.android.bci.features.NavHostTracker;
import com.appdynamics.android.bci.features.URLConnectionTracking;
import com.appdynamics.android.bci.features.ViewGroupListenerTracking;
import com.appdynamics.android.bci.features.ViewListenerTracking;
import com.appdynamics.android.bci.features.WebChromeClientCrashCapture;
import com.appdynamics.android.bci.features.WebViewClientCrashCapture;
import com.appdynamics.android.bci.io.ClassFileRewriter;
import com.appdynamics.android.bci.io.ClassStreamRewriter;
import com.appdynamics.android.bci.io.IStreamFactory;
import com.appdynamics.android.bci.io.JarFileRewriter;
import com.appdynamics.android.bci.io.StreamFactory;
import com.appdynamics.android.bci.util.ClassUtil;
import com.appdynamics.android.bci.util.VersionLoader;
import com.appdynamics.android.logging.BCILogger;
import com.appdynamics.android.logging.BCIRunSummary;
import com.appdynamics.android.util.BuildUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.ClassVisitor;

/**
 * Top level class for facilitating the rewriting of Jars and ClassFiles to be instrumented for AppDynamics EUM collection.
 * <p>
 * Usage (programmatic): <code>
 * Injector injector = new Injector(classUtil, config);
 * injector.printStartSummary();
 * injector.instrumentJar(outputStream, inputJarFile);
 * injector.printRunSummary();
 * </code>
 * <p>
 * Usage (from the commandline): <code>injector.jar &lt;path&gt; [options] [optional libraries...]</code>
 */
public class Injector {
    /**
     * Class-scoped logger, used by the constructor to report the version and the configuration.
     */
    private static final BCILogger logger = BCILogger.getLoggerFor(Injector.class);
    /**
     * Ordered chain of visitor factories, filled once in the constructor.
     */
    private final CompositeClassVisitorFactory adapterFactory;
    private final InjectorConfig config;
    private final BuildInfoInjector buildInfoInjector;
    /**
     * Shared with GenericTracking and later asked to write the runtime callback classes, so one
     * instance spans both rewriting and output.
     */
    private final RuntimeCallbackInjector runtimeCallbackInjector;
    /**
     * A single rewriter is reused for every jar and directory that this instance processes.
     */
    private final ClassStreamRewriter streamRewriter;
    private final IStreamFactory streamFactory;
    /**
     * This is a field initializer, so the version is loaded before the constructor body logs it.
     */
    private final String injectorVersion = new VersionLoader().loadVersion();
    /**
     * A random UUID made once per Injector, so two Injectors get different ids.
     */
    private final String buildId;

    /**
     * Prints the message and the option list to standard error; it does not exit, so its callers
     * return after it.
     */
    private static void usage(String msg) {
        String prog = System.getProperty("sun.java.command");
        System.err.println(prog + ": " + msg);
        System.err.println("usage: java -jar injector.jar <path> [options] [optional libraries...]");
        System.err.println("  options:");
        System.err.println("    -i < file>                    : YML file describing interceptor, can be used multiple times");
        System.err.println("    -x <pattern>                 : Classes to be excluded from injection, can be used multiple times");
        System.err.println("    --enableWebViewCrashReporting: Instrument crash reporting for WebView objects");
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            usage("no arguments?");
        } else {
            // Each run logs into its own directory under java.io.tmpdir, named with the current
            // time in milliseconds.
            File logFileDir = new File(System.getProperty("java.io.tmpdir"),
                    "Appd-androidbci_" + System.currentTimeMillis());
            logFileDir.mkdirs();
            BCILogger.setBciLogger(new BCILogger.MultiLogger(logFileDir) {
                @Override
                protected void _log(BCILogger.Level level, String msg) {
                    // Only INFO messages reach standard output through this override.
                    if (level == BCILogger.Level.INFO) {
                        System.out.println("[INFO] " + msg);
                    }
                }
            });
            System.out.println("Logs are available at: " + logFileDir);
            InjectorConfig config = new InjectorConfig();
            List<URL> urls = new ArrayList<>();

            // Options may appear anywhere. -i and -x take the next argument, and every other
            // argument, including the root folder in args[0], is added to the class path.
            for (int i = 0; i < args.length; ++i) {
                if (args[i].equals("-i")) {
                    // The pre-increment moves past the option to its value; a missing value prints
                    // usage and ends main without instrumenting.
                    if (++i >= args.length) {
                        usage("-i: requires argument");
                        return;
                    }
                    config.addInterceptorFiles(args[i]);
                } else if (args[i].equals("-x")) {
                    if (++i >= args.length) {
                        usage("-x: requires argument");
                        return;
                    }
                    config.addExcludedClasses(args[i]);
                } else if (args[i].equalsIgnoreCase("--enableWebViewCrashReporting")) {
                    config.setWebViewCallbackCrashReportingEnabled(true);
                } else {
                    urls.add(new File(args[i]).toURI().toURL());
                }
            }

            ClassUtil classUtil = ClassUtil.Factory.createClassUtil(urls.toArray(new URL[0]));
            Injector injector = new Injector(classUtil, config);
            injector.printStartSummary();
            // The first argument is always taken as the folder to instrument, and it is checked
            // only after the Injector is built.
            File rootFolder = new File(args[0]);
            if (!rootFolder.isDirectory()) {
                usage(String.format("path: is not a directory: %s", args[0]));
                return;
            }
            // finally writes the extra classes and prints the summary even when rewriting throws;
            // the exception still leaves main afterwards.
            try {
                injector.instrumentClassFiles(rootFolder);
            } finally {
                injector.writeExtraClassesIntoDirectory(rootFolder);
                injector.printRunSummary();
            }
        }
    }

    /**
     * Constructor for programmatically calling the injector
     *
     * @param config - Contains the configuration including excluded/included classes and interceptors to use when
     *               instrumenting. A default configuration is used when null.
     */
    public Injector(ClassUtil classUtil, InjectorConfig config) {
        // A null config is replaced by a fresh default, so the field is never null.
        if (config == null) {
            config = new InjectorConfig();
        }
        this.config = config;
        this.streamFactory = new StreamFactory();
        logger.debug("Initializing ClassStreamRewriter.");

        logger.info("Injector version = " + this.injectorVersion);
        logger.debug("Using config = %s", config);

        // The same id goes to BuildInfoInjector here and to BuildIdInjector.Factory at the end of
        // the chain.
        buildId = UUID.randomUUID().toString();
        buildInfoInjector = new BuildInfoInjector(buildId);
        runtimeCallbackInjector = new RuntimeCallbackInjector();

        this.adapterFactory = new CompositeClassVisitorFactory();
        // Added first so every class gets its JSR and RET instructions inlined
        adapterFactory.addFactory(new ClassVisitorFactory() {
            @Override
            public ClassVisitor createClassVisitor(ClassVisitor delegate) {
                return new JSRInliner(delegate);
            }
        });

        // The ones that always need to be included
        adapterFactory.addFactory(new URLConnectionTracking(classUtil));
        // These tracking factories are added on every run; GenericTracking receives the config's
        // interceptor names and the shared runtimeCallbackInjector.
        adapterFactory.addFactory(new HttpClientTracking(classUtil));
        adapterFactory.addFactory(new GenericTracking(runtimeCallbackInjector, config.getInterceptorFiles()));

        //default activity tracking
        adapterFactory.addFactory(new ActivityLifecycleTracking(classUtil));

        //fragment tracking
        adapterFactory.addFactory(new FragmentLifecycleTracking(classUtil));
        adapterFactory.addFactory(new AndroidXFragmentLifecycleTracking(classUtil));

        adapterFactory.addFactory(new ViewGroupListenerTracking(classUtil));
        adapterFactory.addFactory(new ViewListenerTracking(classUtil));
        adapterFactory.addFactory(new NavHostTracker(classUtil));
        adapterFactory.addFactory(new AdapterViewListenerTracking(classUtil));
        adapterFactory.addFactory(new JavaScriptTracking(classUtil));
        adapterFactory.addFactory(new InfoPointTracking());
        // WebView crash capture is added only when the config enables it, for example through
        // --enableWebViewCrashReporting in main.
        if (config.isWebViewCallbackCrashReportingEnabled()) {
            adapterFactory.addFactory(new WebViewClientCrashCapture(classUtil));
            adapterFactory.addFactory(new WebChromeClientCrashCapture(classUtil));
        }
        // Build-id injection is added last, after all tracking factories.
        adapterFactory.addFactory(new BuildIdInjector.Factory(classUtil, buildId));
        // The rewriter receives the finished chain together with the config and the class lookup.
        streamRewriter = new ClassStreamRewriter(adapterFactory, config, classUtil);
    }

    /**
     * Writes the build info and runtime callback classes into the classes output directory.
     */
    public void writeExtraClassesIntoDirectory(File classesDirectory) {
        // Both writes target the given directory. IOException is rethrown unchecked, so callers
        // that catch only IOException do not catch it.
        try {
            buildInfoInjector.writeBuildInfoClass(classesDirectory);
            runtimeCallbackInjector.writeRuntimeCallbacks(classesDirectory);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Prints summary of configuration options in use. Should be called before instrumentJar or instrumentClassFiles
     */
    public void printStartSummary() {
        BCILogger.getBciLogger().info("\n\n\t\t\t%s\n\n",
                BuildUtils.encloseInBanner("Starting AppDynamics BCI Instrumentation", '=')
                        .replaceAll("\n", "\n\t\t\t")
        );
    }

    /**
     * Writes a rewritten version of inJarFile to outJarFile.
     *
     * @param outJarFile The rewritten output jar file
     * @param inJarFile  The input jar file to rewrite
     * @throws java.io.IOException
     */
    public void instrumentJar(File outJarFile, File inJarFile) throws IOException {
        // The output file comes first and the input jar second.
        JarFileRewriter jarFileRewriter = new JarFileRewriter(outJarFile, inJarFile, streamRewriter, streamFactory);
        jarFileRewriter.rewrite();
    }

    /**
     * Adds rewritten version of inJarFile to the given jos output stream.
     * <p>
     * To write to multiple Jars, simply create multiple JarOutputStream instances and call this method multiple times.
     *
     * @param jos        The JarOutputStream to write the entries for inJarFile into
     * @param inJarFile  The input jar file to rewrite
     * @throws java.io.IOException
     */
    public void instrumentJar(JarOutputStream jos, File inJarFile) throws IOException {
        JarFileRewriter jarFileRewriter = new JarFileRewriter(jos, inJarFile, streamRewriter, streamFactory);
        jarFileRewriter.rewrite();
    }

    /**
     * Instruments the class files in the given folder
     *
     * @param directory The folder to instrument
     * @throws java.io.IOException
     */
    public void instrumentClassFiles(File directory) throws IOException {
        ClassFileRewriter classFilesRewriter = new ClassFileRewriter(directory, streamRewriter, streamFactory);
        classFilesRewriter.rewrite();
    }

    /**
     * Prints a summary of how each class was rewritten or not.
     */
    public void printRunSummary() {
        // Reads the shared default BCIRunSummary instance rather than any state held by this
        // Injector.
        BCIRunSummary.getDefaultInstance().printSummary();
    }

    /**
     * Returns the per-instance id that was given to BuildInfoInjector and BuildIdInjector.Factory.
     */
    public String getBuildId() {
        return buildId;
    }

}
