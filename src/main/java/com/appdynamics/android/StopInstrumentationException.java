/*
 * Unchecked exception that carries only a message and, optionally, a cause; it adds no fields or
 * behavior of its own.
 */
package com.appdynamics.android;

public class StopInstrumentationException extends RuntimeException {
    public StopInstrumentationException(String msg) {
        super(msg);
    }

    public StopInstrumentationException(String msg, Throwable t) {
        super(msg, t);
    }
}
