/*
 * Supplies a class visitor that applies LifecycleCallbacksInjector to classes related to
 * android/app/Activity, using a fixed table of the Activity methods to intercept. The table and
 * the ClassUtil given at construction are handed unchanged to each new injector.
 */
package com.appdynamics.android.bci.features;

import com.appdynamics.android.bci.bytecodeinjectors.LifecycleCallbacksInjector;
import com.appdynamics.android.bci.util.ClassUtil;

import java.util.HashMap;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * 
 * Inject lifecycle methods for Activities.
 * 
 */
public class ActivityLifecycleTracking implements ClassVisitorFactory {
    private static final String ACTIVITY_CLASS_NAME = "android/app/Activity";
    /**
     * Keyed by method name; each entry gives the access flag, name and JVM descriptor of the
     * method. The map is public and mutable, so a change here affects every injector created
     * afterwards.
     */
    public static final HashMap<String, LifecycleCallbacksInjector.Lifecycle> LIFECYCLE_MAP;
    private final ClassUtil classUtil;
    static {
        LIFECYCLE_MAP = new HashMap<String, LifecycleCallbacksInjector.Lifecycle>();
        LIFECYCLE_MAP.put("onCreate", new LifecycleCallbacksInjector.Lifecycle(Opcodes.ACC_PROTECTED, "onCreate", "(Landroid/os/Bundle;)V"));
        LIFECYCLE_MAP.put("onStart", new LifecycleCallbacksInjector.Lifecycle(Opcodes.ACC_PROTECTED, "onStart", "()V"));
        LIFECYCLE_MAP.put("onRestart", new LifecycleCallbacksInjector.Lifecycle(Opcodes.ACC_PROTECTED, "onRestart", "()V"));
        LIFECYCLE_MAP.put("onResume", new LifecycleCallbacksInjector.Lifecycle(Opcodes.ACC_PROTECTED, "onResume", "()V"));
        LIFECYCLE_MAP.put("onPause", new LifecycleCallbacksInjector.Lifecycle(Opcodes.ACC_PROTECTED, "onPause", "()V"));
        LIFECYCLE_MAP.put("onStop", new LifecycleCallbacksInjector.Lifecycle(Opcodes.ACC_PROTECTED, "onStop", "()V"));
        LIFECYCLE_MAP.put("onDestroy", new LifecycleCallbacksInjector.Lifecycle(Opcodes.ACC_PROTECTED, "onDestroy", "()V"));
        // Unlike the protected methods above, onConfigurationChanged and dispatchTouchEvent are
        // public; dispatchTouchEvent's descriptor ends in Z because it returns a boolean.
        LIFECYCLE_MAP.put("onConfigurationChanged", new LifecycleCallbacksInjector.Lifecycle(Opcodes.ACC_PUBLIC, "onConfigurationChanged", "(Landroid/content/res/Configuration;)V"));
        LIFECYCLE_MAP.put("dispatchTouchEvent", new LifecycleCallbacksInjector.Lifecycle(Opcodes.ACC_PUBLIC, "dispatchTouchEvent", "(Landroid/view/MotionEvent;)Z"));
    }

    public ActivityLifecycleTracking(ClassUtil classUtil)
    {
        this.classUtil = classUtil;
    }

    /**
     * Builds a new injector on every call, wrapping the given delegate.
     */
    public ClassVisitor createClassVisitor(final ClassVisitor delegate)
    {
        return new LifecycleCallbacksInjector(delegate, classUtil, ACTIVITY_CLASS_NAME, LIFECYCLE_MAP);
    }
}
