/*
 * Implements ClassUtil over a URLClassLoader whose parent is the system loader's parent, so
 * classes resolve from the given URLs and the loaders above the system loader rather than from
 * this tool's own class path. Common super classes come from TypeHierarchy parsing class files.
 * Constructor queries and type conversion use Class.forName with initialize set to false, which
 * loads a class without running its static initializers.
 */
package com.appdynamics.android.bci.util;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.objectweb.asm.Type;

public class DefaultClassUtil implements ClassUtil {

    private final URLClassLoader classLoader;
    private final TypeHierarchy classHierarchy;

    public DefaultClassUtil(final URL[] urls) {
        classLoader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
        classHierarchy = new TypeHierarchy(classLoader);
    }

    @Override
    public String getCommonSuperClass(String type1, String type2) {
        try {
            // Resolve the common super class from the class files, without loading any classes
            ClassInfo classInfo1 = classHierarchy.getClassInfo(type1);
            ClassInfo classInfo2 = classHierarchy.getClassInfo(type2);
            return classInfo1.getCommonSuperClass(classInfo2).toBytecodeStyle();

        }
        catch (final Exception e) {
            // Unchecked exceptions pass through as they are; checked ones such as
            // ClassNotFoundException are wrapped, because the ClassWriter override that calls this
            // cannot declare them.
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }
            throw new RuntimeException(e);
        }
    }

    @Override
    public ConstructorInfo getInformationAboutClass(final String type, final List<Type> constructorArgTypes) throws ClassNotFoundException, NoSuchMethodException {
        final Class<?> mainClazz =
                Class.forName(type, false, classLoader);

        final Class<?>[] argTypes = new Class<?>[constructorArgTypes.size()];
        for (int i=0; i < argTypes.length; i++) {
            argTypes[i] = toClazz(constructorArgTypes.get(i));
        }

        // Matches the exact parameter types, non-public constructors included, and throws
        // NoSuchMethodException when none matches.
        final Constructor<?> constructor = mainClazz.getDeclaredConstructor(argTypes);
        // Counts a class as nested when it is declared inside a class, constructor or method,
        // which covers member, local and anonymous classes.
        return new ConstructorInfo(mainClazz.getModifiers(), constructor.getModifiers(),
                        (mainClazz.getEnclosingClass() != null || mainClazz.getEnclosingConstructor() != null || mainClazz.getEnclosingMethod() != null),
                        mainClazz.isAnonymousClass());
    }

    @Override
    public Class<?> toClazz(final Type type) throws ClassNotFoundException {
        if (type.getSort() == Type.ARRAY) {
            // Resolves the element class and then builds a zero-length array with that many
            // dimensions to obtain its class; for int[][], the dimensions are 2, giving an
            // int[0][0] whose class is int[][].
            return Array.newInstance(toClazz(type.getElementType().getClassName()), new int [type.getDimensions()]).getClass();
        }
        return toClazz(type.getClassName());
    }

    private Class<?> toClazz(final String clazz) throws ClassNotFoundException {
        // Class.forName does not accept primitive names, so the eight primitives map to their TYPE
        // constants; any other name is loaded through the loader.
        if ("int".equals(clazz)) {
            return Integer.TYPE;
        }
        else if ("double".equals(clazz)) {
            return Double.TYPE;
        }
        else if ("long".equals(clazz)) {
            return Long.TYPE;
        }
        else if ("float".equals(clazz)) {
            return Float.TYPE;
        }
        else if ("byte".equals(clazz)) {
            return Byte.TYPE;
        }
        else if ("short".equals(clazz)) {
            return Short.TYPE;
        }
        else if ("boolean".equals(clazz)) {
            return Boolean.TYPE;
        }
        else if ("char".equals(clazz)) {
            return Character.TYPE;
        }
        return Class.forName(clazz, false,
                classLoader);

    }
}
