/*
 * Derives a build identifier by feeding class bytes into one MD5 digest and then fixing the digest
 * as a lowercase hex string. The identifier is written into a generated synthetic class,
 * com/appdynamics/eumagent/runtime/BuildInfo, as the name of a public static boolean field, so it
 * travels with the output classes. Call update for every class first, then generateBuildId or
 * writeBuildInfoClass. getId fails until the id has been fixed.
 */
package com.appdynamics.android.bci;

import com.appdynamics.android.StopInstrumentationException;
import com.appdynamics.android.logging.BCILogger;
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BuildIdGenerator implements Opcodes {
    private final BCILogger logger = BCILogger.getLoggerFor(BuildIdGenerator.class);
    public static final String buildFieldPrefix = "appdynamicsGeneratedBuildId_";
    private static final String CLAZZ_NAME = "com/appdynamics/eumagent/runtime/BuildInfo";
    /**
     * One digest accumulates across every update call. digest() in generateBuildId completes it
     * and resets it.
     */
    private final MessageDigest md5Digest;
    /**
     * Stays null until generateBuildId runs. Once set it never changes, so updates made afterwards
     * do not alter the id.
     */
    private String computedId = null;

    /**
     * MD5 is required. If the platform cannot supply it, instrumentation is stopped with
     * StopInstrumentationException.
     */
    public BuildIdGenerator() {
        try {
            md5Digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            logger.error(e, "Unable to instantiate MD5 digester...");
            throw new StopInstrumentationException("Cannot instantiate MD5 digester for computing build ids.");
        }
    }

    public void update(String className, byte[] classContents) {
        // Only the bytes feed the digest and className is ignored, so the id depends on the
        // contents and on the order they are supplied in, not on class names.
        md5Digest.update(classContents);
    }

    /**
     * Second and later calls return without touching the digest, which is why writeBuildInfoClass
     * can call this unconditionally.
     */
    public void generateBuildId() {
        if (computedId != null) {
            logger.debug("Id already generated. Ignoring call generateBuildId()");
            return;
        }
        byte[] digest = md5Digest.digest();
        // MD5 yields 16 bytes, so the id is always 32 hex characters.
        computedId = encodeHexString(digest);
        logger.debug("Finished computing build identifier. The current identifier is  = " + "%s", computedId);
    }

    public String getId() {
        if (computedId == null) {
            throw new IllegalStateException("generateBuildId() must be called first!");
        }
        return computedId;
    }

    /**
     * Writes BuildInfo.class under classesDirectory and creates the package directories when they
     * are missing. Any failure while generating or writing comes out as an IOException wrapping
     * the cause, and the stream is closed in every case.
     */
    public void writeBuildInfoClass(File classesDirectory) throws IOException {
        // ensure the computedId is available before we use it.
        generateBuildId();
        logger.info("Generating %s to store build ids at runtime.", CLAZZ_NAME);

        FileOutputStream out = null;
        try {
            // COMPUTE_FRAMES makes ASM compute stack map frames and maximum stack and locals, so
            // the values passed to visitMaxs are not relied on.
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
            generateBuildInfoClass(writer);

            // Example: a classesDirectory of /out/classes gives
            // /out/classes/com/appdynamics/eumagent/runtime/BuildInfo.class.
            File file = new File(classesDirectory.getAbsolutePath() + File.separator + (CLAZZ_NAME + ".class"));
            if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                // unable to create directory
                throw new IOException("Unable to create parent directory: " + file.getParentFile());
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
        final int fieldAccess = ACC_PUBLIC + ACC_STATIC + ACC_SYNTHETIC;

        // Declares a public final synthetic class at Java 5 bytecode level that extends Object and
        // has no interfaces.
        classVisitor.visit(
                V1_5,
                ACC_PUBLIC + ACC_FINAL + ACC_SYNTHETIC,
                CLAZZ_NAME,
                null,
                "java/lang/Object",
                null
        );

        classVisitor.visitSource(
                "BuildInfo.java",
                null
        );


        // With visible=false the marker annotation is recorded in the class file but not exposed
        // at runtime.
        AnnotationVisitor annotationVisitor = classVisitor.visitAnnotation(
                "Lcom/appdynamics/eumagent/runtime/DontObfuscate;",
                false
        );
        annotationVisitor.visitEnd();

        addDefaultConstructor(classVisitor);

        final String typeDesc = Type.getType(boolean.class).getDescriptor();
        // getId succeeds here only because writeBuildInfoClass has already run generateBuildId.
        // Called on another path before that, it throws IllegalStateException.
        final String fieldName = buildFieldPrefix + getId();
        FieldVisitor fv;

        // The id is carried as the field's name, not its value. The field has no initializer.
        fv = classVisitor.visitField(fieldAccess, fieldName, typeDesc, null, null);
        fv.visitEnd();
        classVisitor.visitEnd();
    }

    /**
     * Emits a public no-argument constructor that only invokes Object's constructor and returns.
     */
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
        mv.visitInsn(RETURN);
        mv.visitLabel(endConstructorLabel); // constructor end
        mv.visitMaxs(2, 1);
        mv.visitEnd();
    }

    /**
     * Builds a hex-encoded version of an input array of bytes.
     *
     * @param data a byte[] to convert to Hex characters
     * @return A String containing lowercase hexadecimal digits
     */
    public static String encodeHexString(byte[] data) {
        final char[] DIGITS_LOWER =
                {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        int l = data.length;
        // Each byte becomes two characters, so the output is twice the input length. Empty input
        // gives an empty string.
        char[] out = new char[l << 1];
        // two characters form the hex value.
        int j = 0;
        for (int i = 0; i < l; i++) {
            // Example: byte 0xAB (-85 as a Java byte) gives 0xF0 & -85 = 0xA0, shifted to 10,
            // which is 'a'. Then 0x0F & -85 = 0x0B, which is 'b', so the pair is "ab". Masking
            // before indexing keeps sign extension out of the array index.
            out[j++] = DIGITS_LOWER[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS_LOWER[0x0F & data[i]];
        }
        return new String(out);
    }
}
