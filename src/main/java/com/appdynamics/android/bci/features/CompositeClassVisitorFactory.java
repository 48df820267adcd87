/*
 * Chains several factories into one by letting each wrap the visitor built by the ones before it.
 */
package com.appdynamics.android.bci.features;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassVisitor;

/**
 * Combines multiple ClassVisitorFactory instances, visiting in order added.
 */
public class CompositeClassVisitorFactory implements ClassVisitorFactory {
    private final List<ClassVisitorFactory> factories;

    public CompositeClassVisitorFactory() {
        this.factories = new ArrayList<ClassVisitorFactory>();
    }

    public void addFactory(ClassVisitorFactory factory) {
        this.factories.add(factory);
    }

    /**
     * The last factory added produces the outermost visitor; with no factories the input visitor
     * is returned as is.
     */
    public ClassVisitor createClassVisitor(final ClassVisitor classVisitor) {
        ClassVisitor ret = classVisitor;
        for (final ClassVisitorFactory factory : factories) {
            ret = factory.createClassVisitor(ret);
        }
        return ret;
    }
}
