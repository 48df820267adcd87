/*
 * Pairs a call matcher with the detour class and parsed detour method that matching calls go to,
 * tagged with a feature name. Slashes in the declaration become dots before ASM's Method.getMethod
 * parses it.
 */
package com.appdynamics.android.bci.configs;

import org.objectweb.asm.commons.Method;

public class MethodDetourConfig {
    public final String detourClass;
    public final Method detourMethod;
    public final MethodCallMatcher methodCallMatcher;
    public final String featureName;

    public MethodDetourConfig(String detourClass, String method, MethodCallMatcher methodCallMatcher,
                              String featureName) {
        this.detourClass = detourClass;
        this.detourMethod = Method.getMethod(method.replace('/', '.'));
        this.methodCallMatcher = methodCallMatcher;
        this.featureName = featureName;
    }
}
