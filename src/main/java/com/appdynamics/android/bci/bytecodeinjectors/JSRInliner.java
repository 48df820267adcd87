package com.appdynamics.android.bci.bytecodeinjectors;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.JSRInlinerAdapter;

/**
 * Inlines JSR and RET instructions, which the frame-computing writer cannot handle. Each method
 * is buffered and replayed at its end in the proper event order.
 */
public class JSRInliner extends ClassVisitor {

    public JSRInliner(ClassVisitor cv) {
        super(Opcodes.ASM7, cv);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        if (mv == null) {
            return null;
        }
        return new JSRInlinerAdapter(mv, access, name, desc, signature, exceptions);
    }
}
