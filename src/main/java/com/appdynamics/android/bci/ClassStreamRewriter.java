/*
 * Rewrites one class file at a time. readInput copies the bytes, decides whether the class is
 * instrumented, and if so runs it through the adapter chain into a new class writer. writeOutput
 * then emits either the rewritten bytes or the untouched original. The two calls must alternate
 * for each class, because the writer, the input copy and the skip and failure flags are instance
 * state that readInput sets and writeOutput consumes. Runtime-agent classes, excluded classes and
 * classes that fail to process all pass through unchanged.
 */
package com.appdynamics.android.bci;

import com.appdynamics.android.StopInstrumentationException;
import com.appdynamics.android.logging.BCILogger;
import com.appdynamics.android.logging.BCIRunSummary;
import com.appdynamics.android.util.BuildUtils;
import com.appdynamics.android.bci.io.LoadingClassWriter;
import com.appdynamics.android.bci.util.ClassUtil;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.util.CheckClassAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

public class ClassStreamRewriter {

    private static final String UNABLE_TO_DETERMINE_CLASS_NAME = "Unable to determine class name";
    private static final BCILogger logger = BCILogger.getLoggerFor(ClassStreamRewriter.class);
    private final ClassUtil classUtil;
    private final InjectorConfig config;
    private final CompositeAdapterFactory factory;
    private ClassWriter cw;
    private boolean failed = false;
    private boolean isRuntimeClass = false;
    private boolean isExcludedClass = false;
    private byte[] inputCopy;

    public ClassStreamRewriter(CompositeAdapterFactory factory, InjectorConfig config, ClassUtil classUtil) {
        this.factory = factory;
        this.config = config;
        this.classUtil = classUtil;
    }

    public void readInput(InputStream in) throws IOException {
        failed = false;
        // The whole stream is buffered so the original bytes stay available for pass-through and
        // for naming the class after a failure.
        inputCopy = BuildUtils.copyStream(in).toByteArray();
        try {

            ClassReader cr = new ClassReader(inputCopy);
            String className = cr.getClassName();
            isRuntimeClass = className.startsWith("com/appdynamics/eumagent/runtime")
                                     || className.startsWith("com/appdynamics/repacked");
            if (isRuntimeClass) {
                logger.info("Skipping %s because its part of runtime agent",
                            cr.getClassName());
                return;
            } else {
                isExcludedClass = false;
                // A pattern must match the entire slash-separated internal name. Example:
                // com/example/gen/.* matches com/example/gen/R but not com.example.gen.R.
                for (Pattern pat : config.getExclusionPatterns()) {
                    if (pat.matcher(className).matches()) {
                        isExcludedClass = true;
                        logger.info("Skipping %s because it is in the exclusion list",
                                    className);
                        return; // don't modify this class
                    }
                }
                logger.debug("Processing: %s", cr.getClassName());
                BCIRunSummary.getDefaultInstance().incrementClassCount();
                cw = new LoadingClassWriter(classUtil);
                // The factory chain wraps the writer, and CheckClassAdapter wraps the chain, so
                // the reader's events are checked before any adapter sees them. EXPAND_FRAMES
                // delivers uncompressed frames, which AdviceAdapter-based method visitors require.
                ClassVisitor cv = factory.createAdapter(cw);
                CheckClassAdapter cca = new CheckClassAdapter(cv);
                cr.accept(cca, ClassReader.EXPAND_FRAMES);
            }
        } catch (StopInstrumentationException ex) {
            // Rethrown so the caller can stop the whole run instead of only passing this class
            // through unchanged.
            throw ex;
        } catch (Throwable throwable) {
            // Parses the copy again. If that also fails, the sentinel name comes back and the
            // failure is only logged, not recorded in the run summary.
            String className = getClassName();
            if (!UNABLE_TO_DETERMINE_CLASS_NAME.equals(className)) {
                BCIRunSummary.getDefaultInstance().failedToInstrumentClass(className);
            }
            failed = true;
            logger.error(throwable, "Unable to process [%s] for instrumentation.",
                         className);
        }
    }

    private String getClassName() {
        try {

            return new ClassReader(inputCopy).getClassName();
        } catch (Throwable throwable) {
            throwable.printStackTrace(System.err);
        }
        return UNABLE_TO_DETERMINE_CLASS_NAME;
    }

    /**
     * Precondition: readInput has run for this class. cw is dropped after every write, but
     * inputCopy is cleared only on the pass-through path.
     */
    public void writeOutput(OutputStream out) throws IOException {

        if (!failed && !isRuntimeClass && !isExcludedClass) {
            out.write(cw.toByteArray());
        } else {
            try {
                out.write(inputCopy);
            } finally {
                inputCopy = null;
            }
        }
        cw = null;
    }
}
