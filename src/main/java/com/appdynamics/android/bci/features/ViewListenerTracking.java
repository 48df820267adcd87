/*
 * Replaces calls to View.setOnClickListener and View.setOnFocusChangeListener with static
 * callbacks that receive the view and the listener. It stacks two ReplaceMethodCallInjector
 * visitors over the delegate under the feature name VIEW.
 */
package com.appdynamics.android.bci.features;

import com.appdynamics.android.bci.bytecodeinjectors.ReplaceMethodCallInjector;
import com.appdynamics.android.bci.bytecodeinjectors.config.MethodCallMatcher;
import com.appdynamics.android.bci.util.ClassUtil;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.commons.Method;

public class ViewListenerTracking implements ClassVisitorFactory {
    private static final String FEATURE = "VIEW";

    private static final String VIEW_CLASS = "android/view/View";

    private static final Method SET_ON_CLICK_LISTENER = Method.getMethod("void setOnClickListener(android.view.View$OnClickListener)");
    private static final Method SET_ON_FOCUS_CHANGED_LISTENER = Method.getMethod("void setOnFocusChangeListener(android.view.View$OnFocusChangeListener)");

    /**
     * Each callback adds a leading View parameter before the matched method's own parameter. This
     * matches the receiver-then-argument order that an instance call leaves on the operand stack.
     */
    private static final Method SET_ON_CLICK_LISTENER_CALLBACK = Method.getMethod("void setOnClickListenerCalled(android.view.View, android.view.View$OnClickListener)");
    private static final Method SET_ON_FOCUS_CHANGED_LISTENER_CALLBACK = Method.getMethod("void setOnFocusChangeListenerCalled(android.view.View, android.view.View$OnFocusChangeListener)");

    private final ClassUtil classUtil;

    public ViewListenerTracking(ClassUtil classUtil) {
        this.classUtil = classUtil;
    }

    @Override
    public ClassVisitor createClassVisitor(ClassVisitor delegate) {

        delegate = new ReplaceMethodCallInjector(delegate,
                new MethodCallMatcher(VIEW_CLASS, SET_ON_CLICK_LISTENER, true, classUtil), SET_ON_CLICK_LISTENER_CALLBACK, FEATURE);

        // Wraps the click-listener visitor built just above, so the focus-listener visitor is the
        // one returned and the click visitor is its delegate. Another listener would be chained
        // the same way.
        delegate = new ReplaceMethodCallInjector(delegate,
                new MethodCallMatcher(VIEW_CLASS, SET_ON_FOCUS_CHANGED_LISTENER, true, classUtil), SET_ON_FOCUS_CHANGED_LISTENER_CALLBACK, FEATURE);
        return delegate;
    }
}
