/*
 * Ensures that certain Activity subclasses carry a static initializer. visit decides whether the
 * class is a target and resets the per-class flag. visitMethod passes every method through
 * unchanged but notes any existing <clinit>()V. visitEnd then appends an initializer whose body
 * just returns, but only for a target that lacks one. The Factory gives each class visit a fresh
 * injector that shares one ClassUtil and one id.
 */
package com.appdynamics.android.bci.bytecodeinjectors;

import com.appdynamics.android.bci.features.ClassVisitorFactory;
import com.appdynamics.android.bci.util.ClassUtil;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class BuildIdInjector extends BaseClassVisitor {

    private static final String ACTIVITY_CLASS = "android/app/Activity";
    private static final String CLASS_INIT_METHOD = "<clinit>";
    private static final String CLASS_INIT_METHOD_DESCRIPTOR = "()V";
    private static final String BUILD_INFO_CLASS = "com/appdynamics/eumagent/runtime/BuildInfo";
    private static final String BUILD_ID_FIELD_PREFIX = "appdynamicsGeneratedBuildId_";
    private static final String THROWABLE_CLASS = "java/lang/Throwable";
    private boolean isTargetClass;
    private boolean hasSeenClassInitMethod;
    private final ClassUtil classUtil;
    private final String buildId;

    public BuildIdInjector(ClassVisitor cv, ClassUtil classUtil, String buildId) {
        super(cv);
        this.classUtil = classUtil;
        this.buildId = buildId;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        // Reset at the start of each class so a flag from an earlier class cannot suppress the
        // added initializer.
        hasSeenClassInitMethod = false;
        // All three tests must hold. For example, com/x/Main extending android/app/Activity
        // qualifies, but a class extending androidx/appcompat/app/AppCompatActivity fails the
        // second test, because "androidx/" does not start with "android/". The last test passes
        // when classUtil reports Activity as the common superclass.
        isTargetClass = !name.startsWith("android/") && // do not instrument android classes
                superName.startsWith("android/") && // only instrument first tier child classes
                classUtil.getCommonSuperClass(ACTIVITY_CLASS, name).equals(ACTIVITY_CLASS);

        if (isTargetClass) {
            logger.debug("Found a descendant of %s class: %s", ACTIVITY_CLASS, this.className);
        }
    }

    /**
     * Creates one injector per class visit, each wrapping the given delegate.
     */
    public static class Factory implements ClassVisitorFactory {
        private final ClassUtil classUtil;
        private final String id;

        public Factory(ClassUtil classUtil, String id) {
            this.classUtil = classUtil;
            this.id = id;
        }

        @Override
        public ClassVisitor createClassVisitor(ClassVisitor delegate) {
            return new BuildIdInjector(delegate, classUtil, id);
        }
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor baseMV = super.visitMethod(access, name, desc, signature, exceptions);
        // Remember an existing class initializer so visitEnd() does not add a second one
        if (CLASS_INIT_METHOD.equals(name) && CLASS_INIT_METHOD_DESCRIPTOR.equals(desc)) {
            hasSeenClassInitMethod = true;
        }
        return baseMV;
    }

    @Override
    public void visitEnd() {
        // Some target classes have no class initializer method, so an empty one is added here.
        if (isTargetClass && !hasSeenClassInitMethod) {
            logger.debug("Did not find <clinit> method for class %s, adding it", className);
            // super.visitMethod adds the new method to the next visitor in the chain.
            MethodVisitor baseMV = super.visitMethod(Opcodes.ACC_STATIC, CLASS_INIT_METHOD, CLASS_INIT_METHOD_DESCRIPTOR, null, null);
            BuildIdInjectorMethodVisitor injectorMV = new BuildIdInjectorMethodVisitor(baseMV, Opcodes.ACC_STATIC, CLASS_INIT_METHOD, CLASS_INIT_METHOD_DESCRIPTOR);
            injectorMV.visitCode();
        /* If don't have anything to do, it's safer to not modify the method body */
            injectorMV.visitInsn(Opcodes.RETURN);
            // A static body that only returns needs no stack and no locals, hence the zeros.
            injectorMV.visitMaxs(0, 0);
            injectorMV.visitEnd();
        }

        // Called last so the added method is emitted before the class is closed.
        super.visitEnd();
    }

    /**
     * Method visitor for the added initializer. Its visitCode is overridden with an empty body, so
     * the inherited visitCode never runs for it.
     */
    private class BuildIdInjectorMethodVisitor extends BaseMethodVisitor {
        BuildIdInjectorMethodVisitor(MethodVisitor mv, int access, String methodName, String methodDesc) {
            super(mv, access, methodName, methodDesc);
        }

        private final Label tryStartLabel = new Label();
        private final Label tryEndLabel = new Label();
        private final Label catchStartLabel = new Label();
        private final Label catchEndLabel = new Label();

        @Override
        public void visitCode() {
        }
    }
}
