/*
 * Wraps each method annotated with @InfoPoint in call tracking. visitMethod gives every method its
 * own anonymous visitor, which notes the annotation. At the start of the code that visitor calls
 * Instrumentation.beginCall with a static flag, the class and method names and the arguments, and
 * keeps the returned CallTracker in a new local. Each normal return reports its result to that
 * tracker, and a handler added in visitMaxs reports an Exception thrown from the original body
 * before rethrowing it. ASM visits annotations before visitCode, which is what lets the flag and
 * labels set in visitAnnotation be used by the later hooks.
 */
package com.appdynamics.android.bci.bytecodeinjectors;

import com.appdynamics.android.bci.features.ClassVisitorFactory;
import com.appdynamics.android.logging.BCIRunSummary;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

/**
 * Every injecting hook checks infoPointMethod first, so methods without the annotation are copied
 * unchanged.
 */
public class ManualInfoPointAdapter extends BaseClassVisitor {

    /**
     * Compared with the raw annotation descriptor, so only this exact type marks a method.
     */
    private static final String INFO_POINT_ANNOTATION_CLASS
            = "Lcom/appdynamics/eumagent/runtime/InfoPoint;";
    private static final String EXCEPTION_CLASS
            = "java/lang/Exception";

    private static final Type INSTRUMENTATION
            = Type.getObjectType("com/appdynamics/eumagent/runtime/Instrumentation");
    /**
     * visitCode pushes the four arguments in order: the static flag, the class name, the method
     * name and the argument array.
     */
    private static final Method BEGIN_CALL =
            Method.getMethod(
                    "com.appdynamics.eumagent.runtime.CallTracker beginCall(boolean, String, String, Object[])");

    /**
     * The three report methods are called with invokeInterface on this type, so the tracker is
     * treated as an interface.
     */
    private static final Type CALLTRACKER
            = Type.getType("Lcom/appdynamics/eumagent/runtime/CallTracker;");
    private static final Method REPORT_CALL_ENDED =
            Method.getMethod("void reportCallEnded()");
    private static final Method REPORT_CALL_ENDED_WITH_RETURN_VALUE =
            Method.getMethod("void reportCallEndedWithReturnValue(Object)");
    private static final Method REPORT_CALL_ENDED_WITH_EXCEPTION =
            Method.getMethod("void reportCallEndedWithException(Exception)");

    public ManualInfoPointAdapter(ClassVisitor classVisitor) {
        super(classVisitor);
    }

    public static class Factory implements ClassVisitorFactory {

        @Override
        public ClassVisitor createClassVisitor(ClassVisitor delegate) {
            // Each call builds a fresh adapter around the given delegate.
            return new ManualInfoPointAdapter(delegate);
        }
    }

