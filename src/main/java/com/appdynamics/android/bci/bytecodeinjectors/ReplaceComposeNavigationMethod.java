/*
 * Rewrites each static call that matches a MethodCallMatcher, in every method of the class, into
 * an INVOKESTATIC of replaceMethod on the AppDynamics Compose navigation observer class. Each
 * rewrite is recorded as featureName in the run summary. Every other call passes through
 * unchanged, and other instructions change only through the afterRememberCall handling in
 * visitInsn and visitVarInsn.
 */
package com.appdynamics.android.bci.bytecodeinjectors;

import com.appdynamics.android.bci.bytecodeinjectors.config.MethodCallMatcher;
import com.appdynamics.android.logging.BCIRunSummary;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;

public class ReplaceComposeNavigationMethod extends BaseClassVisitor
{
    public static final String APPDYNAMICS_NAVIGATION_OBSERVER_KT_CLASS = "com/appdynamics/compose/AppdynamicsNavigationObserverKt";
    private final MethodCallMatcher methodCallMatcher;
    private final org.objectweb.asm.commons.Method replaceMethod;
    private final String featureName;

    public ReplaceComposeNavigationMethod(ClassVisitor delegate,
                                          final MethodCallMatcher methodCallMatcher,
                                          org.objectweb.asm.commons.Method replaceMethod,
                                          String featureName)
    {
        super(delegate);
        this.methodCallMatcher = methodCallMatcher;
        this.replaceMethod = replaceMethod;
        this.featureName = featureName;
    }

    public MethodVisitor visitMethod(final int access, final String methodName, final String methodDesc, String signature, String[] exceptions)
    {
        final MethodVisitor baseMV = super.visitMethod(access, methodName, methodDesc, signature, exceptions);
        return new ReplaceMethodCallMethodVisitor(baseMV, access, methodName, methodDesc);
    }

    private class ReplaceMethodCallMethodVisitor extends BaseMethodVisitor
    {
        private boolean afterRememberCall = false;
        private int storeSlot = -1;

        ReplaceMethodCallMethodVisitor(MethodVisitor mv, final int access, final String methodName, final String methodDesc) {
            super(mv, access, methodName, methodDesc);
        }

        /**
         * Replaces matched static calls with the same-named static method of the
         * AppDynamics navigation observer class.
         */
        public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface)
        {
            if(isMatchMethod(opcode, owner, name, desc, isInterface)) {
                BCIRunSummary.getDefaultInstance().featureInjected(featureName, className);
                logInjectedWithLineNumber("Instrumenting method: %s%s", methodName, methodDesc);
                // The arguments already pushed for the original call are consumed by the
                // replacement. replaceMethod's descriptor must therefore take the same stack
                // values and leave the same kind of result, or the rewritten method will not
                // verify.
                super.visitMethodInsn(INVOKESTATIC, APPDYNAMICS_NAVIGATION_OBSERVER_KT_CLASS, replaceMethod.getName(), replaceMethod.getDescriptor(), false);
            } else {
                super.visitMethodInsn(opcode, owner, name, desc, isInterface);
            }
        }

        public void visitInsn(int opcode) {
            // While afterRememberCall is set, the next plain instruction gets an extra step first:
            // a load of storeSlot if it is ARETURN, otherwise a POP. The flag is then cleared, so
            // this happens only once each time it is set.
            if (afterRememberCall) {
                if (opcode == ARETURN) {
                    mv.visitVarInsn(ALOAD, storeSlot);
                } else {
                    mv.visitInsn(POP);
                }
                afterRememberCall = false;
            }
            super.visitInsn(opcode);
        }

        public void visitVarInsn(int opcode, int varIndex) {
            // This is the same one-shot step for local-variable instructions: an ASTORE is
            // preceded by a load of storeSlot, and any other by a POP.
            if (afterRememberCall) {
                if (opcode == ASTORE) {
                    mv.visitVarInsn(ALOAD, storeSlot);
                } else {
                    mv.visitInsn(POP);
                }
                afterRememberCall = false;
            }
            super.visitVarInsn(opcode, varIndex);
        }

        /**
         * A call matches only when its owner is the matcher's target class, its opcode is
         * INVOKESTATIC, and its name and descriptor equal those of any target method. isInterface
         * plays no part, and the loop stops at the first hit.
         */
        boolean isMatchMethod(int opCode, String owner, String name, String desc, boolean isInterface) {
            boolean matched = false;
            for(int i = 0; i< methodCallMatcher.targetMethods.length; i++) {
                final org.objectweb.asm.commons.Method targetMethod = methodCallMatcher.targetMethods[i];
                if(owner.equals(methodCallMatcher.targetClass) &&
                        opCode == INVOKESTATIC &&
                        name.equals(targetMethod.getName()) &&
                        desc.equals(targetMethod.getDescriptor())) {
                    matched = true;
                    break;
                }
            }
            return matched;
        }
    }
}
