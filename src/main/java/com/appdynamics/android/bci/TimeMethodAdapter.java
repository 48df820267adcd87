/*
 * Rewrites every INVOKEVIRTUAL call to the method named by methodToTime so that
 * InstrumentationCallbacks.requestAboutToBeSent receives the call's receiver just before it and
 * requestSent receives it just after; when exceptionToCatch is set, a handler also passes the
 * receiver and the exception to networkError and then rethrows. visitMethod wraps each non-null
 * downstream method visitor in an anonymous BaseMethodVisitor, which performs this rewrite in
 * visitMethodInsn using fresh locals. Try/catch blocks read from the input are queued and handed
 * on only in visitMaxs.
 */
package com.appdynamics.android.bci;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class TimeMethodAdapter extends BaseClassVisitor {
    private final QName methodToTime;
    private final String exceptionToCatch;
    private final ClassVisitor classVisitor;

    public TimeMethodAdapter(QName methodToTime, String exceptionToCatch, ClassVisitor classVisitor) {
        super(classVisitor);
        this.methodToTime = methodToTime;
        this.exceptionToCatch = exceptionToCatch;
        this.classVisitor = classVisitor;
    }

    /**
     * An argument popped off the operand stack before the timed call, together with the local slot
     * that now holds it.
     */
    private static class SavedArgument {
        final Type type;
        final int local;

        SavedArgument(Type type, int local) {
            this.type = type;
            this.local = local;
        }
    }
    private static class ExceptionHandler {
        private final Label start;
        private final Label end;
        private final Label handler;
        private final String type;

        private ExceptionHandler(Label start, Label end, Label handler, String type) {
            this.start = start;
            this.end = end;
            this.handler = handler;
            this.type = type;
        }
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                                     String[] exceptions) {
        MethodVisitor methodVisitor = classVisitor.visitMethod(access, name, desc, signature,
                exceptions);

        if (methodVisitor != null) {
            methodVisitor = new BaseMethodVisitor(methodVisitor, access, name, desc) {
                private List<ExceptionHandler> exceptionHandlers = new ArrayList<>();

                @Override
                public void visitCode() {
                    exceptionHandlers.clear();
                    super.visitCode();
                }

                // While we might modify exception handlers, defer them all
                // until the end of the code, before the frames are computed,
                // to make sure we do not emit labels out of order.
                @Override
                public void visitMaxs(int maxStack, int maxLocals) {
                    for (ExceptionHandler handler : exceptionHandlers) {
                        super.visitTryCatchBlock(handler.start, handler.end, handler.handler, handler.type);
                    }

                    super.visitMaxs(maxStack, maxLocals);
                }

                @Override
                public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
                    // Handlers are queued, not forwarded, so any try/catch block added while
                    // instrumenting is emitted together with them in visitMaxs.
                    exceptionHandlers.add(new ExceptionHandler(start, end, handler, type));
                }

                @Override
                public void visitMethodInsn( int opcode, final String owner, final String name,
                                             final String desc, final boolean itf ) {
                    // Only owner and name are compared, so every overload of the method is
                    // rewritten whatever its descriptor; other invoke opcodes pass through
                    // unchanged.
                    boolean shouldChange = opcode == Opcodes.INVOKEVIRTUAL &&
                                           methodToTime.equals(new QName(owner, name));
                    if( shouldChange )
                        TimeMethodAdapter.this.reportNetworkFeatureInjected(owner);

                    ArrayList<SavedArgument> args = new ArrayList<>();
                    int objectRefLocal = -1;
                    final Label startTryLabel = new Label();
                    final Label startCatchLabel = new Label();
                    final Label endCatchLabel = new Label();

                    if( shouldChange )
                    {
                        // Save arguments to the method and call our instrumentation handler with it
                        Type argTypes[] = Type.getArgumentTypes(desc);
                        // Arguments are taken from last to first because the last one is on top of
                        // the stack: for desc (Ljava/lang/String;I)V, args becomes [int, String],
                        // and storeLocal pops the int and then the String, leaving the receiver on
                        // top.
                        for( int i = argTypes.length - 1; i >= 0; i-- ) {
                            args.add(new SavedArgument(argTypes[i], newLocal(argTypes[i])));
                        }
                        for( SavedArgument arg : args ) {
                            storeLocal(arg.local, arg.type);
                        }

                        // The receiver's local is typed as URLConnection, the type that all three
                        // callbacks take.
                        objectRefLocal = newLocal(Type.getObjectType("java/net/URLConnection"));

                        // Duplicate the top object on the stack (the URLConnection) and save it
                        super.visitInsn(Opcodes.DUP);
                        storeLocal(objectRefLocal);

                        // Walking args backwards reloads the String and then the int, restoring
                        // the original order above the receiver.
                        for( ListIterator<SavedArgument> li = args.listIterator(args.size()); li.hasPrevious(); ) {
                            SavedArgument arg = li.previous();
                            loadLocal(arg.local);
                        }

                        // requestAboutToBeSent consumes this copy, so the stack again holds
                        // exactly the receiver and arguments that the original call expects.
                        loadLocal(objectRefLocal);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, "com/appdynamics/eumagent/runtime/InstrumentationCallbacks",
                            "requestAboutToBeSent", "(Ljava/net/URLConnection;)V", false);
                        TimeMethodAdapter.this.logInjectedWithLineNumber("Finished injecting %s.%s before %s.%s",
                            "com/appdynamics/eumagent/runtime/InstrumentationCallbacks", "requestAboutToBeSent", owner, methodName);

                        // The protected range runs from just before the original call to
                        // startCatchLabel, which comes after requestSent and the GOTO, so a throw
                        // from requestSent is caught too. This block goes to super at once, ahead
                        // of the queued input handlers that are sent in visitMaxs.
                        if( exceptionToCatch != null ) {
                            super.visitTryCatchBlock(startTryLabel, startCatchLabel, startCatchLabel, exceptionToCatch);
                            super.visitLabel(startTryLabel);
                        }
                    }
                    // Emit the original instruction
                    super.visitMethodInsn( opcode, owner, name, desc, itf );
                    if( shouldChange )
                    {
                        // Any return value of the original call stays below the reloaded receiver,
                        // which requestSent consumes, so the value is left for the code that
                        // follows.
                        loadLocal(objectRefLocal);

                        super.visitMethodInsn(Opcodes.INVOKESTATIC, "com/appdynamics/eumagent/runtime/InstrumentationCallbacks",
                            "requestSent", "(Ljava/net/URLConnection;)V", false);
                        TimeMethodAdapter.this.logInjectedWithLineNumber("Finished injecting %s.%s after %s.%s",
                            "com/appdynamics/eumagent/runtime/InstrumentationCallbacks", "requestSent", owner, methodName);

                        if( exceptionToCatch != null ) {
                            // On failure, call networkError and rethrow
                            super.visitJumpInsn(Opcodes.GOTO, endCatchLabel);
                            super.visitLabel(startCatchLabel);

                            // Stack holds the exception; keep a copy and pass the URLConnection and the exception
                            super.visitInsn(Opcodes.DUP);
                            loadLocal(objectRefLocal);
                            // Starting from [ex], the stack becomes [ex, ex] after DUP, [ex, ex,
                            // conn] after the load and [ex, conn, ex] after SWAP; networkError
                            // takes conn and ex and leaves one ex for ATHROW. Because its
                            // descriptor takes an IOException, the verifier accepts this only if
                            // exceptionToCatch names IOException or a subclass.
                            super.visitInsn( Opcodes.SWAP );
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, "com/appdynamics/eumagent/runtime/InstrumentationCallbacks",
                                "networkError", "(Ljava/net/URLConnection;Ljava/io/IOException;)V", false);

                            // Rethrow exception on the stack
                            super.visitInsn(Opcodes.ATHROW);

                            super.visitLabel(endCatchLabel);
                        }
                    }
                }
            };
        }

        return methodVisitor;
    }
 }
