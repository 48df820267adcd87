/*
 * Contract for the class-hierarchy queries that instrumentation needs: the common super class of
 * two types, reflective facts about a class and one of its constructors, and converting ASM Types
 * to Class objects. Factory builds a DefaultClassUtil over the given URLs. ConstructorInfo keeps
 * the raw class and constructor modifiers and answers yes-or-no questions about them.
 */
package com.appdynamics.android.bci.util;

import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.List;

import org.objectweb.asm.Type;

public interface ClassUtil {

    static public class Factory {
        public static ClassUtil createClassUtil(final URL[] paths) {
            return new DefaultClassUtil(paths);
        }
    }

    static public class ConstructorInfo {
        /**
         * Modifier bits in the java.lang.reflect.Modifier encoding, decoded by the predicates
         * below.
         */
        private final int classAccess;
        private final boolean isNested;
        private final boolean isAnonymous;
        private final int constructorAccess;

        public ConstructorInfo(final int classAccess, final int constructorAccess, final boolean isNested, boolean isAnonymous) {
            this.classAccess = classAccess;
            this.isNested = isNested;
            this.constructorAccess = constructorAccess;
            this.isAnonymous = isAnonymous;
        }

        public boolean isClassAndConstructorPublic() {
            return Modifier.isPublic(classAccess) && Modifier.isPublic(constructorAccess);
        }

        /**
         * True for a class that is not nested, or for a nested class declared static; a non-static
         * inner class gives false.
         */
        public boolean ifNestedIsClassStatic() {
            return !isNested || Modifier.isStatic(classAccess);
        }

        /**
         * True for anonymous classes even when their modifiers lack final.
         */
        public boolean finalOrAnonymous() {
            return isAnonymous || Modifier.isFinal(classAccess);
        }

        @Override
        public String toString() {
            return "classIs[public = " + toBool(Modifier.isPublic(classAccess)) +
                    ", static = " + toBool(Modifier.isStatic(classAccess)) +
                    ", final = " + toBool(Modifier.isFinal(classAccess)) +
                    ", nested = " + toBool(isNested) +
                    ", anonymous = " + toBool(isAnonymous) +
                    "], constructorIs[public = " + toBool(Modifier.isPublic(constructorAccess)) +
                    "]";
        }

        private String toBool(final boolean b) {
            return b ? "yes" : "no";
        }
    }




    ConstructorInfo getInformationAboutClass(String type,
                                             List<Type> constructorArgTypes) throws ClassNotFoundException, NoSuchMethodException;

    /**
     * Takes and returns internal names with slashes, as ASM's ClassWriter uses them.
     */
    String getCommonSuperClass(String type1, String type2);

    Class<?> toClazz(Type type) throws ClassNotFoundException;
}
