/*
 * Replaces calls to ViewGroup.setOnHierarchyChangeListener with the static callback
 * setOnHierarchyChangeListenerCalled, using one ReplaceMethodCallInjector under the feature name
 * VIEW_GROUP.
 */
package com.appdynamics.android.bci.features;

import com.appdynamics.android.bci.bytecodeinjectors.ReplaceMethodCallInjector;
import com.appdynamics.android.bci.bytecodeinjectors.config.MethodCallMatcher;
import com.appdynamics.android.bci.util.ClassUtil;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.commons.Method;

public class ViewGroupListenerTracking implements ClassVisitorFactory {
    private static final String FEATURE = "VIEW_GROUP";

    private static final String VIEW_GROUP_CLASS = "android/view/ViewGroup";

    /**
     * The $ keeps the nested listener type as its binary name,
     * android/view/ViewGroup$OnHierarchyChangeListener, in the parsed descriptor.
     */
    private static final Method SET_ON_HIERARCHY_CHANGED_LISTENER = Method.getMethod("void setOnHierarchyChangeListener(android.view.ViewGroup$OnHierarchyChangeListener)");
    /**
     * Takes the ViewGroup first and then the listener. An instance call leaves its receiver and
     * argument on the operand stack in that order, so this static callback consumes them
     * unchanged.
     */
    private static final Method SET_ON_HIERARCHY_CHANGED_LISTENER_CALLBACK = Method.getMethod("void setOnHierarchyChangeListenerCalled(android.view.ViewGroup, android.view.ViewGroup$OnHierarchyChangeListener)");

    private final ClassUtil classUtil;

    public ViewGroupListenerTracking(ClassUtil classUtil) {
        this.classUtil = classUtil;
    }

    @Override
    public ClassVisitor createClassVisitor(ClassVisitor delegate) {
        return new ReplaceMethodCallInjector(delegate,
                new MethodCallMatcher(VIEW_GROUP_CLASS, SET_ON_HIERARCHY_CHANGED_LISTENER, true, classUtil), SET_ON_HIERARCHY_CHANGED_LISTENER_CALLBACK, FEATURE);
    }
}
