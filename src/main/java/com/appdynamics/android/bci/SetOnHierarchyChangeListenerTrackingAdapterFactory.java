/*
 * Wraps each incoming class visitor in a MethodDetourAdapter for INVOKEVIRTUAL calls to
 * android/view/ViewGroup's setOnHierarchyChangeListener, with
 * InstrumentationCallbacks.setOnHierarchyChangeListenerCalled as the configured static callback.
 */
package com.appdynamics.android.bci;

import com.appdynamics.android.bci.adapters.MethodDetourAdapter;
import com.appdynamics.android.bci.configs.MethodCallMatcher;
import com.appdynamics.android.bci.configs.MethodDetourConfig;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.Arrays;

public class SetOnHierarchyChangeListenerTrackingAdapterFactory implements IAdapterFactory {
    private final ClassUtil classUtil;

    public SetOnHierarchyChangeListenerTrackingAdapterFactory(ClassUtil classUtil) {
        this.classUtil = classUtil;
    }

    @Override
    public ClassVisitor createAdapter(ClassVisitor cv) {
        // The owner here is ViewGroup rather than View, and the matcher and config are created
        // afresh per adapter; the list passed last holds only the callback class's package prefix.
        MethodCallMatcher methodCallMatcher = new MethodCallMatcher("android/view/ViewGroup", "void setOnHierarchyChangeListener(android/view/ViewGroup$OnHierarchyChangeListener)",
            true, Opcodes.INVOKEVIRTUAL, classUtil, new ArrayList<>(Arrays.asList("com/appdynamics/eumagent/runtime/")));
        // The callback descriptor takes the ViewGroup and then the listener, the same receiver and
        // argument that the matched call removes from the operand stack.
        MethodDetourConfig detourConfig = new MethodDetourConfig("com/appdynamics/eumagent/runtime/InstrumentationCallbacks", "void setOnHierarchyChangeListenerCalled(android/view/ViewGroup, android/view/ViewGroup$OnHierarchyChangeListener)", methodCallMatcher, "VIEW_GROUP");
        return new MethodDetourAdapter(cv, detourConfig);
    }
}
