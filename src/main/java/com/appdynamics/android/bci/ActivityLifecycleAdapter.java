/*
 * Sets up the shared lifecycle rewriting for subclasses of android/app/Activity. A fixed table of
 * Activity callbacks and the Activity class name go to the LifecycleAdapter superclass. A nested
 * factory lets this adapter join a CompositeAdapterFactory chain.
 */
package com.appdynamics.android.bci;

import com.appdynamics.android.bci.bytecodeinjectors.LifecycleCallbacksInjector;
import com.appdynamics.android.bci.util.ClassUtil;
import org.objectweb.asm.ClassVisitor;

import java.util.HashMap;

public class ActivityLifecycleAdapter extends LifecycleCallbacksInjector {

    private static final String ACTIVITY_CLASS_NAME = "android/app/Activity";
    /**
     * Keyed by method name. Each entry holds a callback's access flag, name and JVM descriptor:
     * onCreate is protected, takes a Bundle and returns void, while dispatchTouchEvent is public
     * and returns boolean (Z). The map is public, static and mutable, so any change to it affects
     * every adapter built afterwards.
     */
    public static final HashMap<String, Lifecycle> LIFECYCLE_MAP = new HashMap<String, Lifecycle>();
    
    static{
        LIFECYCLE_MAP.put("onCreate", new Lifecycle(ACC_PROTECTED, "onCreate", "(Landroid/os/Bundle;)V"));
        LIFECYCLE_MAP.put("onStart", new Lifecycle(ACC_PROTECTED, "onStart", "()V"));
        LIFECYCLE_MAP.put("onRestart", new Lifecycle(ACC_PROTECTED, "onRestart", "()V"));
        LIFECYCLE_MAP.put("onResume", new Lifecycle(ACC_PROTECTED, "onResume", "()V"));
        LIFECYCLE_MAP.put("onPause", new Lifecycle(ACC_PROTECTED, "onPause", "()V"));
        LIFECYCLE_MAP.put("onStop", new Lifecycle(ACC_PROTECTED, "onStop", "()V"));
        LIFECYCLE_MAP.put("onDestroy", new Lifecycle(ACC_PROTECTED, "onDestroy", "()V"));
        LIFECYCLE_MAP.put("onConfigurationChanged", new Lifecycle(ACC_PUBLIC, "onConfigurationChanged", "(Landroid/content/res/Configuration;)V"));
        LIFECYCLE_MAP.put("dispatchTouchEvent", new Lifecycle(ACC_PUBLIC, "dispatchTouchEvent", "(Landroid/view/MotionEvent;)Z"));
    }
    
    public ActivityLifecycleAdapter(ClassVisitor classVisitor, ClassUtil classUtil) {
        super(classVisitor, classUtil, ACTIVITY_CLASS_NAME, LIFECYCLE_MAP);
    }
    
    /**
     * Holds one ClassUtil and wraps each delegate in a new adapter, so one factory serves every
     * class of a run.
     */
    public static class Factory implements IAdapterFactory {

        private final ClassUtil classUtil;
        
        public Factory(ClassUtil classUtil) {
            this.classUtil = classUtil;
        }
        
        @Override
        public ClassVisitor createAdapter(ClassVisitor delegate) {
            return new ActivityLifecycleAdapter(delegate, classUtil);
        }
    }

}
