/*
 * Serves as the common base for class visitors that inject calls. As ASM walks a class, it records
 * the class name in dotted form and the source file name, and its method visitor raises a shared
 * line-number field, so injection messages can be logged with a source location. Subclasses call
 * the reporting helpers to tell the run summary which network feature was injected into which
 * class. The nested method visitor, built on AdviceAdapter, copies stack values through freshly
 * allocated locals and emits static calls into the runtime callbacks class. visit and visitSource
 * must have run before logging or reporting, or className and sourceName are still unset.
 */
package com.appdynamics.android.bci.bytecodeinjectors;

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
    /**
     * The logger is looked up with the runtime class, so each subclass logs under its own name.
     */
    protected final BCILogger logger = BCILogger.getLoggerFor(this.getClass());

    public static final String INSTRUMENTATION_CALLBACKS_CLASS = "com/appdynamics/eumagent/runtime/InstrumentationCallbacks";
    public static final String HTTP_URLCLASS_JVMSTYLE = "java/net/HttpURLConnection";
    public static final String HTTPS_URLCLASS_JVMSTYLE = "javax/net/ssl/HttpsURLConnection";

    protected String className;

    /**
     * -1 means no line number has been seen yet, and logInjected then leaves the line out.
     */
    protected int lineNumber = -1;
    protected String sourceName = null;

    public BaseClassVisitor(ClassVisitor cv) {
        super(Opcodes.ASM7, cv);
    }

    @Override
    public void visitSource(String source, String debug) {
        super.visitSource(source, debug);
        // A null or empty source attribute leaves any earlier name in place; with no name at all,
        // log messages carry no location.
        if (source != null && source.length() > 0) {
            sourceName = source;
        }
    }

    @Override
    public void visit(int version,
                      int access,
                      String name,
                      String signature,
                      String superName,
                      String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        // Converts to dotted form, e.g. "com/x/Main" becomes "com.x.Main".
        className = name.replace("/", ".");
    }

    protected String toNetworkFeature(final String owner) {
        // Any owner other than the two URL connection classes counts as Apache HTTP, e.g.
        // "java/net/HttpURLConnection" gives URL_HTTP while "org/x/Client" or null gives
        // APACHE_HTTP.
        return (!HTTP_URLCLASS_JVMSTYLE.equals(owner) && !HTTPS_URLCLASS_JVMSTYLE.equals(owner)) ? "APACHE_HTTP" : "URL_HTTP";
    }

    protected void reportNetworkFeatureInjected(final String owner) {
        // The feature is reported against the dotted className, so this must follow visit.
        BCIRunSummary.getDefaultInstance().featureInjected(toNetworkFeature(owner), className);
    }

    protected void logInjectedWithLineNumber(String msg, Object... args) {
        logInjected(true, msg, args);
    }

    /**
     * Builds a suffix such as " @ (Main.java:42)", or " @ (Main.java)" without a line number, and
     * logs the bare message when the source is not known.
     */
    private void logInjected(boolean includeLineNo, String msg, Object... args) {
        StringBuilder appendWith = new StringBuilder();
        if (sourceName != null) {
            appendWith.append(" @ (").append(sourceName);
        }
        // A line number without a source name is dropped, because there is no file name to attach
        // it to.
        if (includeLineNo && sourceName != null && lineNumber != -1) {
            appendWith.append(":").append(lineNumber);
        }
        if (appendWith.length() > 0) {
            appendWith.append(")");
        }
        if (appendWith.length() > 0) {
            logger.debug(msg + appendWith, args);
        }
        else {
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

    /**
     * newLocal, inherited through LocalVariablesSorter, keeps the helper locals here clear of the
     * method's own slots.
     */
    protected class BaseMethodVisitor extends AdviceAdapter {

        protected String methodName;

        protected BaseMethodVisitor(MethodVisitor mv, int access, String name, String desc) {
            super(Opcodes.ASM7, mv, access, name, desc);
            this.methodName = name;
        }

        @Override
        public void visitLineNumber(int line, Label start) {
            super.visitLineNumber(line, start);
            // lineNumber belongs to the outer visitor and only ever grows, so across methods it
            // holds the highest line visited so far, not necessarily the line of the current
            // instruction.
            if (line > lineNumber) {
                lineNumber = line;
            }
        }

        @Override
        public void visitEnd() {
            // Boilerplate
            super.visitEnd();
        }

        /**
         * Precondition: the stack holds the owner followed by the method's arguments, with the
         * last argument on top. Arguments are popped last-first into new locals, then the owner,
         * and the saved values are pushed back twice; the owner's local index is returned.
         */
        protected int dupOwnerAndArgs(Type ownerType, Method method) {
            // Saves the arguments and the owner in new locals, then loads them back twice
            int numberOfCopies = 2;
            Type[] args = method.getArgumentTypes();
            int[] locals = new int[args.length];
            for (int i = args.length-1; i >= 0; i--) {
                locals[i] = storeTopOfStack(args[i]);
            }
            int ownerLocal = storeTopOfStack(ownerType);
            for (int dupi = 0; dupi < numberOfCopies; dupi++) {
                for (int i = locals.length-1; i >= 0; i--) {
                    loadLocal(locals[i], args[i]);
                }
                loadLocal(ownerLocal, ownerType);
            }
            return ownerLocal;
        }

        protected int storeTopOfStack(Type type) {
            // newLocal reserves a slot that cannot collide with the method's own locals, and
            // storeLocal pops the value into it.
            int resultLocal = newLocal(type);
            storeLocal(resultLocal, type);
            return resultLocal;
        }

        /**
         * Same precondition as dupOwnerAndArgs, but this rebuilds the stack as owner, the
         * arguments in their original order, then one more owner on top; e.g. for (I)V with owner
         * o and argument 5, the stack becomes o, 5, o.
         */
        protected int dupOwnerOnly(Type ownerType, Method method) {
            Type[] args = method.getArgumentTypes();
            int[] locals = new int[args.length];
            for (int i = args.length-1; i >= 0; i--) {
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

        protected void instrumentationCallback(Method method) {
            // This is written straight to mv, so this adapter's own visitMethodInsn handling never
            // sees it. The callbacks class must declare a static method with exactly this name and
            // descriptor.
            mv.visitMethodInsn(INVOKESTATIC,
                    INSTRUMENTATION_CALLBACKS_CLASS,
                    method.getName(),
                    method.getDescriptor(),
                    false);
        }

    }

}
