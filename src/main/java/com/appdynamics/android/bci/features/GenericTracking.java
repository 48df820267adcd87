/*
 * Builds a chain of GenericInjector visitors, one per class description read from a set of
 * interceptor files, all sharing one RuntimeCallbackInjector.
 */
package com.appdynamics.android.bci.features;

import com.appdynamics.android.bci.bytecodeinjectors.GenericInjector;
import com.appdynamics.android.bci.bytecodeinjectors.config.GenericInjectorConfig;
import com.appdynamics.android.bci.classinjectors.RuntimeCallbackInjector;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassVisitor;

/**
 * A generic class visitor which can call into different types of injector.
 */
public class GenericTracking implements ClassVisitorFactory
{
    private final RuntimeCallbackInjector runtimeCallbackInjector;
    private final List<GenericInjector.ClassInfo> configs;

    /**
     * Descriptions from all files are merged into one list, in the Set's iteration order and then
     * each file's own order. Duplicate descriptions of the same class from two files are both
     * kept.
     */
    public GenericTracking(RuntimeCallbackInjector runtimeCallbackInjector, Set<String> interceptorFiles) {
        this.runtimeCallbackInjector = runtimeCallbackInjector;
        configs = new ArrayList<GenericInjector.ClassInfo>();
        for( String file : interceptorFiles ) {
            for( GenericInjector.ClassInfo classInfo : GenericInjectorConfig.getInterceptors(file) ) {
                configs.add(classInfo);
            }
        }
    }

    public ClassVisitor createClassVisitor(final ClassVisitor delegate)
    {
        ClassVisitor ret = delegate;
        // Each config wraps the previous result, so the last one read is outermost; with no
        // configs the delegate is returned unchanged.
        for( GenericInjector.ClassInfo classInfo : configs ) {
            ret = new GenericInjector (classInfo, ret, runtimeCallbackInjector);
        }
        return ret;
    }
}
