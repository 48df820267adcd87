package com.appdynamics.android.bci.bytecodeinjectors.config;

import com.appdynamics.android.bci.util.ClassUtil;
import com.appdynamics.android.logging.BCILogger;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.Method;

/**
 * Matches if a method call should be instrumented with a callback.
 */
public class MethodCallMatcher {
	public final String targetClass;
	public final Method[] targetMethods;
	public final boolean matchSubclasses;
	public final ClassUtil classUtil;

	public MethodCallMatcher(String targetClass, Method targetMethod, boolean matchSubclasses, ClassUtil classUtil) {
		this(targetClass, new Method[]{targetMethod}, matchSubclasses, classUtil);
	}

	public MethodCallMatcher(String targetClass, Method[] targetMethods, boolean matchSubclasses, ClassUtil classUtil) {
		this.targetClass = targetClass;
		this.matchSubclasses = matchSubclasses;
		this.targetMethods = targetMethods;
		this.classUtil = classUtil;
	}

	public boolean isMethodCallMatched(int opcode, String owner, String methodName, String methodDesc) {
		// Static, special and dynamic invocations are never matched, so constructors and super
		// calls are never wrapped.
		if (opcode != Opcodes.INVOKEVIRTUAL && opcode != Opcodes.INVOKEINTERFACE) {
			// only virtual and interface calls are matched
			return false;
		}

		for (Method targetMethod : targetMethods) {
			// Both name and full descriptor must match, so overloads are told apart.
			if (targetMethod.getName().equals(methodName) && targetMethod.getDescriptor().equals(methodDesc)) {
				boolean hasCommonSuperClass;
				if (matchSubclasses) {
					try {
						// Owner matches when the target class is its common superclass with the
						// owner, meaning owner is the target or a subclass of it.
						hasCommonSuperClass = targetClass.equals(classUtil.getCommonSuperClass(targetClass, owner));
					} catch (RuntimeException e) {
						// this might not be an error if owner is unknown, possibly it's in a library that we're not
						// using (e.g. jars have not been provided)
						BCILogger.getBciLogger().warn("Unable to find common super class. owner: %s, matcher: %s. Exception: ",
								owner, targetClass, e);
						// An unresolvable owner is treated as no match instead of stopping the
						// build.
						hasCommonSuperClass = false;
					}
				} else {
					hasCommonSuperClass = owner.equals(targetClass);
				}

				if (hasCommonSuperClass) {
					return true;
				}
			}
		}

		return false;
	}
}
