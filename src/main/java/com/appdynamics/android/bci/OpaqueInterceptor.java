/*
 * Reads a YAML interceptor description, from a file path or else a bundled resource, and turns
 * each target method into an OpaqueClassVisitor.ClassInfo. snakeyaml fills Interceptor and its
 * Target array through their public fields. getInterceptors then registers the file's feature in
 * the run summary and builds one ClassInfo per entry of each target's methods map. Each ClassInfo
 * shares the target's path, owner, hook selection, exception and injected classes. A name that
 * resolves to nothing throws after the list of bundled interceptors is logged.
 */
package com.appdynamics.android.bci;

import com.appdynamics.android.logging.BCILogger;
import com.appdynamics.android.logging.BCIRunSummary;
import com.appdynamics.android.util.BuildUtils;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Given a YAML interceptor configuration file, generates a List of ClassInfo instances.
 *
 */
public class OpaqueInterceptor {

  // Do not allow instantiation of this class
  private OpaqueInterceptor() {}

  private static final BCILogger logger = BCILogger
      .getLoggerFor(OpaqueInterceptor.class);

  /**
   * Class used to encapsulate target information used to build a
   * OpaqueClassVisitor.ClassInfo. Should match the yaml file's "Target"
   * section, which in turn will be used to build a ClassInfo.
   */
  private static class Target {
    /**
     * Public fields are filled by snakeyaml from keys of the same names; methods maps each method
     * name to its descriptor.
     */
    public String ownerObject;
    public String path;
    public List<String> classesToInject;
    public String exceptionToCatch;
    public List<String> instrumentation;
    public Map<String, String> methods;

    /**
     * Returns an enumeration holding the possible instrumentation calls. These
     * enumerations are used to decide which portions of a call should be
     * instrumented.
     *
     * @return EnumSet<InstrumentationTypes> holding enumerations indicating
     *         which calls to instrument.
     */
    public EnumSet<OpaqueClassVisitor.InstrumentationTypes> getTypes() {
      EnumSet<OpaqueClassVisitor.InstrumentationTypes> instTypes = EnumSet
          .noneOf(OpaqueClassVisitor.InstrumentationTypes.class);

      // Matching is case-insensitive, an unknown word throws, and the instrumentation list must be
      // present; for example [entry, EXIT] gives {Entry, Exit}.
      for (String inst : instrumentation) {
        if (inst.equalsIgnoreCase("entry")) {
          instTypes.add(OpaqueClassVisitor.InstrumentationTypes.Entry);
        }
        else if (inst.equalsIgnoreCase("exit")) {
          instTypes.add(OpaqueClassVisitor.InstrumentationTypes.Exit);
        }
        else if (inst.equalsIgnoreCase("replace")) {
          instTypes.add(OpaqueClassVisitor.InstrumentationTypes.Replace);
        }
        else if (inst.equalsIgnoreCase("wrapLastArg")) {
          instTypes.add(OpaqueClassVisitor.InstrumentationTypes.WrapLastArg);
        }
        else {
          throw new RuntimeException("Unknown instrumentation type: " + inst);
        }
      }

      return instTypes;
    }

    @Override
    public String toString() {
      return new StringBuilder("Target={")
          .append(String.format("path=%s,", path))
          .append(String.format("classesToInject=%s,",classesToInject!=null?classesToInject.toString():null))
          .append(String.format("ownerObject=%s,", ownerObject))
          .append(String.format("exceptionToCatch=%s,", exceptionToCatch))
          .append(String.format("instrumentation=%s,", instrumentation.toString()))
          .append(String.format("methods=%s}", methods.toString()))
        .toString();
    }
  }

  /**
   * Intermediate class containing feature name, informational string, and an
   * array of Targets returned by snakeyaml. This information should match the
   * contents of our yml interceptor configuration file, and is used to build a
   * List of ClassInfo objects.
   */
  private static class Interceptor {

    public String feature;
    public String info;
    public Target[] targets;

    /**
     * Does the real work of converting the yaml file contents into a snakeyaml
     * object.
     *
     * @param input InputStream representing the yaml file
     * @return A Interceptor instance containing the contents of the yaml file.
     */
    public static Interceptor load(InputStream input) {
      // The Constructor's root type maps the document's top-level keys onto feature, info and
      // targets.
      Constructor objConstructor = new Constructor(Interceptor.class);
      Yaml yaml = new Yaml(objConstructor);
      return yaml.load(input);
    }
  }

