/*
 * Rewrites each call site whose owner, name and descriptor exactly match the ClassInfo, so the
 * call is routed through the static callbacks Enter, WrapLastArg, Replace, Exit and ThrowMe on the
 * class path$instrumentedBy. visitMethod wraps every method in a GenericMethodVisitor, whose
 * visitMethodInsn spots a match, registers the listed classes with the RuntimeCallbackInjector and
 * reports the feature. If only WrapLastArg is selected, the last argument is filtered in place.
 * Otherwise the receiver and arguments move into new locals and are replayed to each selected
 * callback and to the call, optionally inside a try block whose handler calls ThrowMe and
 * rethrows.
 */
package com.appdynamics.android.bci.bytecodeinjectors;

import com.appdynamics.android.bci.classinjectors.RuntimeCallbackInjector;
import com.appdynamics.android.logging.BCILogger;
import com.appdynamics.android.logging.BCIRunSummary;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.ListIterator;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * Given a set of instruction-specific callbacks, instrument that instruction to call those callbacks.
 *
 */
public class GenericInjector extends ClassVisitor implements Opcodes {
    protected final BCILogger logger = BCILogger.getLoggerFor(this.getClass());
    /**
     * Kept so visitMethod can get the delegate's method visitor directly.
     */
    private final ClassVisitor cv;
    /**
     * A per-injector copy of the caller's ClassInfo.
     */
    private final ClassInfo ci;
    private final RuntimeCallbackInjector callbackInjector;
    /**
     * Internal slash form taken from visit and used when reporting the feature.
     */
    private String className;

    /**
     * Each value selects one callback: Entry maps to the callback named Enter, and the others map
     * to callbacks of the same name.
     */
    public enum InstrumentationTypes {
        Entry,      // Instrument Enter
        Exit,
        Replace,
        WrapLastArg // Instrument WrapLastArg
    }

    /**
     * Describes one target call (clazz is the owner's internal name) and how to rewrite it.
     * exceptionToCatch, when set, is the internal name of the exception type that the ThrowMe
     * handler catches.
     */
    public static class ClassInfo {
        private final String path;
        private final String instrumentedBy;
        private final String clazz;
        private final String method;
        private final String signature;
        private final String exceptionToCatch;
        private final EnumSet<InstrumentationTypes> instrumentation;
        private final String feature;
        private final List<String> classesToInject;

        public static class Builder {
            private String path;
            private String instrumentedBy;
            private String owner;
            private String method;
            private String signature;
            private String exceptionToCatch;
            private EnumSet<InstrumentationTypes> instrumentation;
            private String feature;
            private List<String> classesToInject;

            public Builder() {
                // The defaults are no exception handler and no callbacks. A match then only
                // re-emits the original call, though the feature is still reported.
                exceptionToCatch(null);
                instrumentation = EnumSet.noneOf(InstrumentationTypes.class);
            }

            public Builder path(String path) {
                this.path = path;
                return this;
            }

            public Builder instrumentedBy(String instrumentedBy) {
                // This name becomes the suffix of the callback class, so constructors map to INIT;
                // e.g. path "a/Hooks" gives "a/Hooks$INIT".
                if ("<init>".equals(instrumentedBy)) {
                    instrumentedBy = "INIT";
                }
                this.instrumentedBy = instrumentedBy;
                return this;
            }

            public Builder owner(String owner) {
                this.owner = owner;
                return this;
            }

            public Builder method(String method) {
                this.method = method;
                return this;
            }

            public Builder signature(String signature) {
                this.signature = signature;
                return this;
            }

            public Builder exceptionToCatch(String exceptionToCatch) {
                this.exceptionToCatch = exceptionToCatch;
                return this;
            }


            public Builder instrumentation(EnumSet<InstrumentationTypes> instrumentation) {
                this.instrumentation = instrumentation;
                return this;
            }

            public Builder feature(String feature) {
                this.feature = feature;
                return this;
            }

            public Builder classesToInject(final List<String> classesToInject) {
                this.classesToInject = classesToInject;
                return this;
            }

            public ClassInfo build() {
                return new ClassInfo(this);
            }
        }

        /**
         * Fails fast with a NullPointerException that names the field, e.g. "path cannot be null".
         */
        static String checkForNull(String parm, String s) {
            if (s == null) {
                throw new NullPointerException(parm + " cannot be null");
            }
            return s;
        }

