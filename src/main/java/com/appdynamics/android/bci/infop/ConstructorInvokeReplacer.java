/*
 * Rewrites object creations inside instrumented methods so that, at runtime, a generated subclass
 * named after the original class plus _ADEumGenerated can be built instead whenever that class's
 * boolean flag in InfoPointRegister is set. Each method is buffered whole and scanned first by
 * InstanceCreationPeeker. It numbers every NEW in order and marks the creations whose class lies
 * outside the excluded prefixes and passes the final, visibility and static-nesting checks.
 * DynamicSubClassWeaver then replays the method with the same numbering and replaces only the
 * marked creations. Every marked class is also recorded in the shared MasterFlagGenerator, which
 * later writes the register with one flag per class, named by the same toFieldName mapping the
 * woven code reads.
 */
package com.appdynamics.android.bci.infop;

import com.appdynamics.android.bci.BaseClassVisitor;
import com.appdynamics.android.bci.ClassUtil;
import com.appdynamics.android.bci.IAdapterFactory;
import com.appdynamics.android.logging.BCILogger;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.MethodNode;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Rewrites object creations of interceptable classes so that, when the matching flag in the
 * InfoPointRegister is set, a generated subclass is instantiated instead of the original type.
 */
public class ConstructorInvokeReplacer implements IAdapterFactory, Opcodes {

    private static final Type INFOPOINT_REGISTER_TYPE = Type.getObjectType("com/appdynamics/eumagent/runtime/InfoPointRegister");

    private final ClassUtil classUtil;
    /**
     * Shared by every class this factory adapts, so the set of intercepted classes grows over the
     * whole run. It must be complete before generateInfoPointRegister writes the flag fields.
     */
    private final MasterFlagGenerator generator = new MasterFlagGenerator();
    /**
     * Both switches are read while methods are being visited, so they must be set before classes
     * pass through the adapter.
     */
    private boolean enabled = false;
    private boolean debug = false;
    /**
     * Internal, slash-separated name prefixes whose creations are never intercepted. Matching is
     * by plain string prefix, not by whole package segments.
     */
    private static final Set<String> EXCLUDED_PACKAGES = new HashSet<String>(Arrays.asList(
            "android/",
            "java/",
            "javax/",
            "junit/",
            "org/apache",
            "org/json",
            "org/w3c",
            "org/xml",
            "com/appdynamics/android",
            "com/appdynamics/eumagent"
    ));

    public ConstructorInvokeReplacer(ClassUtil classUtil) {
        this.classUtil = classUtil;
    }

    @Override
    public ClassVisitor createAdapter(ClassVisitor delegate) {
        return new Visitor(delegate);
    }

    private boolean isIncluded(String type) {
        for (String excluded : EXCLUDED_PACKAGES) {
            if (type.startsWith(excluded)) {
                return false;
            }
        }
        return true;
    }

    private class Visitor extends BaseClassVisitor {

        public Visitor(ClassVisitor cv) {
            super(cv);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            // The delegate is obtained first so that the method is still emitted unchanged when
            // the feature is off or when nothing in it is marked.
            final MethodVisitor oldVisitor = super.visitMethod(access, name, desc, signature, exceptions);
            // no changes to be done if this INFO POINT transformation is not enabled.
            if (!isEnabled()) {
                return oldVisitor;
            }

            // we build a MethodNode
            return new MethodNode(api, access, name, desc, signature, exceptions) {

                // Runs only after the whole method body has been buffered into this MethodNode, so
                // the first pass can see every constructor call before any instruction reaches the
                // real visitor.
                @Override
                public void visitEnd() {
                    super.visitEnd();
                    InstanceCreationPeeker peeker = new InstanceCreationPeeker();
                    // PASS_1: find the object creations that can be intercepted
                    super.accept(peeker);

                    // No creation was marked, so the buffered method is replayed without changes.
                    if (peeker.interceptCreations.cardinality() == 0) {
                        accept(oldVisitor);
                    } else {
                        logger.info("Inside method: %s.%s, we identified #%d dynamic info points", className, this.name, peeker.interceptCreations.cardinality());
                        // The BitSet from the first pass is indexed by the 1-based ordinal of each
                        // NEW, and the weaver recomputes the same ordinal during replay.
                        DynamicSubClassWeaver realVisitor = new DynamicSubClassWeaver(
                                this.access,
                                this.name,
                                this.desc,
                                oldVisitor, //we pass the oldVisitor
                                peeker.interceptCreations);
                        // PASS_2: we use the real method visitor to weave our dynamic object instantiator
                        accept(realVisitor);
                    }
                }
            };
        }

