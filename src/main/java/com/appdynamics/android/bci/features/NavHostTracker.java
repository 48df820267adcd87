/*
 * Swaps calls to rememberNavController in NavHostControllerKt for
 * rememberNavControllerWithAppdynamicsObservable. It does this with one
 * ReplaceComposeNavigationMethod visitor wrapped around the delegate, under the feature name
 * NAV_HOST.
 */
package com.appdynamics.android.bci.features;

import com.appdynamics.android.bci.bytecodeinjectors.ReplaceComposeNavigationMethod;
import com.appdynamics.android.bci.bytecodeinjectors.config.MethodCallMatcher;
import com.appdynamics.android.bci.util.ClassUtil;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.commons.Method;

public class NavHostTracker implements ClassVisitorFactory {
    private static final String FEATURE = "NAV_HOST";
    private static final String NAV_HOST_CONTROLLER_CLASS = "androidx/navigation/compose/NavHostControllerKt";
    private static final Method REMEMBER_NAV_CONTROLLER_METHOD = Method.getMethod("androidx.navigation.NavHostController rememberNavController(androidx.navigation.Navigator[], androidx.compose.runtime.Composer, int)");
    /**
     * Keeps the exact parameter list and return type of REMEMBER_NAV_CONTROLLER_METHOD, so only
     * the name differs and the Navigator array, Composer and int of the original call line up with
     * it one for one.
     */
    private static final Method WITH_APPDYNAMICS_OBSERVABLE_METHOD = Method.getMethod("androidx.navigation.NavHostController rememberNavControllerWithAppdynamicsObservable(androidx.navigation.Navigator[], androidx.compose.runtime.Composer, int)");
    private final ClassUtil classUtil;

    public NavHostTracker(ClassUtil classUtil) {
        this.classUtil = classUtil;
    }

    @Override
    public ClassVisitor createClassVisitor(ClassVisitor delegate) {
        return new ReplaceComposeNavigationMethod(delegate,
                new MethodCallMatcher(NAV_HOST_CONTROLLER_CLASS, REMEMBER_NAV_CONTROLLER_METHOD, false, classUtil),
                WITH_APPDYNAMICS_OBSERVABLE_METHOD, FEATURE);
    }
}
