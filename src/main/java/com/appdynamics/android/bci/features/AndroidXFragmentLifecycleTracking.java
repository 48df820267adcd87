/*
 * Supplies a class visitor that applies LifecycleCallbacksInjector to classes related to
 * androidx/fragment/app/Fragment, intercepting onStart, onStop, onPause and onResume. It mirrors
 * FragmentLifecycleTracking but targets the AndroidX base class and tracks two more methods.
 */
package com.appdynamics.android.bci.features;

import com.appdynamics.android.bci.bytecodeinjectors.LifecycleCallbacksInjector;
import com.appdynamics.android.bci.util.ClassUtil;

import java.util.HashMap;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 *
 * Descibes which Android X fragment methods should be intercepted.
 *
 */
public class AndroidXFragmentLifecycleTracking implements ClassVisitorFactory {
    private static final String FRAGMENT_X_CLASS_NAME = "androidx/fragment/app/Fragment";
    /**
     * Keyed by method name; each entry gives access flag, name and descriptor, and all four are
     * protected and take no arguments. Every injector this class creates shares this map.
     */
    private static final HashMap<String, LifecycleCallbacksInjector.Lifecycle> LIFECYCLE_MAP;
    private final ClassUtil classUtil;

    static {
        LIFECYCLE_MAP = new HashMap<String, LifecycleCallbacksInjector.Lifecycle>();
        LIFECYCLE_MAP.put("onStart", new LifecycleCallbacksInjector.Lifecycle(Opcodes.ACC_PROTECTED, "onStart", "()V"));
        LIFECYCLE_MAP.put("onStop", new LifecycleCallbacksInjector.Lifecycle(Opcodes.ACC_PROTECTED, "onStop", "()V"));
        LIFECYCLE_MAP.put("onPause", new LifecycleCallbacksInjector.Lifecycle(Opcodes.ACC_PROTECTED, "onPause", "()V"));
        LIFECYCLE_MAP.put("onResume", new LifecycleCallbacksInjector.Lifecycle(Opcodes.ACC_PROTECTED, "onResume", "()V"));
    }

    public AndroidXFragmentLifecycleTracking(ClassUtil classUtil) {
        this.classUtil = classUtil;
    }

    /**
     * A fresh injector wraps the delegate on each call.
     */
    public ClassVisitor createClassVisitor(final ClassVisitor delegate) {
        return new LifecycleCallbacksInjector(delegate, classUtil, FRAGMENT_X_CLASS_NAME, LIFECYCLE_MAP);
    }
}
