/*
 * Rewrites classes that directly implement View$OnClickListener so that onClick(View) first passes
 * the view and a class name to a static runtime callback. The visit method sets isTargetClass for
 * each class, and visitMethod reads that flag to wrap only the matching method in
 * OnClickMethodVisitor. For this reason, visit must run before the class's methods.
 */
package com.appdynamics.android.bci.adapters;

import com.appdynamics.android.bci.BaseClassVisitor;
import com.appdynamics.android.logging.BCIRunSummary;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.Method;

public class ViewOnClickClassAdapter extends BaseClassVisitor
{

    private static final String ON_CLICK_LISTENER_INTERFACE_NAME =
            "android/view/View$OnClickListener";


    private static final String READABLE_TARGET_METHOD = "void onClick(android.view.View)";

    private String targetMethod;

    private boolean isTargetClass = false;

    public ViewOnClickClassAdapter(ClassVisitor cv) {
        super(cv);
        className = ON_CLICK_LISTENER_INTERFACE_NAME;
        // Method.getMethod splits the readable declaration into the name "onClick" and the
        // descriptor "(Landroid/view/View;)V". targetMethod becomes
        // "onClick(Landroid/view/View;)V" for plain string comparison.
        Method method = Method.getMethod(READABLE_TARGET_METHOD);
        targetMethod = method.getName() + method.getDescriptor();
    }

    /**
     * Matches on name plus descriptor, so overloads such as onClick() are left untouched.
     */
    private boolean shouldInstrumentMethod(String methodName, String methodDesc) {
        return targetMethod.equals(methodName + methodDesc);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName,
            String[] interfaces) {

        super.visit(version, access, name, signature, superName, interfaces);

        // check to see if this class implements android.view.View$OnClickListener
        isTargetClass = false;
        if (interfaces != null) {
            for (String interf : interfaces) {
                if (interf.equals(ON_CLICK_LISTENER_INTERFACE_NAME)) {
                    isTargetClass = true;
                    logger.debug("Found an implementation of %s interface: %s",
                            ON_CLICK_LISTENER_INTERFACE_NAME, className);
                    BCIRunSummary.getDefaultInstance().featureInjected("UI_EVENT",
                            className);
                    break;
                }
            }
        }
    }

    @Override
    public MethodVisitor visitMethod(int access, String methodName, String methodDesc,
            String signature, String[] exceptions) {
        // Non-matching methods get this delegate visitor back as is.
        MethodVisitor baseMV = super.visitMethod(access, methodName, methodDesc, signature, exceptions);

        if (isTargetClass && shouldInstrumentMethod(methodName, methodDesc)) {
            return new OnClickMethodVisitor(baseMV, access, methodName, methodDesc);
        } else {
            return baseMV;
        }
    }

    private class OnClickMethodVisitor extends BaseClassVisitor.BaseMethodVisitor {

        OnClickMethodVisitor(MethodVisitor mv, int access, String methodName, String methodDesc)
        {
            super(mv, access, methodName, methodDesc);
        }

        /**
         * Emits the callback before the original body. Slot 1 holds the View because slot 0 is
         * this in an instance method, which matches the (View, String) descriptor.
         */
        @Override
        public void visitCode() {
            mv.visitVarInsn(Opcodes.ALOAD, 1); // push the view parameter to stack
            mv.visitLdcInsn(ViewOnClickClassAdapter.this.className); // push this class name
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/appdynamics/eumagent/runtime/InstrumentationCallbacks",
                    "onViewClicked", "(Landroid/view/View;Ljava/lang/String;)V");
            mv.visitCode();
        }
    }
}
