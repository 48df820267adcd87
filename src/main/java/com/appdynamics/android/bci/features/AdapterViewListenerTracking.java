/*
 * Supplies a class visitor that swaps calls to setOnItemClickListener on
 * android/widget/AdapterView for a callback, tagged with the VIEW_GROUP feature name.
 */
package com.appdynamics.android.bci.features;

import com.appdynamics.android.bci.bytecodeinjectors.ReplaceMethodCallInjector;
import com.appdynamics.android.bci.bytecodeinjectors.config.MethodCallMatcher;
import com.appdynamics.android.bci.util.ClassUtil;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.commons.Method;

/**
 * App Agent features for adapter view listeners.
 * Specifically we replace the setOnItemClickListener call with a callback. 
 */
public class AdapterViewListenerTracking implements ClassVisitorFactory {
    private static final String FEATURE = "VIEW_GROUP";
    private static final String ADAPTER_VIEW = "android/widget/AdapterView";
    
    private static final Method SET_ITEM_ON_CLICK_LISTENER = Method.getMethod("void setOnItemClickListener(android.widget.AdapterView$OnItemClickListener)");
    /**
     * The callback takes the AdapterView first and then the listener, matching the receiver and
     * the single argument of the replaced call, e.g. list.setOnItemClickListener(l) lines up with
     * setOnItemClickListenerCalled(list, l).
     */
    private static final Method SET_ITEM_ON_CLICK_LISTENER_CALLBACK = Method.getMethod("void setOnItemClickListenerCalled(android.widget.AdapterView, android.widget.AdapterView$OnItemClickListener)");
    
    private final ClassUtil classUtil;
    
    public AdapterViewListenerTracking(ClassUtil classUtil) {
        this.classUtil = classUtil;
    }
    
    public ClassVisitor createClassVisitor(final ClassVisitor classVisitor) {
        // The matcher receives true here, whereas HttpClientTracking passes false for the same
        // parameter.
        return new ReplaceMethodCallInjector(classVisitor, new MethodCallMatcher(ADAPTER_VIEW, SET_ITEM_ON_CLICK_LISTENER, true, classUtil), SET_ITEM_ON_CLICK_LISTENER_CALLBACK, FEATURE);
    }

}
