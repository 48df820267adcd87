package com.appdynamics.android.bci.util;

import org.objectweb.asm.Label;

/**
 * One try/catch entry, held back by a method visitor and emitted later.
 */
public class ExceptionHandler {
    public final Label start;
    public final Label end;
    public final Label handler;
    public final String type;

    public ExceptionHandler(Label start, Label end, Label handler, String type) {
        this.start = start;
        this.end = end;
        this.handler = handler;
        this.type = type;
    }
}
