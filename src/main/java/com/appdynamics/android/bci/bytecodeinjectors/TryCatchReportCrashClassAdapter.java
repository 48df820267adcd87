/*
 * Wraps selected methods of app classes that descend from a given base class in a RuntimeException
 * handler, which reports the crash and then rethrows. The constructor turns readable signatures
 * into name-plus-descriptor keys. visit decides once per class whether it is a target, and
 * visitMethod wraps only the listed methods of a target class and passes every other method
 * through.
 */
package com.appdynamics.android.bci.bytecodeinjectors;

import com.appdynamics.android.bci.util.ClassUtil;
import com.appdynamics.android.logging.BCIRunSummary;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.Method;

import java.util.HashSet;

public class TryCatchReportCrashClassAdapter extends BaseClassVisitor {
    private static final String RUNTIME_EXCEPTION
            = "java/lang/RuntimeException";

    private static final Method REPORT_CRASH =
            Method.getMethod(
                    "void reportCrash(java.lang.Throwable)");

    private final ClassUtil classUtil;
    private final String className;
    private boolean isTargetClass = false;
    /**
     * Keys are the name followed by the descriptor, so "void onCreate(android.os.Bundle)" becomes
     * "onCreate(Landroid/os/Bundle;)V"; duplicates collapse into one key, and an empty list means
     * no method is wrapped.
     */
    private final HashSet<String> methods;

    public TryCatchReportCrashClassAdapter(ClassVisitor cv, ClassUtil classUtil, String className, String[] humanReadableMethods) {
        super(cv);
        this.classUtil = classUtil;
        this.className = className;
        methods = new HashSet<String>();
        for (String methodString : humanReadableMethods) {
            Method method = Method.getMethod(methodString);
            methods.add(method.getName() + method.getDescriptor());
        }
    }

    private boolean shouldInstrumentMethod(String methodName, String methodDesc) {
        return methods.contains(methodName + methodDesc);
    }


    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        // A target must lie outside android/, must have a direct superclass inside android/, and
        // must share className as its common superclass with it, meaning it descends from
        // className; a class whose parent is another app class is not a target.
        isTargetClass = !name.startsWith("android/")
                && superName.startsWith("android/")
                && classUtil.getCommonSuperClass(className, name).equals(className);
        if (isTargetClass) {
            logger.debug("Found a descendant of %s class: %s", className, name);
            BCIRunSummary.getDefaultInstance().featureInjected("CRASH_REPORTING", className);
        }
    }

    @Override
    public MethodVisitor visitMethod(
            int access, String methodName, String methodDesc, String signature, String[] exceptions) {
        MethodVisitor baseMV = super.visitMethod(access, methodName, methodDesc, signature, exceptions);

        // Matching is exact on name and descriptor, so overloads that are not listed are left
        // alone.
        if( isTargetClass && shouldInstrumentMethod(methodName, methodDesc)) {
            logger.debug("Instrumenting method: %s%s", methodName, methodDesc);
            return new TryCatchReportMethodVisitor(baseMV, access, methodName, methodDesc);
        }
        return baseMV;
    }

    /**
     * Will wrap method with try catch for RuntimeExceptions, and report the crash before rethrowing.
     */
    private class TryCatchReportMethodVisitor extends BaseMethodVisitor {

        TryCatchReportMethodVisitor(MethodVisitor mv, int access, String methodName, String methodDesc) {
            super(mv, access, methodName, methodDesc);
        }

        private final Label tryStartLabel = new Label();
        private final Label tryEndLabel = new Label();

        @Override
        public void visitCode() {
            mv.visitCode();
            // The range starts before the first original instruction, so the whole body is
            // covered.
            mv.visitLabel(tryStartLabel);
        }

        // Report the exception and rethrow
        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            mv.visitLabel(tryEndLabel);
            // The handler starts at tryEndLabel with the caught exception on the stack; DUP keeps
            // one copy for ATHROW while the other is used for the REPORT_CRASH call that
            // instrumentationCallback emits.
            mv.visitInsn(Opcodes.DUP);
            instrumentationCallback(REPORT_CRASH);
            mv.visitInsn(Opcodes.ATHROW);
            // Only RuntimeException and its subclasses are caught; checked exceptions and Errors
            // pass through without a report.
            mv.visitTryCatchBlock(tryStartLabel, tryEndLabel, tryEndLabel, RUNTIME_EXCEPTION);
            mv.visitMaxs(maxStack, maxLocals);
        }
    }

}
