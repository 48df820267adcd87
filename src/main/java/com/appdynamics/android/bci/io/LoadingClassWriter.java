package com.appdynamics.android.bci.io;

import com.appdynamics.android.bci.util.ClassUtil;

import org.objectweb.asm.ClassWriter;

/**
 * A ClassWriter that computes frames and resolves common super classes through
 * the given ClassUtil instead of loading the classes into the running VM.
 */
public class LoadingClassWriter extends ClassWriter {
    private final ClassUtil classUtil;

    public LoadingClassWriter(ClassUtil classUtil) {
        // COMPUTE_FRAMES makes ASM rebuild stack map frames and maximums, which is what calls
        // getCommonSuperClass.
        super(COMPUTE_FRAMES);
        this.classUtil = classUtil;

    }

    /** Returns the internal name of the common super class of the two given types.
     */
    protected String getCommonSuperClass(String type1, String type2) {
        // ASM's default would load both types into this VM; here they are resolved from the
        // configured class path.
        return classUtil.getCommonSuperClass(type1, type2);
    }
}
