/*
 * Marks each app Activity subclass so that its static initializer sets a boolean flag on the
 * generated BuildInfo class, the flag being named after the current build id. visit decides
 * whether the class is a target. visitMethod wraps an existing <clinit> in the injecting method
 * visitor, and visitEnd adds a <clinit> if none was seen, so each target ends with exactly one.
 * The injected code runs first in <clinit>, inside a try/catch on Throwable, and then falls
 * through to the class's own initializer code.
 */
package com.appdynamics.android.bci;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

public class BuildIdInjector extends BaseClassVisitor {

    private static final String ACTIVITY_CLASS = "android/app/Activity";
    private static final String CLASS_INIT_METHOD = "<clinit>";
    private static final String CLASS_INIT_METHOD_DESCRIPTOR = "()V";
    private static final String BUILD_INFO_CLASS = "com/appdynamics/eumagent/runtime/BuildInfo";
    private static final String BUILD_ID_FIELD_PREFIX = "appdynamicsGeneratedBuildId_";
    private static final String THROWABLE_CLASS = "java/lang/Throwable";

    private final ClassUtil classUtil;
    private final String buildId;

    /**
     * Both flags are reset in visit and read in visitEnd, so visit must run before visitMethod and
     * visitEnd for every class.
     */
    private boolean isTargetClass;
    private boolean hasSeenClassInitMethod;

    public BuildIdInjector(ClassVisitor cv, ClassUtil classUtil, String buildId) {
        super(cv);
        this.classUtil = classUtil;
        this.buildId = buildId;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        hasSeenClassInitMethod = false;
        // Three conditions apply: the class is outside android/, its direct superclass is inside
        // android/, and its common superclass with Activity is Activity. Example: com/example/Main
        // extending android/app/Activity qualifies. com/example/Detail extending
        // com/example/BaseActivity does not, because its direct superclass is not an android/
        // class.
        isTargetClass = !name.startsWith("android/") && superName.startsWith("android/")
                && classUtil.getCommonSuperClass(ACTIVITY_CLASS, name).equals(ACTIVITY_CLASS);
        if (isTargetClass)
            logger.debug("Found a descendant of %s class: %s", ACTIVITY_CLASS, className);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor baseMV = super.visitMethod(access, name, desc, signature, exceptions);
        if (isTargetClass && CLASS_INIT_METHOD.equals(name)) {
            hasSeenClassInitMethod = true;
            logger.debug("Found <clinit> method, adding buildId to it");
            return new BuildIdInjectorMethodVisitor(baseMV, access, name, desc);
        }
        return baseMV;
    }

    @Override
    public void visitEnd() {
        if (isTargetClass && !hasSeenClassInitMethod) {
            logger.debug("Did not find <clinit> method for class %s, adding it", className);
            // The method is requested from the next visitor through super, so this visitor's own
            // visitMethod does not wrap it a second time. The generated body is the injected block
            // followed by a bare RETURN.
            MethodVisitor baseMV = super.visitMethod(ACC_STATIC, CLASS_INIT_METHOD, CLASS_INIT_METHOD_DESCRIPTOR, null, null);
            BuildIdInjectorMethodVisitor injectorMV = new BuildIdInjectorMethodVisitor(baseMV, ACC_STATIC, CLASS_INIT_METHOD, CLASS_INIT_METHOD_DESCRIPTOR);
            injectorMV.visitCode();
            injectorMV.visitInsn(RETURN);
            injectorMV.visitMaxs(0, 0);
            injectorMV.visitEnd();
        }
        super.visitEnd();
    }

    private class BuildIdInjectorMethodVisitor extends BaseClassVisitor.BaseMethodVisitor {

        BuildIdInjectorMethodVisitor(MethodVisitor mv, int access, String methodName, String methodDesc) {
            super(mv, access, methodName, methodDesc);
        }

        private final Label tryStartLabel = new Label();
        private final Label tryEndLabel = new Label();
        private final Label catchStartLabel = new Label();
        private final Label catchEndLabel = new Label();

        /**
         * Writes through mv directly. The emitted code reads the flag; if it is already nonzero it
         * jumps to the end, otherwise it stores true. Example: the first target class to
         * initialize turns the flag from false to true, and later ones see true and skip the
         * store.
         */
        @Override
        public void visitCode() {
            mv.visitCode();
            String BUILD_ID_FIELD = BUILD_ID_FIELD_PREFIX + buildId;
            String BOOL_DESC = Type.getDescriptor(boolean.class);
            // The protected range covers the flag read and write. The handler catches any
            // Throwable, including a linkage error when the field named by this build id does not
            // exist on BuildInfo at runtime.
            mv.visitTryCatchBlock(tryStartLabel, tryEndLabel, catchStartLabel, THROWABLE_CLASS);
            mv.visitLabel(tryStartLabel);

            mv.visitFieldInsn(GETSTATIC, BUILD_INFO_CLASS, BUILD_ID_FIELD, BOOL_DESC);

            Label elseBlock = new Label();
            Label elseBlockEnd = new Label();
            mv.visitJumpInsn(IFNE, elseBlockEnd); // if the flag is already true jump to end

            mv.visitInsn(ICONST_1);
            mv.visitFieldInsn(PUTSTATIC, BUILD_INFO_CLASS, BUILD_ID_FIELD, BOOL_DESC);
            mv.visitJumpInsn(GOTO, elseBlockEnd);

            mv.visitLabel(elseBlock);

            mv.visitInsn(ICONST_0);
            mv.visitFieldInsn(PUTSTATIC, BUILD_INFO_CLASS, BUILD_ID_FIELD, BOOL_DESC);
            mv.visitLabel(elseBlockEnd);

            mv.visitLabel(tryEndLabel);
            // The normal path jumps over the handler, so both paths meet at catchEndLabel with an
            // empty operand stack, where the original <clinit> code continues.
            mv.visitJumpInsn(GOTO, catchEndLabel);

            mv.visitLabel(catchStartLabel);
            mv.visitInsn(POP); // discards the Throwable on stack by popping the top item

            mv.visitLabel(catchEndLabel);
        }

    }

    /**
     * Passes the ClassUtil and build id to each new injector. The id must equal the one given to
     * BuildInfoInjector, because both build the field name from it the same way.
     */
    public static class Factory implements IAdapterFactory {

        private final ClassUtil classUtil;
        private final String id;

        public Factory(ClassUtil classUtil, String id) {
            this.classUtil = classUtil;
            this.id = id;
        }

        @Override
        public ClassVisitor createAdapter(ClassVisitor delegate) {
            return new BuildIdInjector(delegate, classUtil, id);
        }
    }
}