        private class DynamicSubClassWeaver extends BaseMethodVisitor {
            /**
             * We start with zero.
             */
            private int newCounter = 0;
            /**
             * Specifies which type of NEW counters do we need to intercept.
             */
            private final BitSet interceptCreations;

            protected DynamicSubClassWeaver(int access, String name, String desc, MethodVisitor mVisitor, BitSet interceptCreations) {
                super(mVisitor, access, name, desc);
                this.interceptCreations = interceptCreations;
            }

            /**
             * Internal names of swallowed NEWs whose constructor call has not been reached yet.
             * The innermost creation is on top, so new A(new B()) unwinds B and then A.
             */
            private final Stack<String> stack = new Stack<String>();
            /**
             * Set when a marked NEW is swallowed so that the DUP that normally follows it is
             * dropped too. Kept, that DUP would duplicate an unrelated value on the operand stack.
             */
            private boolean deleteDup = false;

            /**
             * Branch targets for the generated code: the flag-off path, the join point both paths
             * reach, and the fallback taken when reflection returns null.
             */
            final class Labels {
                final Label originalNewIns = new Label();
                final Label afterOriginalNewIns = new Label();
                final Label bailout = new Label();
            }

            @Override
            public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
                // At a marked constructor call the NEW and DUP were never emitted, so the operand
                // stack holds only the constructor arguments.
                if (opcode == INVOKESPECIAL &&
                        "<init>".equals(name)
                        && !stack.isEmpty()
                        && owner.equals(stack.peek())) {
                    /*
                     * The intercepted creation is replaced with:
                     *
                     * if (InfoPointRegister.<flag for class>) {
                     *     Object object = instantiate("SomeClass_ADEumGenerated", argTypes, args);
                     *     if (object != null) -> use (SomeClass) object
                     * }
                     * otherwise -> new SomeClass(args)
                     */
                    Type[] typeArgs = Type.getArgumentTypes(desc);
                    int[] locals = new int[typeArgs.length];
                    // Arguments are saved from last to first because the last one is on top. For
                    // (ILjava/lang/String;)V, the String goes to locals[1] and then the int to
                    // locals[0]. Both creation paths reload them from these locals.
                    for (int loc = typeArgs.length - 1; loc >= 0; loc--) {
                        locals[loc] = newLocal(typeArgs[loc]); // creates a new local variable
                        storeLocal(locals[loc], typeArgs[loc]); // pops the constructor argument into it
                    }

                    String className = Type.getObjectType(owner).getClassName();
                    // For the internal name com/example/Foo, className is com.example.Foo, the
                    // flag is com_example_Foo and the subclass is com.example.Foo_ADEumGenerated.
                    String booleanFlag = generator.toFieldName(className);
                    String generatedSubClazzName = getGeneratedSubclassTypeName(className);

                    final Labels labels = new Labels();

                    Visitor.this.logInjectedWithLineNumber("Injecting dynamic info point here. Replaced with type: %s", generatedSubClazzName);
                    getStatic(INFOPOINT_REGISTER_TYPE, booleanFlag, Type.BOOLEAN_TYPE);
                    // When the class's flag reads false, control jumps straight to the ordinary
                    // construction.
                    ifZCmp(EQ, labels.originalNewIns);
                    // boolean is enabled. which means we try creating the subclass.
                    generateDebugPrintIns("Since boolean flag is enabled, trying to instantiate subclass: " + generatedSubClazzName);
                    generateCreateObjectUsingReflection(generatedSubClazzName, desc, locals, labels, className);
                    goTo(labels.afterOriginalNewIns);
                    // the subclass could not be created: drop the null result and fall back
                    visitLabel(labels.bailout);
                    // Popping the duplicated null leaves the stack as it was before the flag
                    // check, so the ordinary path below starts from the same state.
                    pop();

                    // boolean is not enabled.
                    visitLabel(labels.originalNewIns);
                    // Both paths reach afterOriginalNewIns with exactly one reference of the
                    // original type on the stack, which is what the replaced NEW, DUP and <init>
                    // sequence left.
                    generateCreateObject(owner, desc, locals);
                    generateDebugPrintIns("After running normal create routine.");
                    //method original code
                    visitLabel(labels.afterOriginalNewIns);
                    // Removes the type pushed by visitTypeInsn for this creation.
                    stack.pop();
                } else {
                    super.visitMethodInsn(opcode, owner, name, desc, itf);
                }
            }

