/*
 * Supplies a class visitor that wraps the given one in an InfoPointInjector, created anew on each
 * call.
 */
package com.appdynamics.android.bci.features;

import com.appdynamics.android.bci.bytecodeinjectors.InfoPointInjector;

import org.objectweb.asm.ClassVisitor;

/**
 * App Agent features for infopoints.
 */
public class InfoPointTracking implements ClassVisitorFactory {

    public ClassVisitor createClassVisitor(final ClassVisitor classVisitor) {
        return new InfoPointInjector(classVisitor);
    }

}
