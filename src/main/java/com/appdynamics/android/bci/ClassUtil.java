/*
 * Lookups about the app's classes: loading the class for an ASM type, finding the common
 * superclass of two internal names, and describing a class together with one of its constructors.
 * Factory.createClassUtil builds the default implementation over a set of class-path URLs.
 */
package com.appdynamics.android.bci;

import com.appdynamics.android.bci.util.DefaultClassUtil;
import org.objectweb.asm.Type;

import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.List;

public interface ClassUtil {
    public static class Factory {
        public static com.appdynamics.android.bci.util.ClassUtil createClassUtil(URL[] paths) {
            return new DefaultClassUtil(paths);
        }
    }

    /**
     * Access values are tested with java.lang.reflect.Modifier, whose public, static and final
     * bits match the JVM access flags. The constructor takes the class access, then the
     * constructor access, then the nested and anonymous flags, which differs from the field order.
     */
    public static class ConstructorInfo {
        private final int classAccess;
        private final boolean isNested;
        private final boolean isAnonymous;
        private final int constructorAccess;

        public ConstructorInfo(int classAccess, int constructorAccess,
                        boolean isNested, boolean isAnonymous) {
            this.classAccess = classAccess;
            this.isNested = isNested;
            this.constructorAccess = constructorAccess;
            this.isAnonymous = isAnonymous;
        }

        public boolean isClassAndConstructorPublic() {
            return Modifier.isPublic(classAccess) && Modifier.isPublic(constructorAccess);
        }

        /**
         * Always true for a top-level class; a nested class passes only if it is declared static.
         */
        public boolean ifNestedIsClassStatic() {
            return !isNested || Modifier.isStatic(classAccess);
        }

        public boolean finalOrAnonymous() {
            return isAnonymous || Modifier.isFinal(classAccess);
        }
        
        @Override
        public String toString() {
            // Example output: classIs[public = yes, static = no, final = no, nested = no,
            // anonymous = no], constructorIs[public = yes].
            return "classIs[public = " + toBool(Modifier.isPublic(classAccess)) + ", static = " + toBool(Modifier.isStatic(classAccess)) + ", final = " + toBool(Modifier.isFinal(classAccess)) + ", nested = " + toBool(isNested) + ", anonymous = " + toBool(isAnonymous) + "], constructorIs[public = " + toBool(Modifier.isPublic(constructorAccess)) + "]";
        }

        private String toBool(boolean b) {
            return b ? "yes" : "no";
        }

    }

    public abstract Class<?> toClazz(Type type) throws ClassNotFoundException;

    /**
     * BuildIdInjector calls this with slash-separated internal names and compares the result with
     * android/app/Activity.
     */
    public abstract String getCommonSuperClass(String type1, String type2);

    public abstract ConstructorInfo getInformationAboutClass(String clazz,
                    List<Type> constructorArgumentTypes) throws ClassNotFoundException,
            NoSuchMethodException;
}