        /**
         * path, instrumentedBy, owner, method and signature are required; exceptionToCatch,
         * instrumentation, feature and classesToInject may be null.
         */
        private ClassInfo(Builder builder) {
            path = checkForNull("path", builder.path);
            instrumentedBy = checkForNull("instrumentedBy", builder.instrumentedBy);
            clazz = checkForNull("owner", builder.owner);
            method = checkForNull("builder", builder.method);
            signature = checkForNull("signature", builder.signature);
            exceptionToCatch = builder.exceptionToCatch;
            instrumentation = builder.instrumentation;
            feature = builder.feature;
            classesToInject = builder.classesToInject;
        }

        /**
         * Copies references only, so the instrumentation set and the class list stay shared with
         * the source object.
         */
        public ClassInfo(ClassInfo ci) {
            path = ci.path;
            instrumentedBy = ci.instrumentedBy;
            clazz = ci.clazz;
            method = ci.method;
            signature = ci.signature;
            exceptionToCatch = ci.exceptionToCatch;
            instrumentation = ci.instrumentation;
            feature = ci.feature;
            classesToInject = ci.classesToInject;
        }
    }

    public GenericInjector(final ClassInfo classInfo, final ClassVisitor cv, final RuntimeCallbackInjector callbackInjector) {
        super(Opcodes.ASM7, cv);
        this.cv = cv;
        this.ci = new ClassInfo(classInfo);
        this.callbackInjector = callbackInjector;
    }

    private String instrumentingClass() {
        // For example, path "com/x/Hooks" and instrumentedBy "open" give "com/x/Hooks$open".
        return ci.path + "$" + ci.instrumentedBy;
    }

    /**
     * Object types become java/lang/Object, while primitives and arrays keep their descriptors,
     * because arrays have sort ARRAY rather than OBJECT. For example, String, int, byte[] gives
     * "Ljava/lang/Object;I[B".
     */
    private static String opaquify(Type[] types) {
        StringBuilder sb = new StringBuilder();
        for (Type t : types) {
            if (t.getSort() == Type.OBJECT) {
                sb.append("Ljava/lang/Object;");
            }
            else {
                sb.append(t.getDescriptor());
            }
        }
        return sb.toString();
    }

    // (Ljava/lang/Object; args...)Ljava/lang/Object;
    private static String enterSignature(String sig) {
        // For example, "(Ljava/lang/String;I)V" gives
        // "(Ljava/lang/Object;Ljava/lang/Object;I)Ljava/lang/Object;"; the original return type is
        // dropped.
        return new StringBuilder().
                append("(Ljava/lang/Object;").
                append(opaquify(Type.getArgumentTypes(sig))).
                append(")Ljava/lang/Object;").
                toString();
    }

    // (Ljava/lang/Object; args...) returned
    private static String replaceSignature(String sig) {
        // The return type is opaquified too: "(Ljava/net/URL;)Ljava/io/InputStream;" gives
        // "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", while V, primitives and
        // arrays stay as they are.
        return new StringBuilder().
                append("(").
                append("Ljava/lang/Object;").
                append(opaquify(Type.getArgumentTypes(sig))).
                append(")").
                append(opaquify(new Type[]{Type.getReturnType(sig)})).
                toString();
    }

    // (Ljava/lang/Object; returned Entered args...)V
    private static String exitSignature(String sig) {
        // The three leading objects are the receiver, the boxed return value and Enter's result;
        // e.g. "(J)I" gives "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;J)V".
        return new StringBuilder().append("(").
                append("Ljava/lang/Object;").
                append("Ljava/lang/Object;").
                append("Ljava/lang/Object;").
                append(opaquify(Type.getArgumentTypes(sig))).
                append(")V").
                toString();
    }

    private static String wrapLastArgSignature(String sig) {
        // Uses the exact last descriptor both in and out, e.g.
        // "(Ljava/lang/String;Ljava/lang/Runnable;)V" gives
        // "(Ljava/lang/Runnable;)Ljava/lang/Runnable;". A no-argument target throws as soon as a
        // matching call is visited.
        Type[] types = Type.getArgumentTypes(sig);
        if (types.length == 0) {
            throw new RuntimeException("Cannot wrap last arg when there are no args");
        }
        String lastArgDescriptor = types[types.length-1].getDescriptor();
        return new StringBuilder().
                append("(").
                append(lastArgDescriptor).
                append(")").
                append(lastArgDescriptor).
                toString();
    }

