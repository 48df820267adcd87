/*
 * Decides which classes and methods the code wrapper instruments. A class matches by exact name,
 * matches any name when no target class is set, or matches as a subclass when matchSubclasses is
 * on. A method matches by name plus descriptor.
 */
package com.appdynamics.android.bci.bytecodeinjectors.config;

import com.appdynamics.android.bci.util.ClassUtil;
import com.appdynamics.android.logging.BCILogger;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.commons.Method;

/**
 * Matches if a method definition should be instrumented with a callback.
 */
public class MethodDefinitionMatcher {
	private static final BCILogger logger = BCILogger.getLoggerFor(MethodDefinitionMatcher.class);

	private final String targetClass;
	private final Map<String, Method> targetMethods;
	private final boolean matchSubclasses;
	private final ClassUtil classUtil;

	public MethodDefinitionMatcher(String targetClass, Method targetMethod, boolean matchSubclasses, ClassUtil classUtil) {
		this(targetClass, new Method[] {targetMethod}, matchSubclasses, classUtil);
	}

	public MethodDefinitionMatcher(String targetClass, Method[] targetMethods, boolean matchSubclasses, ClassUtil classUtil) {
		this.targetClass = targetClass;
		this.targetMethods = new HashMap<String, Method>();
		for (Method method : targetMethods) {
			// Keys join name and descriptor, so run with ()V becomes run()V; duplicate methods
			// collapse into one entry.
			this.targetMethods.put(method.getName() + method.getDescriptor(), method);
		}
		this.matchSubclasses = matchSubclasses;
		this.classUtil = classUtil;
	}

	public boolean matchesClass(String name) {
		if (targetClass == null) {
			return true;
		}

		if (targetClass.equals(name)) {
			return true;
		}

		if (matchSubclasses) {
			try {
				// The common superclass equals the target only when name is the target or descends
				// from it; lookup failures count as no match.
				return targetClass.equals(classUtil.getCommonSuperClass(targetClass, name));
			} catch (RuntimeException e) {
				// this might not be an error if owner is unknown, possibly it's in a library that we're not
				// using (e.g. jars have not been provided)
				logger.warn("Unable to find common super class. owner: %s, matcher: %s. Exception: %s",
						name, targetClass, e);
				return false;
			}
		}

		return false;
	}

	public boolean matchesMethod(String methodName, String methodDesc) {
		if (targetMethods == null) {
			return true;
		}

		// The lookup key is built the same way as in the constructor.
		return targetMethods.containsKey(methodName + methodDesc);
	}
}
