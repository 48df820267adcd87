/*
 * Makes classes that descend from a given root class call a static InstrumentationCallbacks method
 * at the start of selected lifecycle methods. visit decides whether the class qualifies.
 * visitMethod wraps each matching method so the call is inserted at its start, and records it in
 * methodPresent. visitEnd then generates each lifecycle method the class does not declare; the
 * generated method makes the call and delegates to the superclass. methodPresent and superName are
 * set only for qualifying classes, and visitEnd relies on visitMethod having seen every method
 * first.
 */
package com.appdynamics.android.bci.bytecodeinjectors;

import com.appdynamics.android.bci.util.ClassUtil;
import com.appdynamics.android.logging.BCIRunSummary;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class LifecycleCallbacksInjector extends BaseClassVisitor
{

    private final BCIRunSummary bciSummary = BCIRunSummary.getDefaultInstance();

    private final String rootClassName;
    private final ClassUtil classUtil;
    private boolean isInterestingClass;

    private Set<Lifecycle> methodPresent;
    private String superName;

    /**
     * This maps a lifecycle method name to one entry holding its access flags and descriptor, so
     * overloads with other descriptors are left alone.
     */
    private Map<String, Lifecycle> lifecycleMap;

    public static final String VOID_RETURN_NO_PARAM = "()V";

    public LifecycleCallbacksInjector(ClassVisitor classVisitor, ClassUtil classUtil, final String rootClassName, Map<String, Lifecycle> lifecycleMap)
    {
        super(classVisitor);
        this.rootClassName = rootClassName;
        this.classUtil = classUtil;
        this.lifecycleMap = lifecycleMap;
    }

    public void visit(final int version, final int access, final String name, final String signature, final String superName, final String[] interfaces)
    {
        super.visit(version, access, name, signature, superName, interfaces);

        // A class qualifies only when three things hold: it is outside android/ and androidx/, its
        // direct superclass starts with the root's first package segment, and the common
        // superclass of the root and the class is the root itself. For a root of a/b/Root, the
        // superclass name must start with a.
        isInterestingClass = !name.startsWith("androidx/")
                && !name.startsWith("android/")
                && superName.startsWith(rootClassName.split("/")[0])
                && classUtil.getCommonSuperClass(rootClassName, name).equals(rootClassName);

        if (isInterestingClass)
        {
            logInjectedWithLineNumber("Found a descendant of %s class: %s", rootClassName, className);

            methodPresent = new HashSet<>();
            this.superName = superName;
        }
    }

    public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature, final String[] exceptions)
    {
        final MethodVisitor nextVisitor = super.visitMethod(access, name, desc, signature, exceptions);

        final Lifecycle lifecycle;
        // A method is wrapped only when both its name and its descriptor match an entry. A null
        // next visitor means the method is being dropped downstream, so nothing is recorded.
        if (nextVisitor != null
                && isInterestingClass
                && (lifecycle = lifecycleMap.get(name)) != null
                && lifecycle.methodDesc.equals(desc))
        {
            bciSummary.featureInjected("ANR", className);

            methodPresent.add(lifecycle);
            return new LifecycleMethodVisitor(access, name, nextVisitor, desc, lifecycle);
        }
        else
        {
            return new BaseMethodVisitor(nextVisitor, access, name, desc);
        }
    }

    public void visitEnd()
    {

        if (isInterestingClass)
        {
            Set<Lifecycle> methodsNotImplemented = getMethodsNotImplemented();

            if (!methodsNotImplemented.isEmpty())
            {
                bciSummary.featureInjected("ANR", className);
                for (Lifecycle toAdd : methodsNotImplemented)
                {
                    // The generated method has no original body. It runs the callback, passes this
                    // and its arguments to the superclass's method through INVOKESPECIAL, and
                    // returns whatever that call returns.
                    MethodVisitor mv = super.visitMethod(toAdd.access, toAdd.methodName, toAdd.methodDesc, null, null);


                    mv.visitCode();

                    // Insert our call
                    injectCallback(mv, toAdd);

                    // Call the super
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    final Type[] originalArguments = Type.getArgumentTypes(toAdd.methodDesc);
                    // Arguments are reloaded with ALOAD from slots 1 to n. This fits only
                    // lifecycle descriptors whose parameters are all single-slot references.
                    for (int i = 0; i < originalArguments.length; i++)
                    {
                        mv.visitVarInsn(Opcodes.ALOAD, i+1);
                    }
                    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, toAdd.methodName, toAdd.methodDesc, false);

                    // Return and end
                    final Type returnType = Type.getReturnType(toAdd.methodDesc);
                    int returnOpCode = opcodeForReturnOfType(returnType);
                    logger.info("returnOpCode: " + returnOpCode);
                    mv.visitInsn(returnOpCode);
                    // The writer computes the sizes; visitMaxs must still be called for it to.
                    mv.visitMaxs(0, 0);
                    mv.visitEnd();

                    logInjectedWithLineNumber("Finished injecting method: %s into class %s", toAdd.methodName, className);
                }
            }
        }

        super.visitEnd();
    }

    /**
     * Gives the proper opcode for ARETURN, IRETURN, DRETURN, etc. based on the type
     * @return an instruction opcode
     */
    private int opcodeForReturnOfType(Type t)
    {
        // getOpcode adapts IRETURN to the type: int gives IRETURN, long gives LRETURN and an
        // object gives ARETURN. void has no such variant, so it maps to RETURN here.
        if (t.equals(Type.VOID_TYPE))
        {
            return Opcodes.RETURN;
        }
        else
        {
            return t.getOpcode(Opcodes.IRETURN);
        }
    }

    private class LifecycleMethodVisitor extends BaseMethodVisitor
    {

        final Lifecycle lifecycle;

        public LifecycleMethodVisitor(int access, String name, MethodVisitor methodVisitor, String desc, Lifecycle lifecycle)
        {
            super(methodVisitor, access, name, desc);
            this.lifecycle = lifecycle;
        }


        /**
         * The callback is emitted right after visitCode, so it runs before any original
         * instruction of the method.
         */
        public void visitCode()
        {
            mv.visitCode();
            LifecycleCallbacksInjector.this.injectCallback(mv, lifecycle);
        }
    }

    private void injectCallback(MethodVisitor mv, Lifecycle lifecycle)
    {
        // Do our regular injection
        final Type[] originalArguments = Type.getArgumentTypes(lifecycle.methodDesc);

        // The callback descriptor puts the root type before the lifecycle method's parameters and
        // returns void. An entry named onStart with descriptor ()V calls onStartCalled with
        // descriptor (L followed by the root name and ;)V.
        final Type[] arguments = new Type[originalArguments.length + 1];
        int argi = 0;
        // First argument is the instance itself
        arguments[argi++] = Type.getObjectType(rootClassName);
        for (Type t : originalArguments)
        {
            arguments[argi++] = t;
        }

        final String methodDescription = Type.getMethodDescriptor(Type.VOID_TYPE, arguments);

        // Load the current instance
        mv.visitVarInsn(Opcodes.ALOAD, 0);

        // load the other arguments
        for (int i=0; i<originalArguments.length; i++)
        {
            mv.visitVarInsn(Opcodes.ALOAD, i+1);
        }

        mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                "com/appdynamics/eumagent/runtime/InstrumentationCallbacks",
                lifecycle.instrumentationMethodName, methodDescription, false);
        logInjectedWithOnlySourceInfo("Finished injecting call to %s.%s at %s.%s",
                "com/appdynamics/eumagent/runtime/InstrumentationCallbacks",
                lifecycle.instrumentationMethodName,
                className,
                lifecycle.methodName);
    }

    /**
     * Lifecycle does not override equals, so removeAll matches by identity. This works because
     * methodPresent holds the same instances that lifecycleMap returns.
     */
    private Set<Lifecycle> getMethodsNotImplemented()
    {
        Set<Lifecycle> methodsNotImplemented = new HashSet<>();
        methodsNotImplemented.addAll(lifecycleMap.values());
        methodsNotImplemented.removeAll(methodPresent);
        return methodsNotImplemented;
    }

    public static class Lifecycle
    {

        public final int access;
        public final String methodName;
        public final String methodDesc;
        public final String instrumentationMethodName;

        public Lifecycle(int access, String methodName, String methodDesc)
        {
            this.access = access;
            this.methodName = methodName;
            this.methodDesc = methodDesc;
            // The callback name is the lifecycle method name with Called appended, so onStart maps
            // to onStartCalled.
            this.instrumentationMethodName = methodName + "Called";
        }
    }

}
