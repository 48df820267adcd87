/*
 * Method-signature transformations, each returning a new builder and leaving its input as it was;
 * the factory here makes one that puts a given type before the existing arguments.
 */
package com.appdynamics.android.bci.signature;

import org.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.List;

public abstract class AMethodSignatureChangePolicy {

    public abstract MethodSignatureBuilder apply(MethodSignatureBuilder input);

    public static AMethodSignatureChangePolicy prependArgumentOfType(final Type toPrepend) {
        return new AMethodSignatureChangePolicy() {
            @Override
            public MethodSignatureBuilder apply(MethodSignatureBuilder input) {
                // A fresh list keeps the input's arguments untouched, so prepending Object to
                // (String)Integer yields (Object, String)Integer.
                List<Type> args = new ArrayList<Type>();
                args.add(toPrepend);
                args.addAll(input.arguments);
                return new MethodSignatureBuilder(args, input.returnType);
            }
        };
    }
}
