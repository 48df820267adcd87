/*
 * Wraps each incoming class visitor in a MethodDetourAdapter configured for INVOKEVIRTUAL calls to
 * android/widget/AdapterView's setOnItemClickListener, naming
 * InstrumentationCallbacks.setOnItemClickListenerCalled as the static callback.
 */
package com.appdynamics.android.bci;

import com.appdynamics.android.bci.adapters.MethodDetourAdapter;
import com.appdynamics.android.bci.configs.MethodCallMatcher;
import com.appdynamics.android.bci.configs.MethodDetourConfig;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.Arrays;

public class SetOnItemClickListenerTrackingAdapterFactory implements IAdapterFactory {
    private final ClassUtil classUtil;

    public SetOnItemClickListenerTrackingAdapterFactory(ClassUtil classUtil) {
        this.classUtil = classUtil;
    }

    @Override
    public ClassVisitor createAdapter(ClassVisitor cv) {
        // Each adapter gets its own matcher and config, with only the ClassUtil shared between
        // them; the trailing one-element list is the callback class's package prefix.
        MethodCallMatcher methodCallMatcher = new MethodCallMatcher("android/widget/AdapterView", "void setOnItemClickListener(android/widget/AdapterView$OnItemClickListener)", true, Opcodes.INVOKEVIRTUAL, classUtil,
            new ArrayList<String>(Arrays.asList("com/appdynamics/eumagent/runtime/")));
        // The callback takes the AdapterView first and the listener second, matching the receiver
        // and argument of the virtual call it is paired with.
        MethodDetourConfig detourConfig = new MethodDetourConfig("com/appdynamics/eumagent/runtime/InstrumentationCallbacks", "void setOnItemClickListenerCalled(android/widget/AdapterView, android/widget/AdapterView$OnItemClickListener)", methodCallMatcher, "VIEW");
        return new MethodDetourAdapter(cv, detourConfig);
    }
}