    /**
     * One argument value parked in a local slot obtained from newLocal.
     */
    private static class SavedArgument {
        final Type type;
        final int local;
        SavedArgument(Type type, int local) {
            this.type = type;
            this.local = local;
        }
    }

    /**
     * A visitTryCatchBlock call recorded so it can be replayed in visitMaxs.
     */
    private static class ExceptionHandler {
        private final Label start;
        private final Label end;
        private final Label handler;
        private final String type;

        private ExceptionHandler(Label start, Label end, Label handler, final String type) {
            this.start = start;
            this.end = end;
            this.handler = handler;
            this.type = type;
        }
    }

    /**
     * Instructions emitted here go through super, which bypasses this class's own visitMethodInsn
     * and visitTryCatchBlock. As a result, injected callback calls are never matched again, and
     * injected handlers are never held back.
     */
    protected class GenericMethodVisitor extends AdviceAdapter {

        protected String methodName;
        /**
         * Handlers from the original method are held back until visitMaxs(). Handlers injected here
         * go straight to super, so they come first in the table, and the JVM picks the first
         * matching entry.
         */
        private List<ExceptionHandler> exceptionHandlers = new ArrayList<>();

        /**
         * Marks that Enter was not called; newLocal never returns a negative index.
         */
        static final int NO_SCRATCH_OBJECT = -1;

        protected GenericMethodVisitor(MethodVisitor mv, int access, String name, String desc) {
            super(Opcodes.ASM7, mv, access, name, desc);
            this.methodName = name;
        }

        private void pushNULL() {
            super.visitInsn(ACONST_NULL);
        }

        /**
         * Locals are allocated last argument first, so args.get(0) is the last argument. For (IJ)V
         * the list is [long, int]: popArgs stores the long first because it is on top, and
         * pushArgs loads the int first, which rebuilds the original order.
         */
        private class ArgStore {
            final ArrayList<SavedArgument> args = new ArrayList<>();

            protected ArgStore(String desc) {
                Type[] argTypes = Type.getArgumentTypes(desc);
                for (int i = argTypes.length-1; i >= 0; i--) {
                    args.add(new SavedArgument(argTypes[i], newLocal(argTypes[i])));
                }
            }

            protected void popArgs() {
                for (SavedArgument arg : args) {
                    storeLocal(arg.local, arg.type);
                }
            }

            protected void pushArgs() {
                ListIterator<SavedArgument> li = args.listIterator(args.size());
                while (li.hasPrevious()) {
                    SavedArgument arg = li.previous();
                    // loadLocal without a type relies on the type that newLocal recorded for the
                    // slot.
                    loadLocal(arg.local);
                }
            }
        }

        @Override
        public void visitCode() {
            // Each body starts with an empty list of held-back handlers.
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
        public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
            exceptionHandlers.add(new ExceptionHandler(start, end, handler, type));
        }

        /**
         * Pushes a boxed copy of the one-slot primitive on top of the stack, keeping the primitive below it.
         * @param type simple name of the java.lang wrapper class
         * @param sig descriptor of the wrapper constructor
         */
        private void wrapPrimitive(String type, String sig) {
            String obj = "java/lang/"+ type;
            // Stack: ..., primitive
            super.visitTypeInsn(NEW, obj);
            // Stack: ..., primitive, wrapper
            super.visitInsn(DUP2);
            // Stack: ..., primitive, wrapper, primitive, wrapper
            super.visitInsn(SWAP);
            // Stack: ..., primitive, wrapper, wrapper, primitive
            super.visitMethodInsn(INVOKESPECIAL, obj, "<init>", sig, false);
            // Stack: ..., primitive, wrapper
        }

