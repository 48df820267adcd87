/*
 * Wraps the whole body of selected methods. The class name is tested once in visit, which must run
 * before visitMethod because it sets isTargetClass, and each method of a matching class is then
 * tested by name and descriptor. A matched method gets an enter callback at its start and an exit
 * callback before each return. When threwMethod is set, it also gets a region over the body whose
 * handler reports the exception and rethrows it.
 */
package com.appdynamics.android.bci.bytecodeinjectors;

import com.appdynamics.android.bci.bytecodeinjectors.config.MethodDefinitionMatcher;
import com.appdynamics.android.logging.BCIRunSummary;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.commons.Method;

/**
 * Wraps code in a method with try/catch and instruments entry, exit and throw.
 */
public class WrapMethodCodeInjector extends BaseClassVisitor {
    private final String feature;
    private final MethodDefinitionMatcher methodDefinitionMatcher;
    private final Method enterMethod;
    private final Method exitMethod;
    private final Method threwMethod;
    private final String exceptionClass;
    private boolean ignoreArgs;
    /**
     * Set per class in visit and read by visitMethod for every method of that class.
     */
    private boolean isTargetClass = false;

    public WrapMethodCodeInjector(
            String feature,
            ClassVisitor cv,
            MethodDefinitionMatcher methodDefinitionMatcher,
            Method enterMethod,
            Method exitMethod,
            Method threwMethod,
            String exceptionClass,
            boolean ignoreArgs) {
        super(cv);
        this.feature = feature;
        this.methodDefinitionMatcher = methodDefinitionMatcher;
        this.enterMethod = enterMethod;
        this.exitMethod = exitMethod;
        this.threwMethod = threwMethod;
        this.exceptionClass = exceptionClass;
        this.ignoreArgs = ignoreArgs;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName,
                      String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);

        this.isTargetClass = methodDefinitionMatcher.matchesClass(name);
    }

    @Override
    public MethodVisitor visitMethod(
            int access,
            String methodName,
            String methodDesc,
            String signature,
            String[] exceptions) {

        MethodVisitor baseMV = super.visitMethod(access, methodName, methodDesc, signature, exceptions);
        if (isTargetClass) {
            boolean isTargetMethod = methodDefinitionMatcher.matchesMethod(methodName, methodDesc);
            if (isTargetMethod) {
                return new WrapMethodCodeMethodVisitor(baseMV, access, methodName, methodDesc);
            }
        }
        // Unmatched methods get the plain downstream visitor with no added code.
        return baseMV;
    }

    private class WrapMethodCodeMethodVisitor extends BaseMethodVisitor {
        private final Label tryStartLabel = new Label();
        private final Label tryEndLabel = new Label();
        /**
         * Set in visitCode and used by visitInsn to know the return type when storing the result.
         */
        private Method thisMethod;

        WrapMethodCodeMethodVisitor(MethodVisitor mv, int access, String methodName, String methodDesc) {
            super(mv, access, methodName, methodDesc);
        }

        @Override
        public void visitCode() {
            mv.visitCode();
            logInjectedWithLineNumber("Instrumenting method: %s%s", methodName, methodDesc);
            BCIRunSummary.getDefaultInstance().featureInjected(feature, className);
            thisMethod = new Method(methodName, methodDesc);
            if (threwMethod != null) {
                // The protected range opens before the enter callback, so a throw from that
                // callback also reaches the threw handler.
                mv.visitLabel(tryStartLabel);
            }
            if (enterMethod != null) {
                loadThis();
                if (!ignoreArgs) {
                    // The stack becomes this followed by every argument in order for the enter
                    // callback; with ignoreArgs it is only this.
                    loadArgs();
                }

                instrumentationCallback(enterMethod);
            }
        }

        @Override
        public void visitInsn(int opcode) {
            if (exitMethod != null) {
                // Only return opcodes trigger the exit callback; an ATHROW leaving the method does
                // not.
                if (opcode == RETURN) {
                    loadThis();
                    instrumentationCallback(exitMethod);
                } else if (opcode == IRETURN
                        || opcode == LRETURN
                        || opcode == FRETURN
                        || opcode == ARETURN
                        || opcode == DRETURN) {
                    // The value is saved so the callback can receive this and the value, then
                    // reloaded so the return instruction still finds it. For example, an int
                    // result is stored, passed as the second callback argument, and pushed back
                    // before IRETURN.
                    int resultLocal = storeTopOfStack(thisMethod.getReturnType());

                    loadThis();
                    loadLocal(resultLocal, thisMethod.getReturnType());
                    instrumentationCallback(exitMethod);

                    loadLocal(resultLocal, thisMethod.getReturnType());
                }
            }

            mv.visitInsn(opcode);
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            if (threwMethod != null) {
                // catch block
                mv.visitLabel(tryEndLabel);

                // we know we will be invoking the threw method regardless
                // so always duplicate our instance and exception before
                // invoking the threw method
                super.visitInsn(DUP);
                // The stack goes from [exception] to [exception, this, exception]; the callback
                // takes this and the exception, and ATHROW rethrows the original.
                loadThis();
                super.visitInsn(SWAP);
                instrumentationCallback(threwMethod);

                mv.visitInsn(ATHROW);

                // Registered at visitMaxs, after the method's own handlers, so inner original
                // catches win over this whole-body catch.
                mv.visitTryCatchBlock(tryStartLabel, tryEndLabel, tryEndLabel,
                        exceptionClass);
            }

            mv.visitMaxs(maxStack, maxLocals);
        }
    }
}
