/*
 * Reads injector.version from the injector.properties resource and turns any failure into a
 * StopInstrumentationException.
 */
package com.appdynamics.android.bci;

import com.appdynamics.android.StopInstrumentationException;

import java.io.InputStream;
import java.util.Properties;

public class VersionLoader {
    public static final String INJECTOR_PROPERTIES = "injector.properties";

    public String loadVersion() {
        try {
            // A relative resource name resolves against ClassStreamRewriter's package, so the file
            // is looked up as com/appdynamics/android/bci/injector.properties.
            InputStream propFileStream = ClassStreamRewriter.class.getResourceAsStream(INJECTOR_PROPERTIES);
            if (propFileStream == null) {
                throw new IllegalStateException("'" + INJECTOR_PROPERTIES + "' not found in classpath");
            }

            Properties properties = new Properties();
            try {
                properties.load(propFileStream);
            } finally {
                propFileStream.close();
            }

            String version = properties.getProperty("injector.version");
            if (version == null) {
                throw new IllegalStateException("'" + INJECTOR_PROPERTIES + "' does not have a valid property for 'injector.version'");
            }

            return version;
        } catch (Exception e) {
            throw new StopInstrumentationException("Error loading property file: " + INJECTOR_PROPERTIES, e);
        }
    }
}
