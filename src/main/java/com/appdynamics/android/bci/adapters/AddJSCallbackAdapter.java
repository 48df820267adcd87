/*
 * Inserts a static setupJSCallback call in front of each virtual call to WebView.loadUrl (both
 * overloads) or loadDataWithBaseURL, in any method of any visited class. The factory fixes the
 * target type and the readable signatures. The constructor turns those signatures into
 * name-plus-descriptor keys, and shouldInstrumentMethod checks each call instruction against the
 * keys and against the owner's type hierarchy. A matching call becomes a copy of the receiver
 * passed to the callback, followed by the original call unchanged.
 */
package com.appdynamics.android.bci.adapters;

import com.appdynamics.android.bci.BaseClassVisitor;
import com.appdynamics.android.bci.ClassUtil;
import com.appdynamics.android.bci.IAdapterFactory;
import com.appdynamics.android.logging.BCILogger;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

import java.util.HashSet;

public class AddJSCallbackAdapter extends BaseClassVisitor {
    private final ClassUtil classUtil;
    private final String className;
    /**
     * Each key is the name followed directly by the JVM descriptor, and duplicates collapse in the
     * set. For example, "void loadUrl(String, java.util.Map)" becomes
     * loadUrl(Ljava/lang/String;Ljava/util/Map;)V, because Method.getMethod resolves undotted type
     * names like String into java.lang.
     */
    private final HashSet<String> methods;

    public AddJSCallbackAdapter(ClassVisitor cv, ClassUtil classUtil, String className, String[] methods) {
        super(cv);
        this.classUtil = classUtil;
        this.className = className;
        this.methods = new HashSet<String>();
        for (String methodString : methods) {
            Method method = Method.getMethod(methodString);
            this.methods.add(method.getName() + method.getDescriptor());
        }
    }

    /**
     * Only INVOKEVIRTUAL calls qualify, so static, special and interface calls with a listed name
     * are left alone. The owner must resolve to className as the common super class, meaning it is
     * the target type or a subclass of it. If the hierarchy lookup throws a RuntimeException, the
     * call site is logged and left uninstrumented rather than failing the whole class.
     */
    private boolean shouldInstrumentMethod(int opcode, String owner, String methodName, String methodDesc) {
        if (opcode == Opcodes.INVOKEVIRTUAL && methods.contains(methodName + methodDesc)) {
            boolean hasCommonSuperClass;
            try {
                hasCommonSuperClass = className.equals(classUtil.getCommonSuperClass(className, owner));
            } catch (RuntimeException e) {
                BCILogger.getBciLogger().warn("Unable to find common super class. owner: %s, matcher: %s. Exception: ", owner, className, e);
                hasCommonSuperClass = false;
            }
            return hasCommonSuperClass;

        }
        return false;
    }

    @Override
    public MethodVisitor visitMethod(int access, String methodName, String methodDesc, String signature, String[] exceptions) {
        MethodVisitor baseMV = super.visitMethod(access, methodName, methodDesc, signature, exceptions);
        return new BaseClassVisitor.BaseMethodVisitor(baseMV, access, methodName, methodDesc) {
            @Override
            public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
                if (!shouldInstrumentMethod(opcode , owner, name, desc)) {
                    super.visitMethodInsn(opcode, owner, name, desc, itf);
                    return;
                }
                Method method = new Method(name, desc);
                Type ownerType = Type.getObjectType(owner);
                // debug
                logger.debug("Instrumenting method: %s%s", this.methodName, this.methodDesc);
                // duplicate the owner
                dupOwnerOnly(ownerType, method);
                // set up the JS callback on the WebView
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                        "com/appdynamics/eumagent/runtime/InstrumentationCallbacks",
                        "setupJSCallback",
                        "(Landroid/webkit/WebView;)V", false);
                // setupJSCallback pops one WebView and returns void. The stack is therefore back
                // to receiver plus arguments when the original call is emitted unchanged.
                super.visitMethodInsn(opcode, owner, name, desc, itf);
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
            String className = "android/webkit/WebView";
            String[] methods = {
                    "void loadUrl(String)",
                    "void loadUrl(String, java.util.Map)",
                    "void loadDataWithBaseURL(String, String, String, String, String)",
            };
            return new AddJSCallbackAdapter(delegate, classUtil, className, methods);
        }
    }
}
