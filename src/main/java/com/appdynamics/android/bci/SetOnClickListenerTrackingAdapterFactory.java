/*
 * Wraps each incoming class visitor in a MethodDetourAdapter whose matcher targets INVOKEVIRTUAL
 * calls to android/view/View's setOnClickListener and whose config names the static callback
 * InstrumentationCallbacks.setOnClickListenerCalled.
 */
package com.appdynamics.android.bci;

import com.appdynamics.android.bci.adapters.MethodDetourAdapter;
import com.appdynamics.android.bci.configs.MethodCallMatcher;
import com.appdynamics.android.bci.configs.MethodDetourConfig;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.Arrays;

public class SetOnClickListenerTrackingAdapterFactory implements IAdapterFactory {
    private final ClassUtil classUtil;

    public SetOnClickListenerTrackingAdapterFactory(ClassUtil classUtil) {
        this.classUtil = classUtil;
    }

    @Override
    public ClassVisitor createAdapter(ClassVisitor cv) {
        // A new matcher and config are built on every call, so adapters share only the ClassUtil;
        // the final list holds one entry, the package prefix of the callback class.
        MethodCallMatcher methodCallMatcher = new MethodCallMatcher("android/view/View", "void setOnClickListener(android/view/View$OnClickListener)", true, Opcodes.INVOKEVIRTUAL, classUtil,
            new ArrayList<String>(Arrays.asList("com/appdynamics/eumagent/runtime/")));
        // The callback descriptor takes the View first and the listener second, the same two
        // values that the matched INVOKEVIRTUAL takes off the stack.
        MethodDetourConfig detourConfig = new MethodDetourConfig("com/appdynamics/eumagent/runtime/InstrumentationCallbacks", "void setOnClickListenerCalled(android/view/View, android/view/View$OnClickListener)", methodCallMatcher, "VIEW");
        return new MethodDetourAdapter(cv, detourConfig);
    }
}
