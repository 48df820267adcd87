/*
 * Supplies a class visitor that applies LifecycleCallbacksInjector to classes related to the
 * platform android/app/Fragment, intercepting only onStart and onStop.
 */
package com.appdynamics.android.bci.features;

import com.appdynamics.android.bci.bytecodeinjectors.LifecycleCallbacksInjector;
import com.appdynamics.android.bci.util.ClassUtil;

import java.util.HashMap;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Inject lifecycle methods for Fragments.
 */
public class FragmentLifecycleTracking implements ClassVisitorFactory {
    private static final String FRAGMENT_CLASS_NAME = "android/app/Fragment";
    /**
     * Keyed by method name; both entries are protected, take no arguments and return void. The
     * same map is passed to every injector.
     */
    private static final HashMap<String, LifecycleCallbacksInjector.Lifecycle> LIFECYCLE_MAP;
    private final ClassUtil classUtil;

    static {
        LIFECYCLE_MAP = new HashMap<String, LifecycleCallbacksInjector.Lifecycle>();
        LIFECYCLE_MAP.put("onStart", new LifecycleCallbacksInjector.Lifecycle(Opcodes.ACC_PROTECTED, "onStart", "()V"));
        LIFECYCLE_MAP.put("onStop", new LifecycleCallbacksInjector.Lifecycle(Opcodes.ACC_PROTECTED, "onStop", "()V"));
    }

    public FragmentLifecycleTracking(ClassUtil classUtil)
    {
        this.classUtil = classUtil;
    }

    /**
     * Each call wraps the delegate in a new injector built from the shared map and ClassUtil.
     */
    public ClassVisitor createClassVisitor(final ClassVisitor delegate)
    {
        return new LifecycleCallbacksInjector(delegate, classUtil, FRAGMENT_CLASS_NAME, LIFECYCLE_MAP);
    }
}
