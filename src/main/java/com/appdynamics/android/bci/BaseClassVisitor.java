/*
 * Base class for the instrumenting class visitors. As a class is visited, it records the class
 * name in dotted form and the source file name. It offers logging helpers that add "@
 * (Source.java:line)" to a message, and a summary hook that counts injected network features. The
 * inner BaseMethodVisitor, built on ASM's AdviceAdapter, raises the shared lineNumber field as
 * line entries arrive. It also has stack helpers that move the owner and arguments of a pending
 * call into fresh locals and reload them, so injected code can use the same operands as the
 * original call.
 */
package com.appdynamics.android.bci;

import com.appdynamics.android.logging.BCILogger;
import com.appdynamics.android.logging.BCIRunSummary;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;

public class BaseClassVisitor extends ClassVisitor implements Opcodes {

    public static final String CALLBACK_CLASS_JVMSTYLE = "com/appdynamics/eumagent/runtime/InstrumentationCallbacks";
    public static final Type CALLBACK_CLASS_TYPE = Type.getType(CALLBACK_CLASS_JVMSTYLE);
    protected final BCILogger logger = BCILogger.getLoggerFor(getClass());

    public static final String HTTP_URLCLASS_JVMSTYLE = "java/net/HttpURLConnection";
    public static final String HTTPS_URLCLASS_JVMSTYLE = "javax/net/ssl/HttpsURLConnection";

    /**
     * Shared by every method visitor of the class and only ever raised, so it holds the highest
     * line seen so far in the class, not the current method's line. A value of -1 means no line
     * entry has arrived yet.
     */
    protected int lineNumber = -1;
    protected String className;
    /**
     * Stays null when the class has no source attribute or an empty one, and then the log helpers
     * add no file name.
     */
    protected String sourceName = null;

    public BaseClassVisitor(ClassVisitor cv) {
        super(ASM5, cv);
    }

    @Override
    public void visitSource(String source, String debug) {
        super.visitSource(source, debug);
        if (source != null && source.length() > 0) {
            sourceName = source;
        }
    }

    @Override
    public void visit(int version, int access, String name, String signature,
            String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        // Internal names use slashes, so com/example/Foo becomes com.example.Foo. The run summary
        // records this dotted form.
        className = name.replace("/", ".");
    }

    /**
     * Only the two URLConnection owners map to URL_HTTP; every other owner, including null, is
     * reported as APACHE_HTTP.
     */
    protected String toNetworkFeature(String owner) {
        return HTTP_URLCLASS_JVMSTYLE.equals(owner)
                        || HTTPS_URLCLASS_JVMSTYLE.equals(owner) ? "URL_HTTP" : "APACHE_HTTP";
    }

    protected void reportNetworkFeatureInjected(String owner) {
        BCIRunSummary.getDefaultInstance().featureInjected(
                        toNetworkFeature(owner), className);
    }

    protected void logInjectedWithLineNumber(String msg, Object... args) {
        logInjected(true, msg, args);
    }

    /**
     * Example: with sourceName Main.java and lineNumber 42, includeLineNo true gives msg + " @
     * (Main.java:42)" and false gives msg + " @ (Main.java)". With no source the message is
     * logged unchanged.
     */
    private void logInjected(boolean includeLineNo, String msg, Object... args) {
        StringBuilder appendWith = new StringBuilder();
        if (sourceName != null) {
            appendWith.append(" @ (").append(sourceName);
        }
        if (includeLineNo && sourceName != null) {
            if (lineNumber != -1) {
                appendWith.append(":").append(lineNumber);
            }
        }
        if (appendWith.length() > 0) {
            appendWith.append(")");
        }
        if (appendWith.length() > 0) {
            logger.debug(msg + appendWith, args);
        } else {
            logger.debug(msg, args);
        }
    }

    protected void logInjectedWithOnlySourceInfo(String msg, Object... args) {
        logInjected(false, msg, args);
    }

    public String getClassName() {
        return className;
    }

    public String getSourceName() {
        return sourceName;
    }

    // extend AdviceAdapter
    protected class BaseMethodVisitor extends AdviceAdapter {

        protected String methodName;

        protected BaseMethodVisitor(MethodVisitor mv, int access, String name,
                        String desc) {
            super(ASM5, mv, access, name, desc);
            methodName = name;
        }

        @Override
        public void visitLineNumber(int line, Label start) {
            super.visitLineNumber(line, start);
            if (line > lineNumber) {
                lineNumber = line;
            }
        }
        
        @Override
        public void visitEnd() {
            super.visitEnd();
        }

        /**
         * Precondition: the top of the stack holds exactly the method's arguments with the owner
         * beneath them, as just before an invoke. The arguments are popped last to first into new
         * locals, then the owner is popped. Two copies are then pushed, each being the arguments
         * from last to first followed by the owner. Example: with o a b on the stack, the stack
         * afterwards is b a o b a o, with o on top. Returns the owner's local index.
         */
        protected int dupOwnerAndArgs(final Type ownerType, Method method) {
            final int numberOfCopies = 2;
            Type[] args = method.getArgumentTypes();
            int[] locals = new int[args.length];
            for (int i = args.length - 1; i >= 0; i--) {
                locals[i] = storeTopOfStack(args[i]);
            }
            int ownerLocal = storeTopOfStack(ownerType);
            for (int dupi = 0; dupi < numberOfCopies; dupi++) {
                for (int i = locals.length - 1; i >= 0; i--) {
                    loadLocal(locals[i], args[i]);
                }
                loadLocal(ownerLocal, ownerType);
            }
            return ownerLocal;
        }

        /**
         * newLocal reserves a fresh slot sized for the type (two slots for long or double).
         * storeLocal pops the top value into that slot, so the value leaves the stack.
         */
        protected int storeTopOfStack(final Type type) {
            int resultLocal = newLocal(type);
            storeLocal(resultLocal, type);
            return resultLocal;
        }

        /**
         * Same precondition as dupOwnerAndArgs. The stack is rebuilt as owner, arguments in their
         * original order, then owner again. The original invoke still finds its operands, and an
         * extra owner reference sits on top for injected code. Example: o a b becomes o a b o. The
         * final load takes its type from the one newLocal recorded for the slot.
         */
        protected int dupOwnerOnly(Type ownerType, Method method) {
            Type[] args = method.getArgumentTypes();
            int locals[] = new int[args.length];
            for (int i = args.length - 1; i >= 0; i--) {
                locals[i] = storeTopOfStack(args[i]);
            }
            int ownerLocal = storeTopOfStack(ownerType);
            loadLocal(ownerLocal, ownerType);
            for (int i = 0; i < locals.length; i++) {
                loadLocal(locals[i], args[i]);
            }
            loadLocal(ownerLocal);
            return ownerLocal;
        }
    }
}
