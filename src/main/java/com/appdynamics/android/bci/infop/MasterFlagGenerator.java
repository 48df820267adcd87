/*
 * Collects the classes whose creations were rewritten and emits the synthetic class
 * com/appdynamics/eumagent/runtime/InfoPointRegister, with one public static boolean per class
 * named by toFieldName. Woven code reads these fields to decide whether to build the generated
 * subclass. They have no initializer, so they start as false and interception stays off until a
 * flag is set. Every name must be added before writeMasterFlagsClassInto, because the class is
 * generated from the set as it stands at that call.
 */
package com.appdynamics.android.bci.infop;

import com.appdynamics.android.logging.BCIRunSummary;
import com.appdynamics.android.util.BuildUtils;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedHashSet;
import java.util.Set;

public class MasterFlagGenerator implements Opcodes {

    public static final String CLAZZ_NAME = "com/appdynamics/eumagent/runtime/InfoPointRegister";
    /**
     * Insertion-ordered and free of duplicates, so each name yields one field, in the order the
     * names were first added.
     */
    protected final Set<String> pendingClasses = new LinkedHashSet<String>();

    public void addToInterceptedList(String clazzName) {
        // Reported to the run summary on every call, including repeats of a name already in the
        // set.
        BCIRunSummary.getDefaultInstance().featureInjected("DYNAMIC_INFO_POINTS", clazzName);
        pendingClasses.add(clazzName);
    }

    public boolean presentInInterceptedList(String className) {
        return pendingClasses.contains(className);
    }

    public Set<String> getAllInfoPointClasses() {
        // Returns the live set itself, so callers see later additions.
        return pendingClasses;
    }

    private void generateMasterFlagClass(ClassVisitor classVisitor) {
        final int fieldAccess = ACC_PUBLIC + ACC_STATIC + ACC_SYNTHETIC;

        classVisitor.visit(
                V1_5,
                ACC_PUBLIC + ACC_FINAL + ACC_SYNTHETIC,
                MasterFlagGenerator.CLAZZ_NAME,
                null,
                "java/lang/Object",
                null
        );

        classVisitor.visitSource(
                "InfoPointRegister.java",
                null
        );


        // Adds the marker annotation with visible=false, so it is kept in the class file but not
        // exposed at runtime.
        AnnotationVisitor annotationVisitor = classVisitor.visitAnnotation(
                "Lcom/appdynamics/eumagent/runtime/DontObfuscate;",
                false
        );
        annotationVisitor.visitEnd();

        addDefaultConstructor(classVisitor);

        // One field per collected name, in set order. An empty set yields a class with only the
        // constructor.
        for (String clazz : pendingClasses) {
            final String typeDesc = Type.getType(boolean.class).getDescriptor();
            final String fieldName = toFieldName(clazz);
            FieldVisitor fv;

            fv = classVisitor.visitField(fieldAccess, fieldName, typeDesc, null, null);
            fv.visitEnd();
        }
        classVisitor.visitEnd();
    }

    /**
     * Writes rootFolder/com/appdynamics/eumagent/runtime/InfoPointRegister.class and returns the
     * same bytes. Any failure, including opening the stream, is rethrown as an IOException
     * wrapping the cause.
     */
    public byte[] writeMasterFlagsClassInto(File rootFolder) throws IOException {
        FileOutputStream out = null;
        try {
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
            generateMasterFlagClass(writer);

            File file = new File(rootFolder.getAbsolutePath() + "/" + (CLAZZ_NAME + ".class"));
            // The result of mkdirs is not checked. A directory that could not be created shows up
            // when the stream is opened.
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            byte[] buffer = writer.toByteArray();
            out.write(buffer);
            return buffer;
        } catch (Exception ex) {
            throw new IOException(ex);
        } finally {
            if (out != null) {
                BuildUtils.closeQuietly(out);
            }
        }
    }

    private void addDefaultConstructor(ClassVisitor classVisitor) {
        Label startConstructorLabel = new Label();
        Label endConstructorLabel = new Label();

        GeneratorAdapter mv = new GeneratorAdapter(
                classVisitor.visitMethod(
                        ACC_PUBLIC,
                        "<init>",
                        "()V",
                        null,
                        null
                ),
                ACC_PUBLIC,
                "<init>",
                "()V"
        );

        mv.visitLabel(startConstructorLabel); // constructor start
        mv.visitIntInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        // print a message when the register is instantiated
        mv.getStatic(Type.getType(java.lang.System.class), "out",
                Type.getType(PrintStream.class));
        // push initialization message
        mv.visitLdcInsn("Instantiating " + MasterFlagGenerator.CLAZZ_NAME.replace("/", "."));
        // Prints "Instantiating com.appdynamics.eumagent.runtime.InfoPointRegister" each time an
        // instance is created. The dotted name is fixed when the class is generated.
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/io/PrintStream", "println", "(Ljava/lang/String;)V", false);
        mv.visitInsn(RETURN);
        mv.visitLabel(endConstructorLabel); // constructor end
        // Debug information that names local slot 0 as this across the whole constructor.
        mv.visitLocalVariable("this", "Lcom/appdynamics/eumagent/runtime/InfoPointRegister;", null, startConstructorLabel, endConstructorLabel, 0);
        mv.visitMaxs(2, 1);
        mv.visitEnd();
    }

    /**
     * Replaces every character that cannot appear in a Java identifier with '_'. Both
     * com.example.Foo and com/example/Foo give com_example_Foo, while the '$' in
     * com.example.Outer$Inner is kept.
     */
    public String toFieldName(String clazzName) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < clazzName.length(); i++) {
            char c = clazzName.charAt(i);
            if (Character.isJavaIdentifierPart(c)) {
                builder.append(c);
            } else {
                builder.append("_");
            }
        }
        return builder.toString();
    }
}
