/*
 * Generates and writes the com/appdynamics/eumagent/runtime/BuildInfo class that the injected
 * Activity code refers to. writeBuildInfoClass builds the class in memory with an ASM ClassWriter
 * and saves it under the given classes directory, at the path matching its internal name. The
 * class is public, final and synthetic. It has a no-argument constructor, a static boolean flag
 * named from the prefix plus the build id, and a static final String constant holding the id
 * itself.
 */
package com.appdynamics.android.bci;

import com.appdynamics.android.logging.BCILogger;
import com.appdynamics.android.util.BuildUtils;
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

public class BuildInfoInjector implements Opcodes {

    private static final String CLAZZ_NAME = "com/appdynamics/eumagent/runtime/BuildInfo";
    /**
     * Must equal BUILD_ID_FIELD_PREFIX in BuildIdInjector; otherwise the injected GETSTATIC names
     * a field this class does not have.
     */
    public static final String buildFieldPrefix = "appdynamicsGeneratedBuildId_";
    public static final String buildFieldForRuntime = "applicationBuildId";

    private final BCILogger logger = BCILogger.getLoggerFor(BuildInfoInjector.class);

    private final String buildId;

    public BuildInfoInjector(String buildId) {
        this.buildId = buildId;
    }

    /**
     * Any existing file at the target path is overwritten. Every failure, including the directory
     * error below, is caught and rethrown wrapped in a new IOException, and the stream is closed
     * on every path once it has been opened.
     */
    public void writeBuildInfoClass(File classesDirectory) throws IOException {
        logger.info("Generating %s to store build ids at runtime.", CLAZZ_NAME);
        FileOutputStream out = null;
        try {
            // With COMPUTE_FRAMES, ASM computes stack map frames and also the maximum stack and
            // locals, so the values passed to visitMaxs in the constructor are recomputed.
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
            generateBuildInfoClass(writer);

            File file = new File(classesDirectory.getAbsolutePath() + File.separator
                            + CLAZZ_NAME + ".class");
            // Creates any missing directories of the package path. It fails only when they are
            // absent and cannot be made.
            if (!file.getParentFile().exists() && !file.getParentFile().mkdirs())
                throw new IOException("Unable to create parent directory: "
                                + file.getParentFile());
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
        classVisitor.visit(V1_5, ACC_PUBLIC + ACC_FINAL + ACC_SYNTHETIC, CLAZZ_NAME,
                           null, "java/lang/Object", null);
        classVisitor.visitSource("BuildInfo.java", null);
        addDefaultConstructor(classVisitor);

        String proguardDescriptor = Type.getDescriptor(boolean.class);
        // Example: build id abc123 gives the field appdynamicsGeneratedBuildId_abc123. The id is
        // used as is, so it must contain only characters that are valid in a field name.
        String fieldName = buildFieldPrefix + buildId;
        FieldVisitor fv = classVisitor.visitField(ACC_PUBLIC + ACC_STATIC + ACC_SYNTHETIC,
                                                  fieldName, proguardDescriptor,
                                                  null, null); // boolean, default
                                                               // value is false

        fv.visitEnd();
        logger.info("Injected %s", fieldName);

        String runtimeDescriptor = Type.getDescriptor(String.class);
        // Passing buildId as the value makes it a ConstantValue attribute, so the field holds the
        // id as soon as the class is loaded, without any <clinit>.
        fv = classVisitor.visitField(ACC_PUBLIC + ACC_FINAL + ACC_STATIC + ACC_SYNTHETIC,
                                     buildFieldForRuntime, runtimeDescriptor, null, buildId); // String

        fv.visitEnd();
        logger.info("Injected %s = %s", buildFieldForRuntime, buildId);

        classVisitor.visitEnd();
    }

    /**
     * Emits a body that loads this, calls Object's constructor and returns. The two labels only
     * bracket that body.
     */
    private void addDefaultConstructor(ClassVisitor classVisitor) {
        Label startConstructorLabel = new Label();
        Label endConstructorLabel = new Label();

        GeneratorAdapter mv = new GeneratorAdapter(classVisitor.visitMethod(ACC_PUBLIC,
                                                                            "<init>",
                                                                            "()V",
                                                                            null,
                                                                            null),
                                                   ACC_PUBLIC, "<init>", "()V");
        mv.visitLabel(startConstructorLabel);
        mv.visitIntInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V");
        mv.visitInsn(RETURN);
        mv.visitLabel(endConstructorLabel);
        mv.visitMaxs(2, 1);
        mv.visitEnd();
    }

}