            /**
             * Emits System.out.println(content) and flush() only when debug is on. The sequence
             * leaves the stack as it found it, so it can be placed anywhere in the generated code.
             */
            private void generateDebugPrintIns(String content) {
                if (debug) {
                    //set the object first, so that the InvokeVirtual is successful!
                    getStatic(Type.getType(java.lang.System.class), "out",
                            Type.getType(PrintStream.class));
                    //Duplicate it as we need twice here
                    dup();
                    //push the call to print
                    push(content);
                    invokeVirtual(Type.getType(PrintStream.class), Method.getMethod("void println(String)"));
                    invokeVirtual(Type.getType(PrintStream.class), Method.getMethod("void flush()"));
                }
            }

            /**
             * Emits a call to instantiate on the callback class with the subclass name, a Class[]
             * of the constructor's parameter types and an Object[] of the saved arguments, then
             * routes a null result to bailout.
             */
            private void generateCreateObjectUsingReflection(String subtypeClazzName, String desc, int[] args, Labels labels, String className) {
                generateDebugPrintIns("Trying to load the subclass:" + subtypeClazzName + " dynamically instead of the original object.");

                push(subtypeClazzName);
                // We push the length of the Class array
                Type[] constructorArgTypes = Type.getArgumentTypes(desc);

                // The Class[] is sized to the parameter count, and each slot receives the Class
                // constant of one parameter type.
                push(constructorArgTypes.length);
                final Type classType = Type.getObjectType("java/lang/Class");
                newArray(classType);//a new array has been specified, which is a Class[] then
                for (int i = 0; i < constructorArgTypes.length; i++) {
                    // Each array store consumes the array reference, so the reference is
                    // duplicated before every element.
                    dup();//for each loop we start with a fresh DUP of the array
                    push(i);
                    push(constructorArgTypes[i]);
                    arrayStore(classType);
                }

                final Type objectType = Type.getType(Object.class);
                //no need to dup this
                push(args.length);
                /*A newObject Array created with fixed size is created.*/
                super.newArray(objectType);
                // Each saved argument is reloaded and boxed (primitives wrapped, references left
                // as they are) before it is stored as an Object.
                for (int i = 0; i < args.length; i++) {
                    dup();//dup to store into the same array
                    push(i);
                    Type argType = constructorArgTypes[i];
                    // load the saved constructor argument
                    loadLocal(args[i]);
                    //method to boxing
                    box(argType);
                    //Now we have Object array, with value of index i, and we want to store the current top of stack that is object
                    arrayStore(objectType);
                }
                // instantiate returns Object. A dup keeps one copy on the stack while ifNull
                // consumes the other.
                invokeStatic(BaseClassVisitor.CALLBACK_CLASS_TYPE, Method.getMethod("Object instantiate(String, Class[], Object[])"));
                // keep a copy of the result for the null check
                dup();
                ifNull(labels.bailout);
                //Correct path:
                Type normalClass = Type.getObjectType(className.replaceAll("\\.", "/"));
                // The dotted name is turned back into internal form for CHECKCAST, so the result
                // is typed as the original class rather than the subclass.
                visitTypeInsn(CHECKCAST, normalClass.getInternalName());
                generateDebugPrintIns("After using reflection methods....");
                // process next instruction
                goTo(labels.afterOriginalNewIns);

            }

            /**
             * Rebuilds the swallowed creation. NEW and DUP go through super so they bypass this
             * weaver's own interception and do not advance newCounter. The arguments are then
             * reloaded in declaration order for the original constructor.
             */
            private void generateCreateObject(String owner, String desc, int[] locals) {
                generateDebugPrintIns("Calling original constructor here.");
                super.visitTypeInsn(NEW, owner);
                super.visitInsn(DUP);
                for (int local : locals) {
                    loadLocal(local);
                }
                super.visitMethodInsn(INVOKESPECIAL, owner, "<init>", desc, false);
            }

            /**
             * The short-circuit advances the counter only for NEW, as the peeker does. The
             * pre-increment makes the first NEW ordinal 1.
             */
            @Override
            public void visitTypeInsn(int opcode, String type) {
                // we have a NEW type
                if (opcode == NEW && interceptCreations.get(++newCounter)
                        ) {
                    // The marked NEW is not emitted, and its type is held until its constructor
                    // call arrives.
                    deleteDup = true;
                    stack.push(type);
                } else {
                    super.visitTypeInsn(opcode, type);
                }
            }