  /**
   * List the interceptors found in the interceptorList.yml resource.
   *
   * @return String containing interceptors in the interceptorList.yml file.
   */
  private static String listInterceptors() {
    String interceptorList = "interceptorList.yml";

    // The name has no leading slash, so getResourceAsStream resolves it relative to this class's
    // package.
    InputStream input = OpaqueInterceptor.class
        .getResourceAsStream(interceptorList);
    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
    StringBuilder sb = new StringBuilder("Supported Interceptors:");
    sb.append(System.lineSeparator());
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        // ignore commented lines
        if (line.trim().startsWith("#")) continue;
        sb.append(line).append(System.lineSeparator());
      }
    } catch (IOException e) {
      logger.error(e, "Error reading interceptorList.yml");
    }
    BuildUtils.closeQuietly(reader);
    return sb.toString();
  }

  /**
   * Get an input stream associated with a particular file, falling back to a
   * resource with the provided yml file name in case the file cannot be read.
   *
   * @param ymlFile relative or absolute path to a yml file
   * @return InputStream object for the provided file, or null if ymlFile is
   *         null.
   */
  private static InputStream getInputStream(String ymlFile) {
    if (ymlFile == null) return null;
    File file = new File(ymlFile);
    // A readable file is used first. Otherwise the name is tried as a resource next to this class,
    // with ".yml" added when absent, so "foo" and "foo.yml" find the same resource.
    if (file.canRead()) {
      try {
        return new FileInputStream(file);
      } catch (FileNotFoundException e) {
        logger.info("WARNING: Could not open YAML file at path: %s", ymlFile);
      }
    }
    String fileName;
    if (ymlFile.endsWith(".yml"))
      fileName = ymlFile;
    else
      fileName = ymlFile + ".yml";
    InputStream input = OpaqueInterceptor.class
        .getResourceAsStream(fileName);
    // A missing resource is fatal: the supported list is logged first, then the exception ends the
    // run.
    if (input == null) {
      logger.error("ERROR: Could not open resource: %s", fileName);
      logger.info(listInterceptors());
      throw new RuntimeException("No interceptor for: "
          + fileName);
    }
    return input;
  }


  /**
   * Creates a List of opaque class visitors based on the provided yml
   * interceptor file name.
   *
   * @param fileName Path to a yml file or name of an interceptor resource
   * @return List<ClassInfo> Holding the information needed by the opaque class
   *         visitor to perform the injection BCI.
   */
  public static List<OpaqueClassVisitor.ClassInfo> getInterceptors(String fileName) {
    InputStream inputStream = getInputStream(fileName);
    // Closed here, also when parsing fails, because getInterceptors(InputStream) leaves closing
    // the stream to its caller.
    try {
      return getInterceptors(inputStream);
    } finally {
      BuildUtils.closeQuietly(inputStream);
    }
  }

  /**
   * Creates a List of opaque class visitors contained in the provided yml input
   * stream.
   *
   * @param input stream in yml format
   * @return List<ClassInfo> describing the calls to intercept.
   */
  public static List<OpaqueClassVisitor.ClassInfo> getInterceptors(InputStream input) {
    List<OpaqueClassVisitor.ClassInfo> list = new ArrayList<OpaqueClassVisitor.ClassInfo>();

    // A null stream yields an empty list; getInputStream returns null only for a null name.
    if (input == null) return list;

    // Load the YAML file
    Interceptor interceptor = Interceptor.load(input);

    // Each interceptor file is registered once as a NET feature, before any target is read.
    BCIRunSummary.addFeature(
      BCIRunSummary.Feature.Type.NET,
      interceptor.feature,
      interceptor.info);

    // Load a builder with the provided data
    for (Target target : interceptor.targets) {
      // The method name serves both as the call to match and as instrumentedBy, so each method
      // gets its own hook class path$method. A target with two methods yields two ClassInfo
      // objects.
      for (String method : target.methods.keySet()) {
        String signature = target.methods.get(method);

        // getTypes builds a fresh EnumSet per method, so ClassInfo objects from one target do not
        // share their instrumentation set. Path, owner and signature must be non-null or build
        // throws.
        list.add(new OpaqueClassVisitor.ClassInfo.Builder()
                .path(target.path)
                .instrumentedBy(method)
                .owner(target.ownerObject)
                .method(method)
                .signature(signature)
                .instrumentation(target.getTypes())
                .exceptionToCatch(target.exceptionToCatch)
                .feature(interceptor.feature)
                .classesToInject(target.classesToInject)
            .build()
        );
      }
    }

    return list;
  }

}