        /**
         * Pushes a boxed copy of the two-slot primitive on top of the stack, keeping the primitive below it.
         * @param type simple name of the java.lang wrapper class
         * @param sig descriptor of the wrapper constructor
         */
        private void wrapTwoSlotPrimitive(String type, String sig) {
            String obj = "java/lang/"+ type;
            // Stack: ..., primitive
            super.visitInsn(DUP2);
            // Stack: ..., primitive, primitive
            super.visitTypeInsn(NEW, obj);
            super.visitInsn(DUP);
            // Stack: ..., primitive, primitive, wrapper, wrapper
            super.visitInsn(DUP2_X2);
            // DUP2_X2 copies the two wrapper references beneath the two-slot primitive copy, and
            // POP2 then drops the originals from the top.
            super.visitInsn(POP2);
            // Stack: ..., primitive, wrapper, wrapper, primitive
            super.visitMethodInsn(INVOKESPECIAL, obj, "<init>", sig, false);
            // Stack: ..., primitive, wrapper
        }


        /**
         * Leaves a single reference on top for Exit: null for void, a boxed copy above a
         * primitive, or a duplicate of an object or array reference; e.g. an int 7 becomes 7,
         * Integer(7).
         */
        private void wrapStackItemByType(Type type) {
            switch (type.getSort()) {
                case Type.VOID: pushNULL(); break;
                case Type.BOOLEAN: wrapPrimitive("Boolean", "(Z)V"); break;
                case Type.CHAR: wrapPrimitive("Character", "(C)V"); break;
                case Type.BYTE: wrapPrimitive("Byte", "(B)V"); break;
                case Type.SHORT: wrapPrimitive("Short", "(S)V"); break;
                case Type.INT: wrapPrimitive("Integer", "(I)V"); break;
                case Type.FLOAT: wrapPrimitive("Float", "(F)V"); break;
                case Type.LONG: wrapTwoSlotPrimitive("Long", "(J)V"); break;
                case Type.DOUBLE: wrapTwoSlotPrimitive("Double", "(D)V"); break;
                default:
                    super.visitInsn(DUP);
                    break;
            }
        }

        // Calls Enter with the receiver and the saved arguments.
        // Returns the index of the newly allocated scratchRef, if generated.
        private int instrumentEntry(final int objectRefLocal, final ArgStore args,
                String desc, String instrumentingOwner) {
            if (!ci.instrumentation.contains(InstrumentationTypes.Entry)) {
                return NO_SCRATCH_OBJECT;
            }

            // Enter
            loadLocal(objectRefLocal);
            // Stack: ..., objectRef
            args.pushArgs();
            // Stack: ..., objectRef, arg0-argN
            String sig = enterSignature(desc);
            super.visitMethodInsn(INVOKESTATIC, instrumentingOwner, "Enter", sig, false);
            // Stack: ..., scratchRef
            logger.debug("  Enter: " + sig);
            // Enter's result goes into a fresh local so that Exit and ThrowMe can read it later,
            // which returns the stack to its height before this callback.
            int scratchRefLocal = newLocal(Type.getReturnType(sig));
            storeLocal(scratchRefLocal);
            // Stack: ...
            return scratchRefLocal;
        }

        // Passes the last argument on top of the stack through the WrapLastArg callback.
        private void instrumentWrapLastArg(String desc, String instrumentingOwner) {
            if (!ci.instrumentation.contains(InstrumentationTypes.WrapLastArg)) {
                return;
            }
            String sig = wrapLastArgSignature(desc);
            // WrapLastArg
            // Stack: ..., argN
            // Stack: ..., wrappedArgN
            logger.debug("  WrapLastArg: %s", sig);
            // Consumes the value on top and leaves a value of the same type in its place.
            super.visitMethodInsn(INVOKESTATIC, instrumentingOwner, "WrapLastArg", sig, false);
        }

        // Loads the objectRef, if any, and the saved arguments, then calls either Replace or the
        // original method. Afterwards the stack holds the return value, if any.
        private void instrumentReplace(final int objectRefLocal, final ArgStore args,
                String instrumentingOwner, int opcode, String owner, String name, String desc, boolean itf) {
            if (ci.instrumentation.contains(InstrumentationTypes.Replace)) {
                // For a static call this local holds the null stored in visitMethodInsn, so
                // Replace always gets a receiver parameter.
                loadLocal(objectRefLocal);
                // Replace
                // Stack: ..., objectRef, arg0-argN
                // Stack: ..., retValue
                args.pushArgs();
                String sig = replaceSignature(desc);
                logger.debug("  Replace: " + sig);
                super.visitMethodInsn(INVOKESTATIC, instrumentingOwner, "Replace", sig, false);
                // Replace returns an object result as Object; the caller expects the original type.
                Type returnType = Type.getReturnType(desc);
                // Arrays and primitives keep their exact descriptors in replaceSignature, so only
                // object returns need a cast back.
                if (returnType.getSort() == Type.OBJECT) {
                    super.visitTypeInsn(CHECKCAST, returnType.getInternalName());
                }
            }
            else {
                // A static call takes no receiver, so the stored null is not loaded.
                if (opcode != INVOKESTATIC) {
                    loadLocal(objectRefLocal);
                }
                // Stack: ..., objectRef?, arg0-argN
                args.pushArgs();
                super.visitMethodInsn(opcode, owner, name, desc, itf);
                // Stack: ..., retValue
            }
        }

