/*
 * Turns a YAML interceptor description into injector targets. getInterceptors resolves the name to
 * a stream, SnakeYAML maps the document onto Interceptor and its Target entries, and each entry of
 * a target's methods map becomes one GenericInjector.ClassInfo. The name is looked up first as a
 * readable file path, then as a classpath resource beside this class. A missing resource logs the
 * supported interceptor list and fails the run.
 */
package com.appdynamics.android.bci.bytecodeinjectors.config;

import com.appdynamics.android.bci.bytecodeinjectors.GenericInjector;
import com.appdynamics.android.logging.BCILogger;
import com.appdynamics.android.logging.BCIRunSummary;
import com.appdynamics.android.util.BuildUtils;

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

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

/**
 * Represents the classes and methods that are to be instrumented.
 * The class descriptors are provided to the injectors to find the class/method/arguments that are to be instrumented.
 */
public class GenericInjectorConfig {
	private GenericInjectorConfig() {
	}

	private static final BCILogger logger = BCILogger.getLoggerFor(GenericInjectorConfig.class);

	/**
	 * Bean filled by SnakeYAML from one entry of the targets list; methods maps a method name to
	 * its signature string.
	 */
	private static class Target {
		public String ownerObject;
		public String path;
		public List<String> classesToInject;
		public String exceptionToCatch;
		public List<String> instrumentation;
		public Map<String, String> methods;

		/**
		 * Maps each instrumentation string case-insensitively to an enum value; for example,
		 * ["Entry", "EXIT"] gives {Entry, Exit}. Any other string throws, so a bad YAML entry
		 * stops the run.
		 */
		public EnumSet<GenericInjector.InstrumentationTypes> getTypes() {
			EnumSet<GenericInjector.InstrumentationTypes> instTypes = EnumSet.noneOf(GenericInjector.InstrumentationTypes.class);
			for (String inst : instrumentation) {
				if (inst.equalsIgnoreCase("entry")) {
					instTypes.add(GenericInjector.InstrumentationTypes.Entry);
				} else if (inst.equalsIgnoreCase("exit")) {
					instTypes.add(GenericInjector.InstrumentationTypes.Exit);
				} else if (inst.equalsIgnoreCase("replace")) {
					instTypes.add(GenericInjector.InstrumentationTypes.Replace);
				} else if (inst.equalsIgnoreCase("wrapLastArg")) {
					instTypes.add(GenericInjector.InstrumentationTypes.WrapLastArg);
				} else {
					throw new RuntimeException("Unknown instrumentation type: " + inst);
				}
			}
			return instTypes;
		}

		@Override
		public String toString() {
			return new StringBuilder("Target={").
					append(String.format("path=%s,", path)).
					append(String.format("classesToInject=%s," , (classesToInject != null ? classesToInject.toString() : null))).
					append(String.format("ownerObject=%s,", ownerObject)).
					append(String.format("exceptionToCatch=%s,", exceptionToCatch)).
					append(String.format("instrumentation=%s,", instrumentation.toString())).
					append(String.format("methods=%s}", methods.toString())).toString();
		}
	}

	private static class Interceptor {
		public String feature;
		public String info;
		public Target[] targets;

		public static Interceptor load(InputStream input) {
			// The root type tells SnakeYAML to build an Interceptor rather than a generic map.
			Constructor objConstructor = new Constructor(Interceptor.class, new LoaderOptions());
			Yaml yaml = new Yaml(objConstructor);
			return yaml.load(input);
		}
	}

	private static String listInterceptors() {
		String interceptorList = "interceptorList.yml";
		InputStream input = GenericInjectorConfig.class.getResourceAsStream(interceptorList);
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		StringBuilder sb = new StringBuilder("Supported Interceptors:");
		sb.append(System.lineSeparator());
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines whose first non-blank character is # are comments and are left out of the
				// listing.
				if (line.trim().startsWith("#")) {
					continue;
				}
				sb.append(line).append(System.lineSeparator());
			}
		} catch (IOException e) {
			logger.error(e, "Error reading interceptorList.yml");
		}
		// Runs after the try/catch, so the reader is closed whether or not reading failed.
		BuildUtils.closeQuietly(reader);
		return sb.toString();
	}

	private static InputStream getInputStream(String ymlFile) {
		InputStream input;
		if (ymlFile == null) {
			return null;
		}
		File file = new File(ymlFile);
		// A readable path wins; if opening it still fails, the code falls through to the resource
		// lookup.
		if (file.canRead()) {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				logger.info("WARNING: Could not open YAML file at path: %s", ymlFile);
			}
		}
		String fileName;
		// Bare names get the extension; for example, "foo" looks up resource "foo.yml".
		// Class.getResourceAsStream resolves a name without a leading slash relative to this
		// class's package.
		if (ymlFile.endsWith(".yml")) {
			fileName = ymlFile;
		} else {
			fileName = ymlFile + ".yml";
		}
		input = GenericInjectorConfig.class.getResourceAsStream(fileName);
		// Unknown names are fatal: the error is logged together with the supported list, and a
		// RuntimeException ends processing.
		if (input == null) {
			logger.error("ERROR: Could not open resource: %s", fileName);
			logger.info(listInterceptors());
			throw new RuntimeException("No interceptor for: " + fileName);
		}
		return input;
	}

	public static List<GenericInjector.ClassInfo> getInterceptors(String fileName) {
		InputStream inputStream = getInputStream(fileName);
		// The stream is closed here even if parsing only partly used it or failed.
		try {
			return getInterceptors(inputStream);
		} finally {
			BuildUtils.closeQuietly(inputStream);
		}
	}

	public static List<GenericInjector.ClassInfo> getInterceptors(InputStream input) {
		List<GenericInjector.ClassInfo> list = new ArrayList<GenericInjector.ClassInfo>();
		// A null stream, which getInputStream returns for a null name, yields an empty list
		// instead of failing.
		if (input == null) {
			return list;
		}
		Interceptor interceptor = Interceptor.load(input);
		// The feature is recorded in the run summary once per loaded document, before any targets
		// are expanded.
		BCIRunSummary.addFeature(BCIRunSummary.Feature.Type.NET, interceptor.feature, interceptor.info);
		for (Target target : interceptor.targets) {
			// Produces one ClassInfo per method entry, so a target listing three methods yields
			// three entries sharing path, owner, types and exception; getTypes is re-evaluated for
			// each one.
			for (String method : target.methods.keySet()) {
				String signature = target.methods.get(method);
				list.add(new GenericInjector.ClassInfo.Builder()
						.path(target.path)
						.instrumentedBy(method)
						.owner(target.ownerObject)
						.method(method)
						.signature(signature)
						.instrumentation(target.getTypes())
						.exceptionToCatch(target.exceptionToCatch)
						.feature(interceptor.feature)
						.classesToInject(target.classesToInject)
						.build());
			}
		}
		return list;
	}
}
