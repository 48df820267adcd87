/*
 * Replaces method calls chosen by a configured matcher with a call to a static detour method, in
 * classes the same matcher accepts. visit records whether the class qualifies. visitMethod wraps
 * every method of a qualifying class, and the wrapped visitor swaps each matched call instruction
 * for the detour.
 */
package com.appdynamics.android.bci.adapters;

import com.appdynamics.android.bci.BaseClassVisitor;
import com.appdynamics.android.bci.configs.MethodDetourConfig;
import com.appdynamics.android.logging.BCIRunSummary;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class MethodDetourAdapter extends BaseClassVisitor {
    private MethodDetourConfig config;
    /**
     * The matcher sets this again in visit for each class, before any of its methods is visited.
     */
    private boolean isTargetClass = true;

    public MethodDetourAdapter(ClassVisitor cv, MethodDetourConfig config) {
        super(cv);
        this.config = config;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        isTargetClass = config.methodCallMatcher.isTargetClass(name);
    }

    @Override
    public MethodVisitor visitMethod(int access, String methodName, String methodDesc, String signature, String[] exceptions) {
        MethodVisitor baseMV = super.visitMethod(access, methodName, methodDesc, signature, exceptions);
        if (!isTargetClass) {
            return baseMV;
        }

        return new BaseClassVisitor.BaseMethodVisitor(baseMV, access, methodName, methodDesc) {
            @Override
            public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
                if (config.methodCallMatcher.isMethodCallMatched(opcode , owner, name, desc)) {
                    // logging instrument
                    BCIRunSummary.getDefaultInstance().featureInjected(config.featureName, className);
                    // The original call is dropped, not wrapped. The detour receives exactly the
                    // receiver and arguments already on the stack, so its descriptor must match
                    // that shape and the original return type for the bytecode to verify. The
                    // feature is recorded once per replaced call site.
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, config.detourClass,
                            config.detourMethod.getName(),
                            config.detourMethod.getDescriptor(), false);
                } else {
                    super.visitMethodInsn(opcode, owner, name, desc, itf);
                }
            }
        };
    }
}
