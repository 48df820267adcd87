/*
 * Instruments every method of a visited class: each call site the MethodCallMatcher accepts is
 * surrounded with injected callback invocations, and other calls pass through untouched. A matched
 * call can get three callbacks. The before callback is fed the owner instance and, unless
 * ignoreArgs is set, the arguments. The after callback is fed the owner and, when args are not
 * ignored and the call returns a value, that value. When threwMethod is set, a handler reports any
 * exception together with the owner and rethrows it. The owner is kept in a local captured before
 * the call, so the after and threw callbacks can reload it.
 */
package com.appdynamics.android.bci.bytecodeinjectors;

import com.appdynamics.android.bci.bytecodeinjectors.config.MethodCallMatcher;
import com.appdynamics.android.bci.util.ExceptionHandler;
import com.appdynamics.android.logging.BCIRunSummary;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

/**
 * Wraps certain method calls with a callback method invocation.
 */
public class WrapMethodCallInjector extends BaseClassVisitor {
    private final String feature;
    private final MethodCallMatcher methodCallMatcher;
    private final Method beforeMethod;
    private final Method afterMethod;
    private final Method threwMethod;
    private final String exceptionClass;
    /**
     * When true, callbacks get only the owner instance: no call arguments before the call and no
     * return value after it.
     */
    private final boolean ignoreArgs;

    public WrapMethodCallInjector(ClassVisitor cv,
                                  String feature,
                                  MethodCallMatcher methodCallMatcher,
                                  Method beforeMethod,
                                  Method afterMethod,
                                  Method threwMethod,
                                  String exceptionClass,
                                  boolean ignoreArgs) {
        super(cv);

        this.feature = feature;
        this.methodCallMatcher = methodCallMatcher;
        this.beforeMethod = beforeMethod;
        this.afterMethod = afterMethod;
        this.threwMethod = threwMethod;
        this.exceptionClass = exceptionClass;
        this.ignoreArgs = ignoreArgs;
    }

    @Override
    public MethodVisitor visitMethod(
            int access,
            String methodName,
            String methodDesc,
            String signature,
            String[] exceptions) {

        MethodVisitor baseMV = super.visitMethod(access, methodName, methodDesc, signature, exceptions);
        // Every method is wrapped, not just some; matching happens per call instruction in
        // visitMethodInsn.
        return new BeforeAfterMethodVisitor(baseMV, access, methodName, methodDesc);
    }

    /**
     * Collects the method's own try/catch entries and emits them only at visitMaxs, so handlers
     * added for wrapped calls are registered first and take precedence over enclosing handlers.
     */
    private class BeforeAfterMethodVisitor extends BaseMethodVisitor {
        private List<ExceptionHandler> exceptionHandlers = new ArrayList<ExceptionHandler>();

        BeforeAfterMethodVisitor(MethodVisitor mv, int access, String methodName, String methodDesc) {
            super(mv, access, methodName, methodDesc);
        }

        @Override
        public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
            // The method's own handlers are deferred rather than passed on. The handlers added for
            // wrapped calls go straight to super, so they land earlier in the exception table, and
            // the JVM uses the first matching entry.
            exceptionHandlers.add(new ExceptionHandler(start, end, handler, type));
        }

        @Override
        public void visitCode() {
            // Clear up the exception handlers.
            // The original try/catch blocks are collected here and only written out
            // in visitMaxs, after the ones added for the wrapped calls.
            exceptionHandlers.clear();
            super.visitCode();
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            for (ExceptionHandler handler : exceptionHandlers) {
                super.visitTryCatchBlock(handler.start, handler.end, handler.handler, handler.type);
            }
            super.visitMaxs(maxStack, maxLocals);
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
            if (methodCallMatcher.isMethodCallMatched(opcode, owner, name, desc)) {
                BCIRunSummary.getDefaultInstance().featureInjected(feature, className);
                logInjectedWithLineNumber("Instrumenting method call: %s%s", methodName, methodDesc);

                Method method = new Method(name, desc);

                // new labels for catch
                final Label tryStartLabel = new Label();
                final Label tryEndLabel = new Label();
                final Label catchEndLabel = new Label();

                Type ownerType = Type.getObjectType(owner);

                int ownerLocal;
                // The owner (and args) must be duplicated before the call consumes them; the
                // returned local holds the owner for the after and threw callbacks.
                if (beforeMethod != null) {
                    if (ignoreArgs) {
                        ownerLocal = dupOwnerOnly(ownerType, method);
                    } else {
                        ownerLocal = dupOwnerAndArgs(ownerType, method);
                    }

                    instrumentationCallback(beforeMethod);
                } else {
                    // Even without a before callback, the owner is saved to a local for the later
                    // callbacks; the pop discards the leftover stack value.
                    ownerLocal = dupOwnerOnly(ownerType, method);
                    pop();
                }

                if (threwMethod != null) {
                    // The protected range opens right before the original call, so exceptions from
                    // argument setup or the before callback are not caught here.
                    mv.visitLabel(tryStartLabel);
                }

                super.visitMethodInsn(opcode, owner, name, desc, itf);

                if (afterMethod != null) {
                    // With ignoreArgs or a void call, only the owner is pushed, and any return
                    // value stays on the stack below it. Otherwise the value is stored and the
                    // stack becomes value, owner, value. The callback takes owner and value,
                    // leaving the original value for the code that follows.
                    if (ignoreArgs || method.getReturnType() == Type.VOID_TYPE) {
                        loadLocal(ownerLocal);
                    } else {
                        int returnLocal = storeTopOfStack(method.getReturnType());
                        loadLocal(returnLocal, method.getReturnType());
                        loadLocal(ownerLocal, ownerType);
                        loadLocal(returnLocal, method.getReturnType());
                    }

                    instrumentationCallback(afterMethod);
                }

                if (threwMethod != null) {
                    // Normal flow jumps over the handler. tryEndLabel both closes the protected
                    // range, which therefore includes the after callback, and starts the handler.
                    super.visitJumpInsn(GOTO, catchEndLabel);
                    mv.visitLabel(tryEndLabel);

                    // we know we will be invoking the threw method regardless
                    // so always duplicate our instance and exception before
                    // invoking the threw method
                    super.visitInsn(DUP);
                    // The handler is entered with [exception] on the stack. DUP, load owner and
                    // SWAP give [exception, owner, exception], so the threw callback gets owner
                    // and exception, and ATHROW rethrows the remaining copy.
                    loadLocal(ownerLocal, ownerType);
                    super.visitInsn(SWAP);
                    instrumentationCallback(threwMethod);
                    mv.visitInsn(ATHROW);

                    super.visitLabel(catchEndLabel);
                    // Emitted through super rather than this class's override, so it bypasses the
                    // deferred list and precedes the method's own handlers.
                    super.visitTryCatchBlock(tryStartLabel, tryEndLabel, tryEndLabel, exceptionClass);
                }

                BCIRunSummary.getDefaultInstance().featureInjected(feature, className);

            } else {
                super.visitMethodInsn(opcode, owner, name, desc, itf);
            }
        }
    }
}
