/*
 * Immutable description of a class or interface and its ancestry, used to find the most specific
 * common super class of two types from class file data alone. Each instance precomputes the set of
 * all its ancestors at construction, so its parents must be built first; TypeHierarchy does this
 * by resolving parents before children. Equality and hashing depend on the dotted name alone.
 */
package com.appdynamics.android.bci.util;

import java.util.HashSet;
import java.util.Set;

public class ClassInfo {
    public final String name;
    public final ClassInfo superClassInfo;
    public final Set<ClassInfo> interfaces;
    public final boolean isInterface;

    public final static ClassInfo JAVA_LANG_OBJECT =
            new ClassInfo("java.lang.Object", null, new HashSet<ClassInfo>(), false);
    /**
     * Every transitive superclass and interface, excluding the class itself; it is built by
     * merging the parents' own sets, and JAVA_LANG_OBJECT's set is empty.
     */
    public final Set<ClassInfo> allSuperClassInfos;

    public ClassInfo(String name, ClassInfo superClassInfo, Set<ClassInfo> interfaces, boolean isInterface) {
        this.name = name;
        this.superClassInfo = superClassInfo;
        this.interfaces = interfaces;
        this.isInterface = isInterface;

        allSuperClassInfos = new HashSet<ClassInfo>(1);
        for (ClassInfo implementedInterface : this.interfaces) {
            allSuperClassInfos.add(implementedInterface);
            allSuperClassInfos.addAll(implementedInterface.allSuperClassInfos);
        }
        if (superClassInfo != null) {
            allSuperClassInfos.add(superClassInfo);
            allSuperClassInfos.addAll(superClassInfo.allSuperClassInfos);
        }
    }

    /**
     * Walks up this class's superclass chain until it reaches a class that is also an ancestor of
     * that. For example, ArrayList and LinkedList are not ancestors of each other; ArrayList's
     * parent AbstractList is among LinkedList's ancestors, so AbstractList is returned.
     */
    public ClassInfo getCommonSuperClass(ClassInfo that) {
        if (that == this || that.name.equals(name)) {
            return this;
        }
        if (this.allSuperClassInfos.contains(that)) {
            return that;
        }
        if (that.allSuperClassInfos.contains(this)) {
            return this;
        }
        // Once neither type is an ancestor of the other, any interface involved gives Object
        // instead of a shared interface.
        if (isInterface || that.isInterface) {
            return JAVA_LANG_OBJECT;
        }
        ClassInfo parentClassInfo = this;
        do {
            parentClassInfo = parentClassInfo.superClassInfo;
        } while (!that.allSuperClassInfos.contains(parentClassInfo));
        return parentClassInfo;
    }

    public String toBytecodeStyle() {
        return name.replace(".", "/");
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof ClassInfo)) return false;
        return name.equals(((ClassInfo) other).name);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name);
        if (superClassInfo != null) {
            sb.append(" extends ").append(superClassInfo.name);
        }
        if (interfaces.size() > 0) {
            sb.append(" implements ").append(interfacesAsString());
        }
        return sb.toString();
    }

    private String interfacesAsString() {
        StringBuilder bldr = new StringBuilder();
        for (ClassInfo klazz : interfaces) {
            bldr.append(klazz.name).append(", ");
        }
        // Removes the trailing ", "; this is reached only when interfaces is non-empty, so the
        // length is at least two.
        bldr.setLength(bldr.length() - 2);
        return bldr.toString();
    }
}
