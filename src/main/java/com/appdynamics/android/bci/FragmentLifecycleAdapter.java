/*
 * Applies the shared lifecycle rewriting to subclasses of android/app/Fragment, limited to onStart
 * and onStop. A nested factory lets it join an adapter chain built by CompositeAdapterFactory.
 */
package com.appdynamics.android.bci;

import com.appdynamics.android.bci.bytecodeinjectors.LifecycleCallbacksInjector;
import com.appdynamics.android.bci.util.ClassUtil;
import org.objectweb.asm.ClassVisitor;

import java.util.HashMap;

public class FragmentLifecycleAdapter extends LifecycleCallbacksInjector {

    private static final String FRAGMENT_CLASS_NAME = "android/app/Fragment";
    /**
     * Unlike the Activity table, this map is private, so its two entries can change only inside
     * this class.
     */
    private static final HashMap<String, Lifecycle> LIFECYCLE_MAP = new HashMap<String, LifecycleCallbacksInjector.Lifecycle>();

    static{
        LIFECYCLE_MAP.put("onStart", new Lifecycle(ACC_PROTECTED, "onStart", "()V"));
        LIFECYCLE_MAP.put("onStop", new Lifecycle(ACC_PROTECTED, "onStop", "()V"));
    }
    
    public FragmentLifecycleAdapter(ClassVisitor classVisitor, ClassUtil classUtil) {
        super(classVisitor, classUtil, FRAGMENT_CLASS_NAME, LIFECYCLE_MAP);
    }
    
    public static class Factory implements IAdapterFactory {

        private final ClassUtil classUtil;
        
        public Factory(ClassUtil classUtil) {
            this.classUtil = classUtil;
        }
        
        @Override
        public ClassVisitor createAdapter(ClassVisitor delegate) {
            return new FragmentLifecycleAdapter(delegate, classUtil);
        }
    }

}
