/*
 * Replaces each call instruction that the MethodCallMatcher accepts, in every method of the class,
 * with what instrumentationCallback emits for replaceMethod, and records featureName in the run
 * summary. Calls that do not match are passed on unchanged.
 */
package com.appdynamics.android.bci.bytecodeinjectors;

import com.appdynamics.android.bci.bytecodeinjectors.config.MethodCallMatcher;
import com.appdynamics.android.logging.BCIRunSummary;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;

public class ReplaceMethodCallInjector extends BaseClassVisitor
{
    private final MethodCallMatcher methodCallMatcher;
    private final org.objectweb.asm.commons.Method replaceMethod;
    private final String featureName;

    public ReplaceMethodCallInjector(ClassVisitor delegate,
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

        ReplaceMethodCallMethodVisitor(MethodVisitor mv, final int access, final String methodName, final String methodDesc) {
            super(mv, access, methodName, methodDesc);
        }

        public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface)
        {
            // The matched call itself is not forwarded, so whatever instrumentationCallback emits
            // has to consume the operands already pushed for it. The matcher is given the opcode,
            // owner, name and descriptor, but not isInterface.
            if(methodCallMatcher.isMethodCallMatched(opcode, owner, name, desc)) {
                BCIRunSummary.getDefaultInstance().featureInjected(featureName, className);
                logInjectedWithLineNumber("Instrumenting method: %s%s", methodName, methodDesc);
                instrumentationCallback(replaceMethod);
            } else {
                super.visitMethodInsn(opcode, owner, name, desc, isInterface);
            }
        }
    }
}
