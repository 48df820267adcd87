/*
 * Stand-in for the runtime agent's log (stubs/, see README.md): agent errors go to standard error.
 */
package com.appdynamics.eumagent.runtime.logging;

public class ADLog {
    public static void logAgentError(String message, Throwable t) {
        System.err.println("EUM agent error: " + message + " " + t);
    }
}
