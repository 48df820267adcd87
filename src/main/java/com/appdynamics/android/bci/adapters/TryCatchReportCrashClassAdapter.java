/*
 * Wraps selected methods of app classes that extend a given Android class in a catch of
 * RuntimeException that passes the exception to a static reportCrash callback and rethrows it.
 * visit decides once per class whether the class descends from className through an android/
 * direct superclass. visitMethod hands only the listed methods of such a class to
 * TryCatchReportMethodVisitor. That visitor marks the start of the body in visitCode, and in
 * visitMaxs, which ASM calls after the last instruction, it appends the handler and its
 * exception-table entry.
 */
package com.appdynamics.android.bci.adapters;

import com.appdynamics.android.bci.BaseClassVisitor;
import com.appdynamics.android.bci.ClassUtil;
import com.appdynamics.android.logging.BCIRunSummary;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.Method;

import java.util.HashSet;

public class TryCatchReportCrashClassAdapter extends BaseClassVisitor {
    private static final String RUNTIME_EXCEPTION = "java/lang/RuntimeException";
    private final ClassUtil classUtil;
    private final String className;
    private final HashSet<String> methods;
    private boolean isTargetClass = false;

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
        isTargetClass = !name.startsWith("android/") // it's an app's class.
                && superName.startsWith("android/")  // it's an Android's class.
                && classUtil.getCommonSuperClass(className, name).equals(className); // it's a descendant of className.
        // debug
        if (isTargetClass) {
            logger.debug("Found a descendant of %s class: %s", className, name);
            BCIRunSummary.getDefaultInstance().featureInjected("CRASH_REPORTING", className);
        }
    }

    @Override
    public MethodVisitor visitMethod(int access, String methodName, String methodDesc, String signature, String[] exceptions) {
        MethodVisitor baseMV = super.visitMethod(access, methodName, methodDesc, signature, exceptions);
        if (!isTargetClass || !shouldInstrumentMethod(methodName, methodDesc)) {
            return baseMV;
        }
        // debug
        logger.debug("Instrumenting method: %s%s", methodName, methodDesc);
        return new TryCatchReportMethodVisitor(baseMV, access, methodName, methodDesc);
    }

    private class TryCatchReportMethodVisitor extends BaseClassVisitor.BaseMethodVisitor {

        TryCatchReportMethodVisitor(MethodVisitor mv, int access, String methodName, String methodDesc) {
            super(mv, access, methodName, methodDesc);
        }

        private final Label tryStartLabel = new Label();
        private final Label tryEndLabel = new Label();

        /**
         * The start label goes before any original instruction, so the protected range covers the
         * whole body.
         */
        @Override
        public void visitCode() {
            mv.visitCode();

            // Start label
            mv.visitLabel(tryStartLabel);
        }

        /**
         * The handler sits after the method's last original instruction, which in valid bytecode
         * is a return or throw, so normal flow never falls into it. On entry the JVM leaves only
         * the caught exception on the stack. tryEndLabel is both the exclusive end of the range
         * and the handler start, so the handler does not cover itself.
         */
        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            // Add catch block
            mv.visitLabel(tryEndLabel); // {throwable}
            // Reports the crash
            mv.visitInsn(Opcodes.DUP); // {throwable, throwable}
            mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                    "com/appdynamics/eumagent/runtime/InstrumentationCallbacks",
                    "reportCrash",
                    "(Ljava/lang/Throwable;)V", false); // {throwable}
            // Re-throws the exception
            mv.visitInsn(Opcodes.ATHROW); // {}

            // Add the try-catch block
            mv.visitTryCatchBlock(tryStartLabel, tryEndLabel, tryEndLabel, RUNTIME_EXCEPTION);

            // The entry registered just above comes after every catch block the method declared
            // itself, and the JVM searches the exception table in order, so the method's own catch
            // clauses still handle their exceptions first. Only RuntimeException and its
            // subclasses are reported; checked exceptions and Errors pass through unreported.
            mv.visitMaxs(maxStack, maxLocals);
        }
    }
}
