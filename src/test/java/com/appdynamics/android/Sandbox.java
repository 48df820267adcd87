package com.appdynamics.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicVerifier;

/**
 * Test helper: compiles small apps, runs programs in their own JVM and reads rewritten classes.
 */
public final class Sandbox {
    public static final String SEP = File.pathSeparator;
    private static final Pattern TYPE = Pattern.compile("(?s)package\\s+([\\w.]+);.*?(?:class|interface|@interface)\\s+(\\w+)");

    private Sandbox() {
    }

    /** A class whose wire method sets a click listener on a View, which the tool rewrites. */
    public static String clicker(String packageName, String className) {
        return "package " + packageName + "; public class " + className
                + " { void wire(android.view.View v) { v.setOnClickListener(null); } }";
    }

    /** The jar or folder on this JVM's class path that holds the given class resource. */
    public static String jarOf(String resource) {
        URL url = Sandbox.class.getClassLoader().getResource(resource);
        String s = url.toString();
        if (s.startsWith("jar:file:")) {
            return new File(s.substring(9, s.indexOf("!/"))).getPath();
        }
        return s.substring(5, s.length() - resource.length());
    }

    public static String androidJar() {
        return jarOf("android/app/Activity.class");
    }

    public static String stubsJar() {
        return jarOf("com/appdynamics/eumagent/runtime/Instrumentation.class");
    }

    /** Compiles the sources, each a whole Java file, for Java 8 against the class path into out. */
    public static void compile(File out, String classpath, String... sources) throws IOException {
        File src = Files.createTempDirectory("src").toFile();
        List<String> args = new ArrayList<>(Arrays.asList("--release", "8", "-nowarn", "-d", out.getPath(), "-cp", classpath));
        for (String source : sources) {
            Matcher m = TYPE.matcher(source);
            if (!m.find()) {
                throw new IllegalArgumentException("no package or type in " + source);
            }
            File file = new File(src, m.group(1).replace('.', '/') + "/" + m.group(2) + ".java");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
            args.add(file.getPath());
        }
        out.mkdirs();
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac.run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("compilation failed");
        }
    }

    /** Packs every file under dir into a new jar. */
    public static File jar(File jarFile, File dir) throws IOException {
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jarFile))) {
            for (File f : Files.walk(dir.toPath()).map(p -> p.toFile()).filter(File::isFile).toArray(File[]::new)) {
                jos.putNextEntry(new JarEntry(dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/')));
                jos.write(Files.readAllBytes(f.toPath()));
            }
        }
        return jarFile;
    }

    public static final class Result {
        public final int exitCode;
        public final String out;
        public final String err;

        Result(int exitCode, String out, String err) {
            this.exitCode = exitCode;
            this.out = out;
            this.err = err;
        }

        @Override
        public String toString() {
            return "exit " + exitCode + "\n--- stdout\n" + out + "\n--- stderr\n" + err;
        }
    }

    /** Runs a main class in a new JVM; jvmOptions come before the class name. */
    public static Result run(List<String> jvmOptions, String classpath, String mainClass, String... args)
            throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(jvmOptions);
        command.addAll(Arrays.asList("-cp", classpath, mainClass));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).start();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread errReader = new Thread(() -> copy(p.getErrorStream(), err));
        errReader.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(p.getInputStream(), out);
        if (!p.waitFor(5, TimeUnit.MINUTES)) {
            p.destroyForcibly();
            throw new IllegalStateException("timed out: " + command);
        }
        errReader.join();
        return new Result(p.exitValue(), out.toString("UTF-8"), err.toString("UTF-8"));
    }

    /** Runs the command line tool, as java -jar does, in a new JVM with the given java.io.tmpdir. */
    public static Result injector(File tmpdir, String... args) throws IOException, InterruptedException {
        return run(Arrays.asList("-Djava.io.tmpdir=" + tmpdir), System.getProperty("java.class.path"),
                "com.appdynamics.android.bci.Injector", args);
    }

    /**
     * Runs example/build.xml under Ant with the given properties (name, value, name, value...) and
     * returns the project; the Ant log at INFO level is appended to antLog.
     */
    public static Project antExample(StringBuilder antLog, String... properties) {
        Project project = new Project();
        project.setUserProperty("injector.jar", jarOf("com/appdynamics/android/ant/EUMAgentInjectorTask.class"));
        project.setUserProperty("android.jar", androidJar());
        project.setUserProperty("runtime.jar", stubsJar());
        for (int i = 0; i < properties.length; i += 2) {
            project.setUserProperty(properties[i], properties[i + 1]);
        }
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        DefaultLogger logger = new DefaultLogger();
        logger.setMessageOutputLevel(Project.MSG_INFO);
        logger.setOutputPrintStream(new java.io.PrintStream(log, true));
        logger.setErrorPrintStream(new java.io.PrintStream(log, true));
        project.addBuildListener(logger);
        project.init();
        ProjectHelper.configureProject(project, new File("example/build.xml"));
        try {
            project.executeTarget(project.getDefaultTarget());
        } finally {
            antLog.append(log.toString());
        }
        return project;
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        try {
            in.transferTo(out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static ClassNode read(File classFile) throws IOException {
        ClassNode cn = new ClassNode();
        new ClassReader(Files.readAllBytes(classFile.toPath())).accept(cn, 0);
        return cn;
    }

    /** Reads a class and checks every method's stack and locals. */
    public static ClassNode readVerified(File classFile) throws IOException, AnalyzerException {
        ClassNode cn = read(classFile);
        for (MethodNode m : cn.methods) {
            new Analyzer<>(new BasicVerifier()).analyze(cn.name, m);
        }
        return cn;
    }

    public static MethodNode method(ClassNode cn, String name) {
        for (MethodNode m : cn.methods) {
            if (m.name.equals(name)) {
                return m;
            }
        }
        throw new AssertionError("no method " + name + " in " + cn.name);
    }

    /** The calls a method makes, in order, as owner.name. */
    public static List<String> calls(MethodNode m) {
        List<String> calls = new ArrayList<>();
        for (AbstractInsnNode insn : m.instructions) {
            if (insn instanceof MethodInsnNode) {
                MethodInsnNode call = (MethodInsnNode) insn;
                calls.add(call.owner + "." + call.name);
            }
        }
        return calls;
    }
}
