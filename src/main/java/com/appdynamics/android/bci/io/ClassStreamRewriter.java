/*
 * Handles one class at a time. readInput copies a class file's bytes and decides whether to
 * instrument it. If so, it runs the class through the factory's visitor chain into a
 * frame-computing writer. writeOutput then emits either the rewritten bytes or the untouched copy.
 * The calls must alternate, readInput then writeOutput, because the flags and buffers set by the
 * first are consumed by the second. Classes that threw during processing are remembered by name
 * for the life of the instance and are passed through unchanged on later reads.
 */
package com.appdynamics.android.bci.io;

import com.appdynamics.android.StopInstrumentationException;
import com.appdynamics.android.bci.InjectorConfig;
import com.appdynamics.android.bci.features.CompositeClassVisitorFactory;
import com.appdynamics.android.bci.util.ClassUtil;
import com.appdynamics.android.logging.BCILogger;
import com.appdynamics.android.logging.BCIRunSummary;
import com.appdynamics.android.util.BuildUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.util.CheckClassAdapter;

public class ClassStreamRewriter {
    private static final String UNABLE_TO_DETERMINE_CLASS_NAME = "Unable to determine class name";
    private static final BCILogger logger = BCILogger.getLoggerFor(ClassStreamRewriter.class);

    /**
     * Internal names of classes whose processing threw. A later readInput of the same name marks
     * the class failed, so writeOutput copies it through unchanged.
     */
    private final HashSet<String> failedClasses = new HashSet<String>();

    private ClassWriter cw;
    private boolean failed = false;
    private boolean isRuntimeClass = false;
    private boolean isExcludedClass = false;
    /**
     * Complete bytes of the current class. They let writeOutput emit the original when
     * instrumentation is skipped, and let getClassName re-read the name after a failure.
     */
    private byte[] inputCopy;

    private final CompositeClassVisitorFactory factory;
    private final InjectorConfig config;
    private final ClassUtil classUtil;

    public ClassStreamRewriter(final CompositeClassVisitorFactory factory,
        InjectorConfig config,
        ClassUtil classUtil) {
        this.factory = factory;
        this.config = config;
        this.classUtil = classUtil;
    }

    public void readInput(final InputStream in) throws IOException {
        // Cleared on each call so that a previous class's failure does not make this class pass
        // through unchanged.
        failed = false;
        inputCopy  = BuildUtils.copyStream(in).toByteArray();
        try {
            ClassReader cr = new ClassReader(inputCopy);
            String className = cr.getClassName();

            // ASM reports internal names with slashes, so these prefixes are slash-separated;
            // matching classes are written back as read.
            isRuntimeClass = className.startsWith("com/appdynamics/eumagent/runtime") || className.startsWith("com/appdynamics/repacked");
            if (isRuntimeClass) {
                logger.info("Skipping %s because its part of runtime agent", cr.getClassName());
                return;
            }
            if (failedClasses.contains(className)) {
                failed = true;
                logger.info("Skipping %s because its part of failed classes", cr.getClassName());
                return;
            }

            boolean isIncludeClass = false;
            // An empty inclusion list includes every class. Otherwise the whole name must match at
            // least one pattern, since matches() is used rather than find(); for example,
            // "com/example/.*" includes "com/example/Foo".
            if (config.getInclusionPatterns().isEmpty()) {
                isIncludeClass = true;
            }
            else {
                for (Pattern pat : config.getInclusionPatterns()) {
                    if (pat.matcher(className).matches()) {
                        isIncludeClass = true;
                    }
                }
            }
            // Bail out early if it is not part of the inclusion filter
            if (!isIncludeClass) {
                logger.info("Skipping %s because it is not in the inclusion list", className);
                isExcludedClass = true;
                return;
            }

            isExcludedClass = false;
            // Checked only after inclusion passed, so a name matching both lists ends up excluded.
            for (Pattern pat : config.getExclusionPatterns()) {
                if (pat.matcher(className).matches()) {
                    isExcludedClass = true;
                    logger.info("Skipping %s because it is in the exclusion list", className);
                    return;
                }
            }


            logger.debug("Processing: %s", cr.getClassName());
            BCIRunSummary.getDefaultInstance().incrementClassCount();
            // A fresh writer for each class; its frame computation resolves common super classes
            // through classUtil rather than loading classes.
            cw = new LoadingClassWriter(classUtil);
            ClassVisitor cv  = factory.createClassVisitor(cw);
            // Placed between the reader and the feature visitors so the reader's events are
            // validated before they reach them; a violation throws into the Throwable handler
            // below.
            CheckClassAdapter cca = new CheckClassAdapter(cv);
            cr.accept(cca, ClassReader.EXPAND_FRAMES);

        }
        catch (StopInstrumentationException ex) {
            throw ex;
        }
        catch (final Throwable throwable) {
            // The name is re-read from the saved bytes because the failure may have come from
            // parsing itself. If the name cannot be read, the placeholder is still logged and
            // added to failedClasses, but it is not reported to the run summary.
            String className = getClassName();
            if (!UNABLE_TO_DETERMINE_CLASS_NAME.equals(className)) {
                BCIRunSummary.getDefaultInstance().failedToInstrumentClass(className);
            }
            failed = true;
            logger.error(throwable, "Unable to process [%s] for instrumentation.", className);
            failedClasses.add(className);
        }
    }

    /**
     * Yields the placeholder text whenever the saved bytes cannot be parsed as a class.
     */
    private String getClassName() {
        try {
            return new ClassReader(inputCopy).getClassName();
        } catch (Throwable e) {
            return UNABLE_TO_DETERMINE_CLASS_NAME;
        }
    }

    public void writeOutput(final OutputStream out) throws IOException {
        // Pass-through cases emit the saved original bytes; otherwise the writer filled by
        // readInput supplies the instrumented class.
        if (failed || isRuntimeClass || isExcludedClass) {
            try {
                out.write(inputCopy);
            } finally {
                inputCopy = null;
            }
        }else {
            out.write(cw.toByteArray());
        }
        // The writer is dropped so the next class starts from the one its own readInput creates.
        cw = null;
    }
}
