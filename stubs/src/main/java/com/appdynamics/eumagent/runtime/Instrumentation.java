/*
 * Stand-in for the runtime agent's entry point (stubs/, see README.md): the two switches that the
 * callback classes read, and the start of request tracking. An app sets the switches itself.
 */
package com.appdynamics.eumagent.runtime;

import java.net.URL;

public class Instrumentation {
    public static boolean initializationStarted;
    public static boolean isTraceparentHeaderEnabled;

    public static HttpRequestTracker beginHttpRequest(URL url) {
        return new HttpRequestTracker(url);
    }
}
