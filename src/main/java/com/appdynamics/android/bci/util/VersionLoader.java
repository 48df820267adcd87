/*
 * Reads the injector version from a properties resource found relative to Injector's package,
 * because the name has no leading slash, and returns it. A missing resource, an unreadable file or
 * an absent injector.version key is turned into a StopInstrumentationException that carries the
 * cause.
 */
package com.appdynamics.android.bci.util;

import com.appdynamics.android.StopInstrumentationException;
import com.appdynamics.android.bci.Injector;

import java.io.InputStream;
import java.util.Properties;

public class VersionLoader {
    public static final String INJECTOR_PROPERTIES =
            "injector.properties";

    public String loadVersion() {
        final String version;
        try {
            final InputStream resourceAsStream =
                    Injector.class.getResourceAsStream(INJECTOR_PROPERTIES);

            if (resourceAsStream == null) {
                throw new IllegalStateException("'" + INJECTOR_PROPERTIES + "' not found in classpath");
            }
            final Properties properties = new Properties();
            try {
                properties.load(resourceAsStream);
            } finally {
                // Closed whether or not loading succeeds; a failure in either is reported through
                // the outer handler.
                resourceAsStream.close();
            }
            version = properties.getProperty("injector.version");
            if (version == null) {
                throw new IllegalStateException(
                        "'" + INJECTOR_PROPERTIES + "' does not have a valid property for 'injector.version'");
            }
        }
        catch (Exception e) {
            throw new StopInstrumentationException("Error loading property file: " + INJECTOR_PROPERTIES, e);
        }
        return version;
    }
}