        private void instrumentExit(final int objectRefLocal, final int scratchRefLocal,
                final ArgStore args, String instrumentingOwner, String desc) {
            if (!ci.instrumentation.contains(InstrumentationTypes.Exit)) {
                return;
            }

            // Wrap the return value, if any
            // Stack: ..., retValue
            // Stack: ..., retValue, returnRef
            wrapStackItemByType(Type.getReturnType(desc));

            // The receiver is loaded and swapped beneath returnRef to match the argument order in
            // exitSignature. The original return value stays below untouched, and because Exit
            // returns void, it remains the call's result.
            loadLocal(objectRefLocal);
            super.visitInsn(SWAP);
            // Stack: ..., retValue, objectRef, returnRef
            if (scratchRefLocal != NO_SCRATCH_OBJECT) {
                loadLocal(scratchRefLocal);
            }
            else {
                // Entry was not selected, so Exit receives null as the scratch object.
                pushNULL();
            }
            args.pushArgs();

            // Exit
            // Stack: ..., retValue, objectRef, returnRef, scratchRef, arg0-argN
            // Stack: ..., retValue
            String sig = exitSignature(desc);
            super.visitMethodInsn(INVOKESTATIC, instrumentingOwner, "Exit", sig, false);
            logger.debug("  Exit: " + sig);
        }

