/*
 * Rewrites a class so that each virtual or interface call to one given method, matched by owner,
 * name and descriptor, becomes a static call to another method. The operands on the stack are left
 * as they were, so the receiver becomes the first argument of the replacement. Each rewrite is
 * recorded in the run summary and logged.
 */
package com.appdynamics.android.bci;

import com.appdynamics.android.logging.BCIRunSummary;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;

/**
 * Class visitor, which replaces all method calls to provided method with call to another one.
 *
 */
public class ReplaceMethodCallAdapter extends BaseClassVisitor {
  private final QName methodToReplace;
  private final String originalSignature;
  private final QName methodToCall;
  private final String newSignature;
  private final ClassVisitor classVisitor;
  private final String feature;

  public ReplaceMethodCallAdapter(final QName methodToReplace, final String originalSignature,
                                  final QName methodToCall, final String newSignature,
                                  final ClassVisitor classVisitor, final String feature) {
    super(classVisitor);
    this.methodToReplace = methodToReplace;
    this.originalSignature = originalSignature;
    this.methodToCall = methodToCall;
    this.newSignature = newSignature;
    this.classVisitor = classVisitor;
    this.feature = feature;
  }

  @Override
  public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature, final String[] exceptions) {
    final MethodVisitor methodVisitor = classVisitor.visitMethod(access, name, desc, signature, exceptions);
    // newSignature must describe a static method that takes the receiver followed by the original
    // arguments; for example, a call Foo.bar(I)Z is rewritten with "(LFoo;I)Z".
    if (methodVisitor != null) {
      return new BaseMethodVisitor(methodVisitor, access, name, desc) {
        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
          // Only INVOKEVIRTUAL and INVOKEINTERFACE calls are replaced
          final boolean shouldChange = (opcode == INVOKEVIRTUAL || opcode == INVOKEINTERFACE) &&
                  methodToReplace.equals(new QName(owner, name)) && desc.equals(originalSignature);

          if (shouldChange) {
            BCIRunSummary.getDefaultInstance().featureInjected(feature, ReplaceMethodCallAdapter.this.className);
            ReplaceMethodCallAdapter.this.logInjectedWithLineNumber("Replaced %s.%s with call to %s.%s",
              owner, name, methodToCall.owner, methodToCall.name);
            // The replacement is never an interface method, so itf is false.
            super.visitMethodInsn(INVOKESTATIC, methodToCall.owner, methodToCall.name, newSignature, false);
          } else {
            super.visitMethodInsn(opcode, owner, name, desc, itf);
          }
        }
      };
    }
    // A null writer from the delegate is returned as is, leaving that method unrewritten.
    return methodVisitor;
  }
}
