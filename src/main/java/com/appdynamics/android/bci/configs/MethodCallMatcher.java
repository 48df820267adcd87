/*
 * Decides whether a bytecode method call targets one configured instance method, and whether a
 * class lies outside the excluded package prefixes. The constructor parses the method declaration
 * once into an ASM Method. isMethodCallMatched then filters a call by opcode, name, descriptor and
 * owner, and asks ClassUtil for a common superclass when subclasses should match.
 */
package com.appdynamics.android.bci.configs;

import com.appdynamics.android.bci.ClassUtil;
import com.appdynamics.android.logging.BCILogger;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.Method;

import java.util.List;

public class MethodCallMatcher {

    public final List<String> excludedPackagePrefixes;
    public final String clazz;
    public final boolean matchSubclasses;
    public final Method method;
    public final int opcode;
    public final ClassUtil classUtil;

    public MethodCallMatcher(String clazz, String method, boolean matchSubclasses,
                             int opcode, ClassUtil classUtil, List<String> excludedPackagePrefixes) {
        this.clazz = clazz;
        this.matchSubclasses = matchSubclasses;
        // Method.getMethod expects dotted class names, so slash-separated names in the declaration
        // are converted first.
        this.method = Method.getMethod(method.replace('/', '.'));
        this.opcode = opcode;
        this.classUtil = classUtil;
        this.excludedPackagePrefixes = excludedPackagePrefixes;
    }

    public boolean isMethodCallMatched(int opcode, String owner, String name, String desc) {

        // Only virtual calls qualify, so static, special and interface calls return false.
        if(opcode != Opcodes.INVOKEVIRTUAL) {
            return false;
        }

        if(!method.getName().equals(name)) {
            return false;
        }

        if(!method.getDescriptor().equals(desc)) {
            return false;
        }

        boolean ownerMatched;
        if(matchSubclasses) {
            try {
                // The owner matches when the reported common superclass is the configured class
                // itself. A runtime failure is logged and counts as no match.
                String superClass = classUtil.getCommonSuperClass(clazz, owner);
                ownerMatched = clazz.equals(superClass);
            } catch(RuntimeException e) {
                BCILogger.getBciLogger().warn("Unable to find common super class. owner: %s, matcher: %s. Exception: ", owner, clazz, e);
                ownerMatched = false;
            }
        } else {
            ownerMatched = owner.equals(clazz);
        }

        return ownerMatched;
    }

    public boolean isTargetClass(String className) {

        // With no prefixes every class is a target. Otherwise any prefix match excludes it:
        // prefixes ["a/b/"] reject "a/b/C".
        if(excludedPackagePrefixes == null || excludedPackagePrefixes.isEmpty()) {
            return true;
        }

        for(String prefix : excludedPackagePrefixes) {
            if(className.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }

}