        private void instrumentThrowMe(final int objectRefLocal, final int scratchRefLocal, final String instrumentingOwner,
                                       final Label startCatchLabel) {
            if (ci.exceptionToCatch == null) {
                return;
            }

            Label endCatchLabel = new Label();
            // Normal flow jumps over the handler code, which is laid out right after the protected
            // range; endCatchLabel marks where normal flow resumes.
            super.visitJumpInsn(GOTO, endCatchLabel);
            super.visitLabel(startCatchLabel);

            // ThrowMe
            // Stack: ..., ExceptionRef
            super.visitInsn(DUP);
            // Stack: ..., ExceptionRef, ExceptionRef
            loadLocal(objectRefLocal);
            // On entry to a handler the JVM leaves only the caught exception on the stack. One
            // copy stays there for ATHROW, while the SWAPs move the other copy behind the receiver
            // and scratch values.
            super.visitInsn(SWAP);
            // Stack: ..., ExceptionRef, objectRef, ExceptionRef
            if (scratchRefLocal != NO_SCRATCH_OBJECT) {
                loadLocal(scratchRefLocal);
            }
            else {
                pushNULL();
            }
            super.visitInsn(SWAP);
            // Stack: ..., ExceptionRef, objectRef, scratchOrNullRef, ExceptionRef
            String sig = "(Ljava/lang/Object;Ljava/lang/Object;L" + ci.exceptionToCatch + ";)V";
            // For example, exceptionToCatch "java/io/IOException" gives
            // "(Ljava/lang/Object;Ljava/lang/Object;Ljava/io/IOException;)V"; once ThrowMe
            // returns, ATHROW rethrows the same exception.
            super.visitMethodInsn(INVOKESTATIC, instrumentingOwner, "ThrowMe", sig, false);
            // Stack: ..., ExceptionRef
            super.visitInsn(ATHROW);
            super.visitLabel(endCatchLabel);
            logger.debug("  ThrowMe: " + sig);
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
            // Owner, name and descriptor must match exactly across the invoke opcodes, so a call
            // compiled against a subclass owner does not match a ClassInfo that names the
            // superclass.
            if (opcode >= Opcodes.INVOKEVIRTUAL && opcode <= Opcodes.INVOKEDYNAMIC &&
                    ci.clazz.equals(owner) &&
                    ci.method.equals(name) &&
                    ci.signature.equals(desc)) {

                // register the classes the callbacks depend on
                if (ci.classesToInject != null) {
                    for (final String classToInject : ci.classesToInject) {
                        // This runs once per matching call site, so the same class can be added
                        // more than once.
                        callbackInjector.addClassToInject(classToInject);
                    }
                }

                // The feature, which may be null, is reported under the class being rewritten.
                BCIRunSummary.getDefaultInstance().featureInjected(ci.feature, className);

                // class that carries the instrumentation callbacks
                String instrumentingOwner = instrumentingClass();
                logger.debug(instrumentingOwner + " {");

                // On this path no try block is set up, so exceptionToCatch has no effect.
                if (!ci.instrumentation.contains(InstrumentationTypes.Entry) &&
                        !ci.instrumentation.contains(InstrumentationTypes.Exit) &&
                        !ci.instrumentation.contains(InstrumentationTypes.Replace)) {
                    // Fast path -- if we're only wrapping the last arg, we don't bother with the overhead of pushing args
                    // and their wrapped counterparts.
                    instrumentWrapLastArg(desc, instrumentingOwner);
                    super.visitMethodInsn(opcode, owner, name, desc, itf);
                }
                else {
                    // Stack: ..., receiverRef?, arg0-argN
                    ArgStore args = new ArgStore(desc);
                    // Pops the arguments into locals, last one first, leaving only the receiver,
                    // if there is one.
                    args.popArgs();
                    // Stack: ..., receiverRef?
                    int objectRefLocal = newLocal(Type.getObjectType(owner));
                    // A static call has no receiver, so null is stored instead, and every callback
                    // sees null in that position.
                    if (opcode != INVOKESTATIC) {
                        storeLocal(objectRefLocal);
                    }
                    else {
                        pushNULL();
                        storeLocal(objectRefLocal);
                    }
                    // Stack: ...

                    int scratchRefLocal = instrumentEntry(objectRefLocal, args, desc, instrumentingOwner);

                    Label startCatchLabel = new Label();
                    // The handler entry goes straight to super, ahead of the method's held-back
                    // handlers. Its range starts after Enter, so exceptions from Enter are not
                    // caught. It ends at the handler, covering WrapLastArg, Replace or the call,
                    // and Exit.
                    if (ci.exceptionToCatch != null) {
                        Label startTryLabel = new Label();
                        super.visitTryCatchBlock(startTryLabel, startCatchLabel, startCatchLabel, ci.exceptionToCatch);
                        super.visitLabel(startTryLabel);
                    }

                    // The arguments sit in locals here, so the last one is loaded, wrapped and
                    // stored back for the call, Replace and Exit.
                    if (ci.instrumentation.contains(InstrumentationTypes.WrapLastArg)) {
                        // Index 0 holds the last argument because ArgStore allocates its locals in
                        // reverse.
                        SavedArgument lastArg = args.args.get(0);
                        loadLocal(lastArg.local);
                        instrumentWrapLastArg(desc, instrumentingOwner);
                        storeLocal(lastArg.local, lastArg.type);
                    }
                    // Before this step the stack is back at its height from before the receiver
                    // and arguments; afterwards it holds only the return value, if there is one.
                    instrumentReplace(objectRefLocal, args, instrumentingOwner, opcode, owner, name, desc, itf);

                    // Stack: ..., retValue
                    instrumentExit(objectRefLocal, scratchRefLocal, args, instrumentingOwner, desc);

                    // Stack: ..., retValue
                    instrumentThrowMe(objectRefLocal, scratchRefLocal, instrumentingOwner, startCatchLabel);

                    logger.debug("}");
                }
            }
            else {
                // Calls that do not match pass through unchanged.
                super.visitMethodInsn(opcode, owner, name, desc, itf);
            }
        }
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        // Kept in slash form, unlike BaseClassVisitor's dotted className.
        className = name;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
        // A null visitor means the delegate drops the method, and returning null lets ASM skip the
        // method's body.
        if (methodVisitor == null) {
            return null;
        }
        // Each method gets its own visitor, so the held-back handlers and the new locals are per
        // method.
        return new GenericMethodVisitor(methodVisitor, access, name, desc);
    }
}