            @Override
            public void visitInsn(int opcode) {
                // Drops only the first DUP after a swallowed NEW and then clears the flag.
                if (opcode == DUP && deleteDup) {
                    deleteDup = false;
                } else {
                    super.visitInsn(opcode);
                }
            }
        }
    }

    /**
     * First pass over a buffered method. With a null delegate it emits nothing and only fills
     * interceptCreations and the generator's class list.
     */
    private class InstanceCreationPeeker extends MethodVisitor {
        final BCILogger logger = BCILogger.getLoggerFor(this.getClass());
        final BitSet interceptCreations = new BitSet();

        /**
         * Private class which holds the info type.
         */
        class InstanceTracker {
            final String type;
            /**
             * Ordinal of the NEW among all NEWs in the method, used as the bit index.
             */
            final int count;

            InstanceTracker(String type, int count) {
                this.type = type;
                this.count = count;
            }
        }

        /*counts the NEW instructions seen so far*/
        private int newCount = 0;
        /**
         * Only NEWs of included types are pushed, so constructor calls of excluded types never
         * match the top.
         */
        private final Stack<InstanceTracker> newObjects = new Stack<InstanceTracker>();

        public InstanceCreationPeeker() {
            // it can be null because we just want to figure out what do we need to intercept
            super(Opcodes.ASM5, null);
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
            // if the top is equal to the owner, this is the constructor call of the tracked creation
            if (opcode == INVOKESPECIAL &&
                    "<init>".equals(name)
                    && !newObjects.isEmpty()
                    && owner.equals(newObjects.peek().type)) {

                // we pop from the tracker
                InstanceTracker tracker = newObjects.pop();

                if (isInterceptable(tracker.type, desc)) {
                    // Example: in new A(new B()) with both classes eligible, A is ordinal 1 and B
                    // is 2, and B's constructor is matched first.
                    interceptCreations.set(tracker.count);
                    // Records the internal name, such as com/example/Foo. toFieldName maps it to
                    // the same com_example_Foo that the weaver derives from the dotted name.
                    generator.addToInterceptedList(tracker.type);
                }

            }
            super.visitMethodInsn(opcode, owner, name, desc, itf);
        }

        @Override
        public void visitTypeInsn(int opcode, String type) {
            if (opcode == NEW) {
                // Counted for every NEW, including excluded ones, so ordinals stay aligned with
                // the weaver's counter.
                newCount++;
                if (isIncluded(type)) {
                    newObjects.push(new InstanceTracker(type, newCount));
                }
            }
            super.visitTypeInsn(opcode, type);
        }

        /**
         * A creation qualifies only if the class is neither final nor anonymous, both class and
         * constructor are public, and a nested class is static.
         */
        private boolean isInterceptable(String type, String constructorArgs) {
            // we get constructor type desc and return its type based on class checking
            List<Type> args = new ArrayList<Type>();
            for (Type arg : Type.getArgumentTypes(constructorArgs)) {
                args.add(arg);
            }

            String className = Type.getObjectType(type).getClassName();
            try {
                ClassUtil.ConstructorInfo info = classUtil.getInformationAboutClass(className, args);
                return !info.finalOrAnonymous()
                        && info.isClassAndConstructorPublic()
                        && info.ifNestedIsClassStatic();
            } catch (Exception e) {
                // Any failure to look up the class or constructor is logged, and the creation is
                // left untouched instead of aborting the method.
                logger.error(e, "Error while processing class: %s, constructor = %s", className, constructorArgs);
                // we return no processing
                return false;
            }
        }

    }

    /**
     * Appends the suffix to whatever form of the name it is given. The weaver passes the dotted
     * name.
     */
    public static String getGeneratedSubclassTypeName(String originalType) {
        return originalType + "_ADEumGenerated";
    }

    MasterFlagGenerator getGenerator() {
        return generator;
    }

    /**
     * Merges the given names into the intercepted set, where duplicates collapse, so each of them
     * also gets a flag field. It then writes the register under outputFile and returns its bytes.
     */
    public byte[] generateInfoPointRegister(File outputFile, Collection<String> pastInfoPoints) throws IOException {
        for (String pastInfoPoint : pastInfoPoints) {
            generator.addToInterceptedList(pastInfoPoint);
        }
        return generator.writeMasterFlagsClassInto(outputFile);
    }

    /**
     * @return Classes whose creations have been intercepted
     */
    public Set<String> getAllInfoPoints() {
        // Returns the generator's live set, which holds internal names recorded by the first pass
        // plus any merged names.
        return generator.getAllInfoPointClasses();
    }

    /**
     * Return the InfoPoint Register Class Name which is used for dynamic object instantiation
     */
    public String getInfoPointRegisterClassName() {
        // Dotted form: com.appdynamics.eumagent.runtime.InfoPointRegister.
        return MasterFlagGenerator.CLAZZ_NAME.replaceAll("/", ".");
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