    @Override
    public MethodVisitor visitMethod(
            int access, String methodName, String methodDesc, String signature, String[] exceptions) {

        // A new visitor is made for each method, so the labels, tracker slot and flag below never
        // carry over between methods.
        return new BaseClassVisitor.BaseMethodVisitor(
                super.visitMethod(access, methodName, methodDesc, signature, exceptions), access, methodName, methodDesc) {

            private Label tryStartLabel;
            private Label tryEndLabel;
            private int trackerRef;
            private boolean infoPointMethod = false;

            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                // Once the flag is true it is never reset, so a repeated annotation on the same
                // method neither clears it nor creates new labels.
                if (!infoPointMethod) {
                    infoPointMethod = INFO_POINT_ANNOTATION_CLASS.equals(desc);

                    if (infoPointMethod) {
                        // Annotations are visited before the code, so the labels exist by the time
                        // visitCode and visitMaxs use them.
                        tryStartLabel = new Label();
                        tryEndLabel = new Label();

                        BCIRunSummary.getDefaultInstance()
                                .featureInjected("INFO_POINT", className);
                        logInjectedWithLineNumber(
                                "%s.%s is annotated with @InfoPoint. InfoPoint calls will be injected into this method.",
                                className, methodName);
                    }
                }

                // Annotations are always forwarded, so @InfoPoint itself stays in the output
                // class.
                return super.visitAnnotation(desc, visible);
            }

            @Override
            public void visitCode() {
                super.visitCode();

                if (infoPointMethod) {
                    trackerRef = newLocal(CALLTRACKER);

                    // A method with ACC_STATIC set pushes ICONST_1 (true); an instance method
                    // pushes ICONST_0 (false).
                    int staticFlagInsn = (access & Opcodes.ACC_STATIC) != 0 ? Opcodes.ICONST_1 : Opcodes.ICONST_0;
                    mv.visitInsn(staticFlagInsn);
                    mv.visitLdcInsn(className);
                    mv.visitLdcInsn(methodName);
                    // Packs the method's arguments into an Object[] as the fourth beginCall
                    // argument; a method with no parameters gets an empty array.
                    loadArgArray();
                    invokeStatic(INSTRUMENTATION, BEGIN_CALL);

                    // The tracker is stored before tryStartLabel, so the beginCall sequence lies
                    // outside the protected range.
                    mv.visitVarInsn(Opcodes.ASTORE, trackerRef);
                    mv.visitLabel(tryStartLabel);

                    logInjectedWithLineNumber(
                            "Injected: %s.%s at the beginning of %s.%s",
                            INSTRUMENTATION, BEGIN_CALL, className, methodName);
                }
            }

            @Override
            public void visitMaxs(int maxStack, int maxLocals) {
                if (infoPointMethod) {
                    /**
                     * Generates:
                     *
                     * } catch(Exception e) {
                     *
                     *     // If check:
                     *     if(tracker != null) {
                     *       // Report exception
                     *       tracker.reportCallEndedWithException(e) (followed by athrow)
                     *     }
                     *
                     *       // or..
                     *
                     *     (ATHROW)
                     * }
                     */

                    // catch block
                    mv.visitLabel(tryEndLabel);

                    // On entry to the handler the JVM leaves only the caught exception on the
                    // stack.
                    Label afterIf = new Label();

                    // if (...) {
                    mv.visitVarInsn(Opcodes.ALOAD, trackerRef);
                    // IFNULL pops the tracker and leaves just the exception; a null tracker skips
                    // straight to the rethrow.
                    mv.visitJumpInsn(Opcodes.IFNULL, afterIf);

                    // tracker.reportCallEndedWithException(e)
                    mv.visitInsn(Opcodes.DUP);
                    mv.visitVarInsn(Opcodes.ALOAD, trackerRef);
                    // The stack goes from e, e, tracker to e, tracker, e, so the call takes the
                    // tracker as receiver and e as argument and leaves one e for ATHROW.
                    mv.visitInsn(Opcodes.SWAP);
                    invokeInterface(CALLTRACKER, REPORT_CALL_ENDED_WITH_EXCEPTION);

                    // } // if(...)
                    mv.visitLabel(afterIf);

                    mv.visitInsn(Opcodes.ATHROW);

                    logInjectedWithLineNumber(
                            "Injected %s.%s in catch of %s.%s",
                            CALLTRACKER, REPORT_CALL_ENDED_WITH_EXCEPTION, className, methodName);

                    // Handler and range end share one label, so the handler code is outside its
                    // own try range. Only Exception is caught, so an Error exits without any
                    // report. Registered before visitMaxs, so the frames cover the handler.
                    mv.visitTryCatchBlock(tryStartLabel, tryEndLabel, tryEndLabel, EXCEPTION_CLASS);
                }

                super.visitMaxs(maxStack, maxLocals);
            }

            @Override
            protected void onMethodExit(int opcode) {
                // ATHROW exits are not handled here; an Exception thrown inside the try range
                // reaches the handler added in visitMaxs instead.
                if (infoPointMethod && opcode != Opcodes.ATHROW) {
                    /**
                     * Generates:
                     *
                     * // If check
                     * (1)        ALOAD tracker
                     * (2)        IFNULL L8
                     *
                     * // Duplicate and box the return value
                     * (3)        DUP
                     *
                     * // Report the return value
                     * (4)        ALOAD tracker
                     * (5)        SWAP
                     * (6)        INVOKEINTERFACE com/appdynamics/eumagent/runtime/CallTracker.reportCallEndedWithReturnValue (Ljava/lang/Object;)V (itf)
                     *
                     * // If label, followed by the original return
                     * (7)        L8
                     */

                    Label afterIf = new Label();

                    // // If check.
                    // (1)        ALOAD tracker
                    // (2)        IFNULL L8
                    mv.visitVarInsn(Opcodes.ALOAD, trackerRef);
                    // The return value, if any, sits below the tracker and is not touched by this
                    // check.
                    mv.visitJumpInsn(Opcodes.IFNULL, afterIf);

                    Type returnType = Type.getReturnType(methodDesc);
                    if (Type.VOID_TYPE.equals(returnType)) {
                        // A void method has nothing on the stack to report, so only the tracker is
                        // loaded.
                        mv.visitVarInsn(Opcodes.ALOAD, trackerRef);
                        invokeInterface(CALLTRACKER, REPORT_CALL_ENDED);

                        logInjectedWithLineNumber(
                                "Injected: %s.%s at one exit of %s.%s",
                                CALLTRACKER, REPORT_CALL_ENDED, className, methodName);
                    } else {

                        // Duplicate and box the return value
                        //
                        // (3)        DUP
                        if (typeDoesRequireTwoWordsToReturn(returnType)) {
                            // long and double take two stack slots, so a single DUP would split
                            // them; dup2 copies the whole value.
                            dup2();
                        } else {
                            dup();
                        }
                        // Boxing turns the copy into one reference, for example an int 5 into an
                        // Integer, so the following SWAP works on one-slot values even for long
                        // and double.
                        box(returnType);

                        // Report the return value
                        //
                        // (4)        ALOAD tracker
                        // (5)        SWAP
                        // (6)        INVOKEINTERFACE com/appdynamics/eumagent/runtime/CallTracker.reportCallEndedWithReturnValue (Ljava/lang/Object;)V (itf)
                        mv.visitVarInsn(Opcodes.ALOAD, trackerRef);
                        // After SWAP the stack is original value, tracker, boxed value; the call
                        // consumes the last two and leaves the original value for the return
                        // instruction.
                        mv.visitInsn(Opcodes.SWAP);
                        invokeInterface(CALLTRACKER, REPORT_CALL_ENDED_WITH_RETURN_VALUE);

                        logInjectedWithLineNumber(
                                "Injected: %s.%s at one exit of %s.%s",
                                CALLTRACKER, REPORT_CALL_ENDED_WITH_RETURN_VALUE, className, methodName);
                    }

                    // // If label
                    // (7)        L8
                    mv.visitLabel(afterIf);
                }
            }
        };
    }

    /**
     * Only long and double match; every other type, references included, fits in one stack slot.
     */
    private static boolean typeDoesRequireTwoWordsToReturn(Type type) {
        return type == Type.LONG_TYPE || type == Type.DOUBLE_TYPE;
    }

}
