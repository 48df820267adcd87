/*
 * Generates, with ASM, a class file that holds the application build id as a string constant and
 * writes it under the build's classes directory. writeBuildInfoClass drives the work. It has
 * generateBuildInfoClass fill a ClassWriter with the class header, a no-argument constructor from
 * addDefaultConstructor and the constant field, then writes the resulting bytes to disk. The build
 * id is fixed at construction, so one instance always writes the same value.
 */
package com.appdynamics.android.bci.classinjectors;

import com.appdynamics.android.logging.BCILogger;
import com.appdynamics.android.util.BuildUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

/**
 * Class-level injection. Generates a new class without methods other than a
 * default constructor, holding the application build id as a constant field.
 */
public class BuildInfoInjector implements Opcodes {
    /**
     * Internal, slash-separated name that doubles as the relative output path, so the file lands
     * at com/appdynamics/eumagent/runtime/BuildInfo.class under the classes directory.
     */
    private static final String CLAZZ_NAME = "com/appdynamics/eumagent/runtime/BuildInfo";
    private final BCILogger logger = BCILogger.getLoggerFor(BuildInfoInjector.class);
    private final String buildId;
    public static final String buildFieldPrefix = "appdynamicsGeneratedBuildId_";
    public static final String buildFieldForRuntime = "applicationBuildId";

    public BuildInfoInjector(String buildId) {
        this.buildId = buildId;
    }

    public void writeBuildInfoClass(File classesDirectory) throws IOException {
        logger.info("Generating %s to store build ids at runtime.", CLAZZ_NAME);
        FileOutputStream out = null;
        try {
            // COMPUTE_FRAMES makes ASM work out stack map frames and, with them, max stack and
            // locals, so the values passed to visitMaxs in addDefaultConstructor are recomputed
            // rather than trusted.
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
            generateBuildInfoClass(writer);
            File file = new File(classesDirectory.getAbsolutePath() + File.separator + CLAZZ_NAME + ".class");
            if (!file.getParentFile().exists()) {
                if (!file.getParentFile().mkdirs()) {
                    throw new IOException("Unable to create parent directory: " + file.getParentFile());
                }
            }
            out = new FileOutputStream(file);
            out.write(writer.toByteArray());
            logger.info("Finished generating %s", CLAZZ_NAME);
        } catch (Exception ex) {
            throw new IOException(ex);
        } finally {
            if (out != null) {
                BuildUtils.closeQuietly(out);
            }
        }
    }

    private void generateBuildInfoClass(ClassWriter classVisitor) {
        classVisitor.visit(V1_5, ACC_PUBLIC | ACC_FINAL | ACC_SYNTHETIC, CLAZZ_NAME, null, "java/lang/Object", null);

        // Records a source file name so stack traces that pass through the generated class name a
        // file.
        classVisitor.visitSource("BuildInfo.java", null);

        addDefaultConstructor(classVisitor);

        String runtimeDescriptor = Type.getDescriptor(String.class);
        // Passing buildId as the field value gives the field a ConstantValue attribute, so the
        // string is set without any static initializer in the generated class.
        FieldVisitor fv = classVisitor.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, buildFieldForRuntime,
                runtimeDescriptor, null, buildId);
        fv.visitEnd();
        logger.info("Injected %s = %s", buildFieldForRuntime, buildId);
        classVisitor.visitEnd();
    }

    /**
     * The constructor body only calls Object's no-argument constructor on this and returns.
     */
    private void addDefaultConstructor(ClassVisitor classVisitor) {
        Label startConstructorLabel = new Label();
        Label endConstructorLabel = new Label();
        GeneratorAdapter mv = new GeneratorAdapter(
                classVisitor.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null),
                ACC_PUBLIC, "<init>", "()V");
        mv.visitLabel(startConstructorLabel);
        mv.visitIntInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        mv.visitInsn(RETURN);
        mv.visitLabel(endConstructorLabel);

        mv.visitMaxs(2, 1);
        mv.visitEnd();
    }
}
