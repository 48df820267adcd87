/*
 * Wraps each method annotated with @InfoPoint in tracking calls. On entry it calls
 * Instrumentation.beginCall with whether the method is static, the class and method names and the
 * arguments as an Object array, and keeps the returned CallTracker in a new local. Each normal
 * return reports the end of the call, with a boxed copy of the return value when there is one. A
 * handler over the whole original body reports any java/lang/Exception and then rethrows it.
 * Methods without the annotation pass through unchanged, since every step first checks
 * infoPointMethod.
 */
package com.appdynamics.android.bci.bytecodeinjectors;

import com.appdynamics.android.logging.BCIRunSummary;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class InfoPointInjector extends BaseClassVisitor
{

    private static final String INFO_POINT_ANNOTATION_CLASS = "Lcom/appdynamics/eumagent/runtime/InfoPoint;";
    private static final String EXCEPTION_CLASS = "java/lang/Exception";

    private static final Type INSTRUMENTATION =
        Type.getObjectType("com/appdynamics/eumagent/runtime/Instrumentation");
    /**
     * These are the targets of the injected calls. getMethod parses each Java-style signature into
     * a name and descriptor. beginCall is invoked statically on Instrumentation, and the three
     * report methods are invoked on CallTracker as an interface.
     */
    private static final org.objectweb.asm.commons.Method BEGIN_CALL =
        org.objectweb.asm.commons.Method.getMethod("com.appdynamics.eumagent.runtime.CallTracker beginCall(boolean, String, String, Object[])");
    private static final Type CALLTRACKER = Type.getType("Lcom/appdynamics/eumagent/runtime/CallTracker;");

    private static final org.objectweb.asm.commons.Method REPORT_CALL_ENDED =
        org.objectweb.asm.commons.Method.getMethod("void reportCallEnded()");
    private static final org.objectweb.asm.commons.Method REPORT_CALL_ENDED_WITH_RETURN_VALUE =
        org.objectweb.asm.commons.Method.getMethod("void reportCallEndedWithReturnValue(Object)");
    private static final org.objectweb.asm.commons.Method REPORT_CALL_ENDED_WITH_EXCEPTION =
        org.objectweb.asm.commons.Method.getMethod("void reportCallEndedWithException(Exception)");

    public InfoPointInjector(ClassVisitor classVisitor)
    {
        super(classVisitor);
    }

    public MethodVisitor visitMethod(final int access, final String methodName, final String methodDesc, String signature, String[] exceptions)
    {
        return new BaseMethodVisitor(super.visitMethod(access, methodName, methodDesc, signature, exceptions), access, methodName, methodDesc)
        {
            private Label tryStartLabel;
            private Label tryEndLabel;
            private int trackerRef;

            // This flag is set from the method's annotations. ASM visits annotations before
            // visitCode, so the flag is settled before any code is emitted.
            private boolean infoPointMethod = false;

            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible)
            {
                // Once set, the flag stays true, so a later annotation cannot clear it and the
                // labels are created only once.
                if (!infoPointMethod)
                {
                    infoPointMethod = INFO_POINT_ANNOTATION_CLASS.equals(desc);
                    if (infoPointMethod)
                    {
                        tryStartLabel = new Label();
                        tryEndLabel = new Label();
                        BCIRunSummary.getDefaultInstance().featureInjected("INFO_POINT", className);
                        logInjectedWithLineNumber("%s.%s is annotated with @InfoPoint. InfoPoint calls will be injected into this method.",
                                                  className, methodName);
                    }
                }
                return super.visitAnnotation(desc, visible);
            }

            @Override
            public void visitCode()
            {
                super.visitCode();
                if (infoPointMethod)
                {
                    // The tracker gets a fresh local slot, so it does not overwrite the method's
                    // arguments.
                    trackerRef = newLocal(CALLTRACKER);

                    // Pushes whether the method is static as the first beginCall argument
                    int staticFlagInsn = (access & Opcodes.ACC_STATIC) == 0 ? Opcodes.ICONST_0 : Opcodes.ICONST_1;
                    mv.visitInsn(staticFlagInsn);
                    mv.visitLdcInsn(className);
                    mv.visitLdcInsn(methodName);
                    // loadArgArray boxes each argument into an Object array; for parameters (int,
                    // String) the array holds an Integer and the String.
                    loadArgArray();
                    invokeStatic(INSTRUMENTATION, BEGIN_CALL);
                    mv.visitVarInsn(Opcodes.ASTORE, trackerRef);
                    // The protected range starts only after the tracker is stored, so an exception
                    // thrown by beginCall itself never reaches the handler.
                    mv.visitLabel(tryStartLabel);
                    logInjectedWithLineNumber("Injected: %s.%s at the beginning of %s.%s",
                            INSTRUMENTATION, BEGIN_CALL, className, methodName);
                }
            }

            // visitMaxs comes after the last instruction of the body, so the handler appended here
            // lands after all original code and the protected range spans it all.
            public void visitMaxs(int maxStack, int maxLocals)
            {
                if (infoPointMethod)
                {
                    mv.visitLabel(tryEndLabel);

                    final Label afterIf = new Label();
                    // The handler starts with the exception on the stack. A null tracker jumps
                    // straight to the rethrow. Otherwise the stack becomes exception, exception,
                    // tracker, and SWAP turns the top two into exception, tracker, exception for
                    // the interface call, which leaves the original exception to be thrown.
                    mv.visitVarInsn(ALOAD, trackerRef);
                    mv.visitJumpInsn(IFNULL, afterIf);
                    mv.visitInsn(DUP);

                    mv.visitVarInsn(ALOAD, trackerRef);
                    mv.visitInsn(SWAP);
                    invokeInterface(CALLTRACKER, REPORT_CALL_ENDED_WITH_EXCEPTION);
                    mv.visitLabel(afterIf);
                    mv.visitInsn(Opcodes.ATHROW);

                    logInjectedWithLineNumber("Injected %s.%s in catch of %s.%s",
                            CALLTRACKER, REPORT_CALL_ENDED_WITH_EXCEPTION, className, methodName);

                    // The handler label is the same as the try end label, so the handler emitted
                    // above sits right after the protected range and catches only
                    // java/lang/Exception; Errors pass through unreported. It is registered
                    // before visitMaxs, so the frames cover it, and after the method's own
                    // handlers, so those still come first.
                    mv.visitTryCatchBlock(tryStartLabel, tryEndLabel, tryEndLabel, EXCEPTION_CLASS);
                }

                super.visitMaxs(maxStack, maxLocals);
            }

            // This runs before every return and athrow in the body. Throws are skipped here
            // because the handler covers them, so an exception is not reported twice.
            protected void onMethodExit(int opcode)
            {
                if (infoPointMethod && opcode != ATHROW)
                {
                    final Label afterIf = new Label();
                    mv.visitVarInsn(ALOAD, trackerRef);
                    // A null tracker jumps past the report to afterIf, so the original return
                    // still runs untouched.
                    mv.visitJumpInsn(IFNULL, afterIf);
                    final Type returnType = Type.getReturnType(methodDesc);
                    if (Type.VOID_TYPE.equals(returnType))
                    {
                        // Report the end of the call on the tracker
                        mv.visitVarInsn(ALOAD, trackerRef);
                        invokeInterface(CALLTRACKER, REPORT_CALL_ENDED);

                        logInjectedWithLineNumber("Injected: %s.%s at one exit of %s.%s",
                                CALLTRACKER, REPORT_CALL_ENDED, className, methodName);
                    }
                    else
                    {
                        // Report the end of the call with a boxed copy of the return value
                        if (typeDoesRequireTwoWordsToReturn(returnType))
                        {
                            dup2();
                        }
                        else
                        {
                            dup();
                        }
                        box(returnType);
                        mv.visitVarInsn(ALOAD, trackerRef);
                        mv.visitInsn(SWAP);
                        invokeInterface(CALLTRACKER, REPORT_CALL_ENDED_WITH_RETURN_VALUE);

                        logInjectedWithLineNumber("Injected: %s.%s at one exit of %s.%s",
                                CALLTRACKER, REPORT_CALL_ENDED_WITH_RETURN_VALUE, className, methodName);
                    }
                    mv.visitLabel(afterIf);
                }
            }
        };
    }

    /**
     * long and double take two operand stack slots; every other return type takes one.
     */
    private static boolean typeDoesRequireTwoWordsToReturn(Type type)
    {
        return (type == Type.LONG_TYPE) || (type == Type.DOUBLE_TYPE);
    }

}
