/*
 * Builds ClassInfo objects by reading class files from the loader's resources with ASM, visiting
 * only the class header, and caches them by dotted name. getClassInfo and loadClazz recurse:
 * visiting a class first resolves its superclass and each interface, so ancestors are cached
 * before the child's ClassInfo is built. java.lang.Object is seeded from
 * ClassInfo.JAVA_LANG_OBJECT, so recursion ends there without reading its class file.
 */
package com.appdynamics.android.bci.util;

import com.appdynamics.android.util.BuildUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public class TypeHierarchy {
    private final Map<String, ClassInfo> classMap = new HashMap<String, ClassInfo>();

    private final URLClassLoader urlClassLoader;

    public TypeHierarchy(URLClassLoader urlClassLoader) {
        this.urlClassLoader = urlClassLoader;
        classMap.put("java.lang.Object", ClassInfo.JAVA_LANG_OBJECT);
    }

    public ClassInfo getClassInfo(String name) throws ClassNotFoundException, IOException {
        // Slash and dotted forms share one cache key; for example, "java/util/List" becomes
        // "java.util.List".
        name = toJavaStyle(name);
        if (!classMap.containsKey(name)) {
            loadClazz(name);
        }
        return classMap.get(name);
    }

    private void loadClazz(String name) throws ClassNotFoundException, IOException {
        // findResource searches only this loader's own URLs, not its parent, so apart from the
        // seeded Object a class must be present in those URLs or ClassNotFoundException follows.
        URL url = urlClassLoader.findResource(name.replace(".", "/") + ".class");
        if (url == null) {
            throw new ClassNotFoundException(name + " not found!");
        }

        if (classMap.containsKey(name)) {
            return;
        }

        ClassReader reader = new ClassReader(readContents(url));

        // Only the header callback is needed, so code, debug information and frames are skipped
        // when parsing.
        reader.accept(new ClassVisitor(Opcodes.ASM7) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                try {
                    super.visit(version, access, name, signature, superName, interfaces);

                    ClassInfo superClass = null;
                    if (superName != null) {
                        // Recursing here caches the parent before the ClassInfo below is
                        // constructed, which needs the parent's ancestor set.
                        superClass = getClassInfo(toJavaStyle(superName));
                    }
                    Set<ClassInfo> interfaceSet = new HashSet<ClassInfo>();
                    for (String implementedInterface : interfaces) {
                        interfaceSet.add(getClassInfo(toJavaStyle(implementedInterface)));
                    }
                    String javaName = toJavaStyle(name);
                    classMap.put(javaName, new ClassInfo(javaName, superClass, interfaceSet, (access & Opcodes.ACC_INTERFACE) != 0));
                }
                catch (final Exception e) {
                    // visit cannot declare checked exceptions, so they leave accept and loadClazz
                    // wrapped, and DefaultClassUtil rethrows them as they are.
                    throw new RuntimeException(e);
                }
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES | ClassReader.SKIP_CODE);
    }

    private String toJavaStyle(String name) {
        return name.replace("/", ".");
    }

    private byte [] readContents(final URL url) throws IOException  {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(url.openConnection().getInputStream());
            final byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
        finally {
            if (in != null) {
                BuildUtils.closeQuietly(in);
            }
        }
    }
}
