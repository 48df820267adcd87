/*
 * Supplies a factory whose createAdapter wraps the given ClassVisitor in a new OpaqueClassVisitor
 * on each call. That visitor is built from the captured class info and runtime callback injector.
 */
package com.appdynamics.android.bci.features;

import com.appdynamics.android.bci.IAdapterFactory;
import com.appdynamics.android.bci.classinjectors.RuntimeCallbackInjector;
import com.appdynamics.android.bci.OpaqueClassVisitor;
import org.objectweb.asm.ClassVisitor;

public class OpaqueClassTracking {
    public static IAdapterFactory opaqueMethodVistor(
        final RuntimeCallbackInjector runtimeCallbackInjector, final OpaqueClassVisitor.ClassInfo ci) {
        return new IAdapterFactory() {
            public ClassVisitor createAdapter(ClassVisitor delegate) {
                return new OpaqueClassVisitor(ci, delegate, runtimeCallbackInjector);
            }
        };
    }
}
