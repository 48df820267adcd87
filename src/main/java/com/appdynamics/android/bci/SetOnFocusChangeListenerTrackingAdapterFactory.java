/*
 * Wraps each incoming class visitor in a MethodDetourAdapter set up for INVOKEVIRTUAL calls to
 * android/view/View's setOnFocusChangeListener, naming
 * InstrumentationCallbacks.setOnFocusChangeListenerCalled as the static callback.
 */
package com.appdynamics.android.bci;

import com.appdynamics.android.bci.adapters.MethodDetourAdapter;
import com.appdynamics.android.bci.configs.MethodCallMatcher;
import com.appdynamics.android.bci.configs.MethodDetourConfig;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.Arrays;

public class SetOnFocusChangeListenerTrackingAdapterFactory implements IAdapterFactory {
    private final ClassUtil classUtil;

    public SetOnFocusChangeListenerTrackingAdapterFactory(ClassUtil classUtil) {
        this.classUtil = classUtil;
    }

    @Override
    public ClassVisitor createAdapter(ClassVisitor cv) {
        // Matcher and config are rebuilt for every adapter, and only the ClassUtil is shared
        // between them; the one-element list carries the callback class's package prefix.
        MethodCallMatcher methodCallMatcher = new MethodCallMatcher("android/view/View", "void setOnFocusChangeListener(android/view/View$OnFocusChangeListener)", true, Opcodes.INVOKEVIRTUAL, classUtil,
            new ArrayList<String>(Arrays.asList("com/appdynamics/eumagent/runtime/")));
        // The callback's parameters are the View receiver followed by the listener, which is the
        // receiver-then-argument order that the matched virtual call consumes.
        MethodDetourConfig detourConfig = new MethodDetourConfig("com/appdynamics/eumagent/runtime/InstrumentationCallbacks", "void setOnFocusChangeListenerCalled(android/view/View, android/view/View$OnFocusChangeListener)", methodCallMatcher, "VIEW");
        return new MethodDetourAdapter(cv, detourConfig);
    }
}
