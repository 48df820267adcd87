/*
 * Holds a method's argument types and return type and writes them out as a signature string
 * through ASM's SignatureWriter; policies in this package read the package-private fields to build
 * changed copies.
 */
package com.appdynamics.android.bci.signature;

import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureVisitor;
import org.objectweb.asm.signature.SignatureWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MethodSignatureBuilder {

    final List<Type> arguments;
    final Type returnType;

    public MethodSignatureBuilder(List<Type> arguments, Type returnType) {
        // Copying before wrapping means later edits to the caller's list never reach this builder.
        this.arguments = Collections.unmodifiableList(new ArrayList<Type>(arguments));
        this.returnType = returnType;
    }

    @Override
    public String toString() {
        SignatureWriter writer = new SignatureWriter();
        for (Type arg : arguments) {
            visitType(arg, writer.visitParameterType());
        }
        visitType(returnType, writer.visitReturnType());
        return writer.toString();
    }

    /**
     * Only object types are written; primitives, arrays and void throw, so toString fails for an
     * int argument or a void return.
     */
    private void visitType(Type type, SignatureVisitor visitor) {
        switch (type.getSort()) {
            case Type.OBJECT:
                visitor.visitClassType(type.getInternalName());
                visitor.visitEnd();
                return;
            default:
                throw new UnsupportedOperationException("unimplemented");
        }
    }
}
