/*
 * Appends a call to a static injectJSAgent callback after onPageFinished calls made inside an app
 * class's own onPageFinished override, for classes that extend WebViewClient. visit decides once
 * per class whether it is a target and records the feature in the run summary. visitMethod then
 * wraps only the matching override, and the wrapped visitor rewrites the calls inside it whose
 * name and descriptor match. The isTargetClass field carries the decision from visit to
 * visitMethod, relying on ASM calling visit before any visitMethod.
 */
package com.appdynamics.android.bci.adapters;

import com.appdynamics.android.bci.BaseClassVisitor;
import com.appdynamics.android.bci.ClassUtil;
import com.appdynamics.android.bci.IAdapterFactory;
import com.appdynamics.android.logging.BCIRunSummary;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.Method;

import java.util.HashSet;

public class JSInjectionAdapter extends BaseClassVisitor {
    private final ClassUtil classUtil;
    private final String className;
    private final HashSet<String> methods;
    private boolean isTargetClass = false;

    public JSInjectionAdapter(ClassVisitor cv, ClassUtil classUtil, String className, String[] methods) {
        super(cv);
        this.classUtil = classUtil;
        this.className = className;
        this.methods = new HashSet<String>();
        for (String methodString : methods) {
            Method method = Method.getMethod(methodString);
            this.methods.add(method.getName() + method.getDescriptor());
        }
    }

    private boolean shouldInstrumentMethod(String methodName, String methodDesc) {
        return methods.contains(methodName + methodDesc);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        // The direct superclass must be an android/ class. An app class extending another app
        // subclass of WebViewClient is therefore not selected, even though it is a descendant.
        isTargetClass = !name.startsWith("android/") // it's an app's class.
                && superName.startsWith("android/")  // it's an Android's class.
                && classUtil.getCommonSuperClass(className, name).equals(className); // it's a descendant of className.
        // debug
        if(isTargetClass) {
            logger.debug("Found a descendant of %s class: %s", className, name);
            // This is recorded once per matching class, whether or not its methods contain a call
            // that actually gets injected.
            BCIRunSummary.getDefaultInstance().featureInjected("JS_INJECTION", className);
        }
    }

    @Override
    public MethodVisitor visitMethod(int access, String methodName, String methodDesc, String signature, String[] exceptions) {
        MethodVisitor baseMV = super.visitMethod(access, methodName, methodDesc, signature, exceptions);
        if (!isTargetClass || !shouldInstrumentMethod(methodName, methodDesc)) {
            return baseMV;
        }
        // debug
        logger.debug("Instrumenting method: %s%s", methodName, methodDesc);

        return new BaseClassVisitor.BaseMethodVisitor(baseMV, access, methodName, methodDesc) {
            // The original call runs first and, being void, leaves nothing on the stack, so the
            // agent is injected only after the called onPageFinished completes. One injection is
            // emitted per matching call, so two such calls inject twice.
            @Override
            public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
                // Matching uses name and descriptor only, not owner or opcode, so the usual
                // super.onPageFinished(view, url) call qualifies. An override that never makes
                // such a call gets no injection.
                if (!shouldInstrumentMethod(name, desc)) {
                    super.visitMethodInsn(opcode, owner, name, desc, itf);
                    return;
                }

                // debug
                logger.debug("Instrumenting method: %s%s", this.methodName, this.methodDesc);
                // Call WebViewClient.onPageFinished()
                super.visitMethodInsn(opcode, owner, name, desc, itf);
                // Js injection
                // In onPageFinished, argument 0 is the WebView, matching the callback parameter.
                loadArg(0);
                // Call injectJSAgent()
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                        "com/appdynamics/eumagent/runtime/InstrumentationCallbacks",
                        "injectJSAgent",
                        "(Landroid/webkit/WebView;)V", false);
            }
        };
    }

    public static class Factory implements IAdapterFactory {

        private final ClassUtil classUtil;

        public Factory(ClassUtil classUtil) {
            this.classUtil = classUtil;
        }

        @Override
        public ClassVisitor createAdapter(ClassVisitor delegate) {
            String className = "android/webkit/WebViewClient";
            String[] methods = {
                    "void onPageFinished(android.webkit.WebView, String)",
            };
            return new JSInjectionAdapter(delegate, classUtil, className, methods);
        }
    }
}
