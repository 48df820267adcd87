/*
 * Wraps a given class visitor in another that adds injected bytecode.
 */
package com.appdynamics.android.bci.features;

import org.objectweb.asm.ClassVisitor;

/**
 * A factory for creating class visitors which perform BCI injection.
 */
public interface ClassVisitorFactory {
    ClassVisitor createClassVisitor(ClassVisitor classVisitor);
}
