/*
 * Rewrites bytecode so that each call matching a configured owner, name and descriptor is routed
 * through static hooks on an interceptor class named from ClassInfo. visitMethod wraps each method
 * writer in an OpaqueMethodVisitor, and its visitMethodInsn checks every call. For a match it
 * moves the receiver and arguments into fresh locals and emits an optional Enter call. It then
 * opens a try range holding WrapLastArg, the original or Replace call and Exit, followed by an
 * optional handler that calls ThrowMe and rethrows. Hook descriptors come from the target
 * descriptor with object types widened to Object.
 */
package com.appdynamics.android.bci;

import com.appdynamics.android.bci.classinjectors.RuntimeCallbackInjector;
import com.appdynamics.android.logging.BCILogger;
import com.appdynamics.android.logging.BCIRunSummary;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.ListIterator;

/**
 * A ClassVisitor that makes a call to an "interceptor" class, similar to the ReplaceMethodCallAdapter.
 *
 * Rather than replacing the call, however, the OpaqueClassVisitor can choose to include any or all of the original
 * arguments in the new call, and also gives the interceptor a view into the call once it returns.
 *
 * 1. An "entry" call can be made BEFORE the original call is made. This interceptor function then has the opportunity
 * to record whatever state it might need to see the outcome of the method call once it returns.
 *
 * 2. The methodInterceptor can be configured to completely replace the original method with an entirely new call.
 *
 * 3. An "exit" call AFTER the original call is made. The interceptor can preserve some state from the entry call
 * (e.g. time of the call) and can also inspect the return value (e.g. HTTP status code).
 *
 * 4. If an exception to catch is configured, a "ThrowMe" call is made when that exception is raised.
 * Afterwards the same exception is rethrown so that the original behavior is preserved.
 *
 */
public class OpaqueClassVisitor extends ClassVisitor implements Opcodes {

  protected final BCILogger logger = BCILogger.getLoggerFor(getClass());

  /**
   * Kept alongside the delegate held by the superclass; visitMethod asks it directly for the
   * underlying method writer.
   */
  private final ClassVisitor cv;

  /**
   * Private copy of the configuration made in the constructor; every OpaqueMethodVisitor this
   * visitor creates reads its fields.
   */
  private final ClassInfo ci;

  /**
   * Receives the names in ClassInfo.classesToInject each time a matching call is rewritten.
   */
  private final RuntimeCallbackInjector callbackInjector;

  /**
   * Enum to signify which parts of the call should be instrumented.
   */
  public enum InstrumentationTypes {
    /** Call "Enter" before the original call */
    Entry,

    /** Call "Exit" after the original call */
    Exit,

    /** Replace the original call with a call to the "Replace" function */
    Replace,

    /** Wrap the last argument in the original call */
    WrapLastArg
  }

  /**
   * Class that holds all of the information that is needed to intercept a method call within a class.
   *
   * Objects of this class are used to pass information into the OpaqueClassVisitor.
   */
  public static class ClassInfo {

    // Path to where the interceptor client classes can be found
    private final String path;

    // Which interceptor implements this method
    private final String instrumentedBy;

    // Owner class of the intercepted method
    private final String clazz;

    // BCI method name
    private final String method;

    // BCI method signature
    private final String signature;

    // Represents an exception to catch
    private final String exceptionToCatch;

    // Enum list to control which parts of the call should be instrumented
    private final EnumSet<InstrumentationTypes> instrumentation;

    // Feature name reported to the run summary
    private final String feature;

    /**
     * Class names handed to the callback injector whenever a matching call is rewritten; when
     * null, nothing is handed over.
     */
    private final List<String> classesToInject;

    /** Builder */
    public static class Builder {
      private String path;
      private String instrumentedBy;
      private String owner;
      private String method;
      private String signature;
      private String exceptionToCatch;
      private EnumSet<InstrumentationTypes> instrumentation;
      private String feature;
      private List<String> classesToInject;

      /**
       * With an empty set, a matching call is emitted unchanged, although it is still recorded in
       * the run summary and its classes are still handed to the injector.
       */
      public Builder() {
        // Initialize defaults
        exceptionToCatch(null); // Don't catch an exception by default
        instrumentation = EnumSet.noneOf(InstrumentationTypes.class);
      }

      public Builder path(String path) {
        this.path = path;
        return this;
      }

      /**
       * The value becomes the suffix of the interceptor class name (see instrumentingClass), so a
       * constructor target yields path$INIT rather than a class name containing angle brackets.
       */
      public Builder instrumentedBy(String instrumentedBy) {
        if ("<init>".equals(instrumentedBy)) {
          // Convert "<init>" to use "INIT"
          instrumentedBy = "INIT";
        }

        this.instrumentedBy = instrumentedBy;
        return this;
      }

      public Builder owner(String owner) {
        this.owner = owner;
        return this;
      }

      public Builder method(String method) {
        this.method = method;
        return this;
      }

      public Builder signature(String signature) {
        this.signature = signature;
        return this;
      }

      public Builder exceptionToCatch(String exceptionToCatch) {
        this.exceptionToCatch = exceptionToCatch;
        return this;
      }

      /**
       * Replaces the default empty set; the set is stored as given, not copied.
       */
      public Builder instrumentation(EnumSet<InstrumentationTypes> instrumentation) {
        this.instrumentation = instrumentation;
        return this;
      }

      public Builder feature(String feature) {
        this.feature = feature;
        return this;
      }

      public Builder classesToInject(List<String> classesToInject) {
        this.classesToInject = classesToInject;
        return this;
      }

      public ClassInfo build() {
        return new ClassInfo(this);
      }

    }

    /**
     * Returns s unchanged so it can be used inline in assignments; parm only labels the
     * NullPointerException message.
     */
    static String checkForNull(String parm, String s) {
      if (s == null) {
        throw new NullPointerException(parm + " cannot be null");
      }

      return s;
    }

    /**
     * Path, instrumentedBy, owner, method and signature are required and fail fast with
     * NullPointerException; the exception name, instrumentation set, feature and class list are
     * stored as given and may be null.
     */
    private ClassInfo(Builder builder) {
      this.path = checkForNull("path", builder.path);
      this.instrumentedBy = checkForNull("instrumentedBy", builder.instrumentedBy);
      this.clazz = checkForNull("owner", builder.owner);
      this.method = checkForNull("builder", builder.method);
      this.signature = checkForNull("signature", builder.signature);
      this.exceptionToCatch = builder.exceptionToCatch;
      this.instrumentation = builder.instrumentation;
      this.feature = builder.feature;
      this.classesToInject = builder.classesToInject;
    }

    /**
     * Copy constructor. Copies values from the provided instance into this new instance.
     * @param ci ClassInfo instance to copy into this instance
     */
    public ClassInfo(ClassInfo ci) {
      // Field-by-field copy: the instrumentation set and the classesToInject list are shared with
      // the source, not duplicated.
      this.path = ci.path;
      this.instrumentedBy = ci.instrumentedBy;
      this.clazz = ci.clazz;
      this.method = ci.method;
      this.signature = ci.signature;
      this.exceptionToCatch = ci.exceptionToCatch;
      this.instrumentation = ci.instrumentation;
      this.feature = ci.feature;
      this.classesToInject = ci.classesToInject;
    }

  }

  public OpaqueClassVisitor(ClassInfo classInfo, ClassVisitor cv, RuntimeCallbackInjector callbackInjector) {
    // Uses the ASM5 API level, the same level OpaqueMethodVisitor passes to AdviceAdapter.
    super(Opcodes.ASM5, cv);

    this.cv = cv;
    // The visitor holds its own ClassInfo object, though it still shares the set and list with the
    // caller's instance.
    this.ci = new ClassInfo(classInfo);
    this.callbackInjector = callbackInjector;
  }

  /**
   * Builds the internal name of the class that receives the hook calls. For example, path
   * "a/b/Hooks" with instrumentedBy "execute" gives "a/b/Hooks$execute", the binary-name form of a
   * nested class.
   */
  private String instrumentingClass() {
    return ci.path + '$' + ci.instrumentedBy;
  }

  /**
   * Returns a copy of the method descriptor where classes are made opaque, except for the primitive types (int, byte, etc)
   */
  private static String opaquify(Type[] types) {
    StringBuilder sb = new StringBuilder();

    // Only Type.OBJECT sorts are widened. Arrays keep their own descriptor and primitives keep
    // their letter, so (int, String, byte[]) becomes "ILjava/lang/Object;[B".
    for (Type t : types) {
      if (t.getSort() == Type.OBJECT) {
        sb.append("Ljava/lang/Object;");
      }
      else {
        sb.append(t.getDescriptor());
      }
    }

    return sb.toString();
  }

  /**
   * Returns an opaquified copy of the method's signature and inserts an additional "Object" arg slot
   * at the beginning of the descriptor. This is used for constructing the "Enter" method called before an API call.
   */
  private static String enterSignature(String sig) {
    // For "(ILjava/lang/String;)Z" this yields
    // "(Ljava/lang/Object;ILjava/lang/Object;)Ljava/lang/Object;". The leading Object is the
    // receiver (null for static targets), and the returned Object is kept as the scratch value
    // passed on to Exit and ThrowMe.
    Type[] args = Type.getArgumentTypes(sig);

    return "(Ljava/lang/Object;" + opaquify(args) + ")Ljava/lang/Object;";
  }

  /**
   * Returns an opaquified copy of the method's signature and inserts an additional "Object" arg slot
   * at the beginning of the descriptor. This is used for constructing the "Replace" method which replaces the original API call.
   */
  private static String replaceSignature(String sig) {
    // The return type is widened like the arguments: "(ILjava/lang/String;)Z" becomes
    // "(Ljava/lang/Object;ILjava/lang/Object;)Z", a String return becomes Object, and a void
    // target keeps "V".
    Type[] argumentTypes = Type.getArgumentTypes(sig);

    return "("
      + "Ljava/lang/Object;"
      + opaquify(argumentTypes)
      + ")"
      + opaquify(new Type[]{Type.getReturnType(sig)});
  }

  /**
   * Returns an opaquified signature tailored to building a call to the "Exit" method (calls after the API is invoked)
   *
   * @param sig Descriptor of the intercepted method
   * @return Opaquified signature
   */
  private static String exitSignature(String sig) {
    // For "(ILjava/lang/String;)Z" this gives
    // "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;ILjava/lang/Object;)V". The result
    // slot is always an Object because instrumentExit boxes primitive results and passes null for
    // void.
    return "("
      + "Ljava/lang/Object;" + // Object reference
      "Ljava/lang/Object;" + // Return value
      "Ljava/lang/Object;" + // Scratch Object
      opaquify(Type.getArgumentTypes(sig)) +
      ")V";
  }

  /**
   * The hook takes and returns the last argument's exact type, so it can substitute a value of the
   * same type in place: "(ILjava/lang/String;)V" gives "(Ljava/lang/String;)Ljava/lang/String;". A
   * target with no arguments throws while the class is being rewritten.
   */
  private static String wrapLastArgSignature(String sig) {
    Type[] argumentTypes = Type.getArgumentTypes(sig);
    if (argumentTypes.length==0){
      throw new RuntimeException("Cannot wrap last arg when there are no args");
    }
    else {
      Type lastArg = argumentTypes[argumentTypes.length-1];
      String lastArgDescriptor = lastArg.getDescriptor();
      return "(" +
        lastArgDescriptor +
        ")" +
        lastArgDescriptor;
    }
  }

  /**
   * Pairs an argument's type with the local slot it was saved in, so storeLocal and loadLocal pick
   * the matching opcode for that type.
   */
  private static class SavedArgument {
    final Type type;
    final int local;

    SavedArgument(Type type, int local) {
      this.type = type;
      this.local = local;
    }
  }

  /**
   * Holds one try/catch entry of the visited method until visitMaxs writes it.
   */
  private static class ExceptionHandler {
    private final Label start;
    private final Label end;
    private final Label handler;
    private final String type;

    private ExceptionHandler(Label start, Label end, Label handler, String type) {
      this.start = start;
      this.end = end;
      this.handler = handler;
      this.type = type;
    }
  }

    /**
     * Rewrites one method body. AdviceAdapter supplies newLocal, loadLocal and storeLocal, which
     * allocate fresh locals without disturbing the method's own slots.
     */
    protected class OpaqueMethodVisitor extends AdviceAdapter {
      // Try/catch blocks of the original method are collected and emitted at visitMaxs

      protected String methodName;

      /**
       * Filled by visitTryCatchBlock and drained in visitMaxs. Handlers added in visitMethodInsn go
       * straight to super, so they come before these in the exception table. Since the JVM uses
       * the first matching entry, the injected catch takes precedence over an enclosing handler in
       * the original code.
       */
      private List<ExceptionHandler> exceptionHandlers =
        new ArrayList<>();
      /**
       * Marks that Enter was not emitted and no scratch local exists; Exit and ThrowMe then
       * receive null instead.
       */
      static final int NO_SCRATCH_OBJECT = -1;

      protected OpaqueMethodVisitor(MethodVisitor mv, int access, String name, String desc) {
        super(Opcodes.ASM5, mv, access, name, desc);
        this.methodName = name;
      }

      private void pushNULL() {
        // Simple instruction to place a null value onto the stack
        super.visitInsn(Opcodes.ACONST_NULL);
      }

      /**
       * Moves the call's arguments off the operand stack into locals and back again, so they can
       * be pushed once each for Enter, the call and Exit.
       */
      private class ArgStore {
        final ArrayList<SavedArgument> args = new ArrayList<SavedArgument>();

        protected ArgStore(String desc) {
          Type[] types = Type.getArgumentTypes(desc);

          // Allocate a new local slot for each argument.
          // We want to work in reverse order since the stack is popped top-first
          for (int i = types.length - 1; i >= 0; --i) {
            // Slots are allocated last argument first: for "(ILjava/lang/String;)V" the list holds
            // [String, int], which is the order popArgs meets them on the stack.
            args.add(new SavedArgument(types[i], newLocal(types[i])));
          }
        }

        /**
         * Pops top of stack first into each slot. It must run while the arguments are on top of
         * the stack, before the receiver is stored.
         */
        protected void popArgs() {
          for (SavedArgument arg : args) {
            storeLocal(arg.local, arg.type);
          }
        }

        protected void pushArgs() {
          // Walks the list backwards so the first argument is pushed first, restoring the original
          // stack order on every call.
          for (final ListIterator<SavedArgument> li = args.listIterator(args.size()); li.hasPrevious(); ) {
            final SavedArgument arg = li.previous();
            loadLocal(arg.local);
          }
        }
      }

      @Override
      public void visitCode() {
        // Starts the collection empty for this method body.
        exceptionHandlers.clear();
        super.visitCode();
      }


      @Override
      public void visitMaxs(int maxStack, int maxLocals) {

        // Writes the original method's try/catch entries last, after any entries added while
        // rewriting calls, and before the frames are computed.
        for (ExceptionHandler h : exceptionHandlers){
          super.visitTryCatchBlock(h.start,h.end,h.handler,h.type);
        }

        super.visitMaxs(maxStack, maxLocals);
      }

      @Override
      public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
        // Deferred rather than passed on; see exceptionHandlers for why the order matters.
        exceptionHandlers.add(new ExceptionHandler(start,end,handler,type));
      }

      /**
       * Leaves the raw value beneath a new boxed copy. The caller passes the copy to Exit, and the
       * raw value stays behind as the call's result.
       */
      private void wrapPrimitive(String type, String sig) {
        // Construct the class path for the primitive wrapper type. E.g. "java/lang/Integer"
        String obj = "java/lang/" + type;

        // int i = 10;
        //
        // ENTER: ..., 10
        // NEW: ..., 10, obj_ref
        // DUP2: ..., 10, obj_ref, 10, obj_ref
        // SWAP: ..., 10, obj_ref, obj_ref, 10
        // INVOKESPECIAL <init> (I)V: ..., 10, obj_ref
        //
        super.visitTypeInsn(Opcodes.NEW, obj);
        super.visitInsn(Opcodes.DUP2);
        super.visitInsn(Opcodes.SWAP);
        super.visitMethodInsn(Opcodes.INVOKESPECIAL, obj, "<init>", sig, false);
      }

      /**
       * A long or double fills two stack slots, which SWAP cannot move. DUP2 copies the value, and
       * DUP2_X2 followed by POP2 places the new object beneath the copy.
       */
      private void wrapTwoSlotPrimitive(String type, String sig) {
        // Construct the class path for the primitive wrapper type. E.g. "java/lang/Double"
        String obj = "java/lang/" + type;

        // long l = 42L;
        //
        // ENTER: ..., 42L
        // DUP2: ..., 42L, 42L
        // NEW: ..., 42L, 42L, obj_ref
        // DUP: ..., 42L, 42L, obj_ref, obj_ref
        // DUP2_X2: ..., 42L, obj_ref, obj_ref, 42L, obj_ref, obj_ref
        // POP2: ..., 42L, obj_ref, obj_ref, 42L
        // INVOKESPECIAL <init> (J)V: ..., 42L, obj_ref
        //
        super.visitInsn(Opcodes.DUP2);
        super.visitTypeInsn(Opcodes.NEW, obj);
        super.visitInsn(Opcodes.DUP);
        super.visitInsn(Opcodes.DUP2_X2);
        super.visitInsn(Opcodes.POP2);
        super.visitMethodInsn(Opcodes.INVOKESPECIAL, obj, "<init>", sig, false);
      }

      /**
       * Leaves the result followed by an Object form of it: boxed for primitives, null for void,
       * and a DUP of the reference otherwise, arrays included.
       */
      private void wrapStackItemByType(Type type) {
        // For all primitive types, we need to wrap them with their corresponding CLASS representation
        // so they can be passed as an Object to the "Exit" method.
        switch (type.getSort()) {
          case Type.VOID: pushNULL(); break; // No value returned in the void case
          case Type.BOOLEAN: wrapPrimitive("Boolean", "(Z)V"); break;
          case Type.SHORT: wrapPrimitive("Short", "(S)V"); break;
          case Type.INT: wrapPrimitive("Integer", "(I)V"); break;
          case Type.LONG: wrapTwoSlotPrimitive("Long", "(J)V"); break;
          case Type.BYTE: wrapPrimitive("Byte", "(B)V"); break;
          case Type.CHAR: wrapPrimitive("Character", "(C)V"); break;
          case Type.FLOAT: wrapPrimitive("Float", "(F)V"); break;
          case Type.DOUBLE: wrapTwoSlotPrimitive("Double", "(D)V"); break;
          default:
            // Duplicate the result (assuming it was an Object)
            super.visitInsn(Opcodes.DUP);
        }
      }

      /**
       * Emits Enter(receiver, args...) with both taken from locals, so the operand stack is
       * unchanged. Returns the local holding Enter's result, or NO_SCRATCH_OBJECT when Entry is
       * not configured.
       */
      private int instrumentEntry(int objectRefLocal, ArgStore args,
                                  String desc, String cls) {
        if (!ci.instrumentation.contains(InstrumentationTypes.Entry)) {
          return NO_SCRATCH_OBJECT;
        }

        // Push the reference onto the stack
        loadLocal(objectRefLocal);

        // Load the arguments sitting in locals onto the stack
        args.pushArgs();

        // Invoke Enter with arguments: ..., instance, arg1, ..., argN
        String sig = enterSignature(desc);

        super.visitMethodInsn(INVOKESTATIC, cls, "Enter", sig, false);
        logger.debug("  Enter: " + sig);


        // Store the return value from Enter into a new scratch slot
        final int scratchRefLocal = newLocal(Type.getReturnType(sig));
        storeLocal(scratchRefLocal);

        return scratchRefLocal;
      }

      /**
       * Expects the last argument on top of the stack: in the branch without Entry, Exit or
       * Replace the arguments are still there, otherwise it is loaded from its local first.
       * WrapLastArg consumes it and leaves its replacement in the same position.
       */
      private void instrumentWrapLastArg(String desc, String cls) {
        if (!ci.instrumentation.contains(InstrumentationTypes.WrapLastArg)) {
          return;
        }


        // Invoke WrapLastArg with the last argument on top of the stack
        String sig = wrapLastArgSignature(desc);
        logger.debug("  WrapLastArg: %s", sig);

        super.visitMethodInsn(INVOKESTATIC, cls, "WrapLastArg", sig, false);

      }

      /**
       * Emits the call itself: Replace(receiver, args...) with the receiver local always pushed
       * (null for static targets), or the original instruction with the receiver reloaded only for
       * non-static calls. Either way the result, if any, is left on the stack for instrumentExit.
       */
      private void instrumentReplace(
        int objectRefLocal, ArgStore args,
        String cls, int opcode,
        String owner, String name, String desc, boolean itf) {

        if (ci.instrumentation.contains(InstrumentationTypes.Replace)) {
          loadLocal(objectRefLocal);
          // Load the arguments sitting in locals onto the stack
          args.pushArgs();

          // Invoke Replace
          String sig = replaceSignature(desc);
          logger.debug("  Replace: " + sig);
          super.visitMethodInsn(INVOKESTATIC, cls, "Replace", sig, false);
          // Replace returns an object result as Object; the caller expects the original type.
          Type returnType = Type.getReturnType(desc);
          if (returnType.getSort() == Type.OBJECT) {
            super.visitTypeInsn(CHECKCAST, returnType.getInternalName());
          }
        }
        else {
          if (opcode != INVOKESTATIC) {
            loadLocal(objectRefLocal);
          }

          // Load the arguments sitting in locals onto the stack
          args.pushArgs();

          super.visitMethodInsn(opcode, owner, name, desc, itf);
        }
      }

      /**
       * Expects the call's result on top of the stack and leaves it there. For an int result 5:
       * ..., 5 becomes ..., 5, Integer(5), then after the receiver load and SWAP ..., 5, obj,
       * Integer(5). Scratch and arguments are added, and Exit consumes all but the 5.
       */
      private void instrumentExit(int objectRefLocal,
                                  int scratchRefLocal, ArgStore args, String cls, String desc) {
        if (!ci.instrumentation.contains(InstrumentationTypes.Exit)) {
          return;
        }

        wrapStackItemByType(Type.getReturnType(desc));

        // Push the reference onto the stack
        loadLocal(objectRefLocal);

        super.visitInsn(SWAP);

        // Push the scratch
        if (scratchRefLocal != NO_SCRATCH_OBJECT) {
          loadLocal(scratchRefLocal);
        }
        else {
          pushNULL();
        }

        // Load the arguments sitting in locals onto the stack
        args.pushArgs();

        // Invoke Exit with arguments ..., obj, result, scratch, arg1, ..., argN
        String sig = exitSignature(desc);
        super.visitMethodInsn(INVOKESTATIC, cls, "Exit", sig, false);
        logger.debug("  Exit: " + sig);
      }

      /**
       * Emits the catch handler for the try range opened in visitMethodInsn. Normal flow jumps
       * over it; the handler passes receiver, scratch and the caught exception to ThrowMe, then
       * rethrows the copy kept beneath by DUP.
       */
      private void instrumentThrowMe(
        int objectRefLocal, int scratchRefLocal,
        String cls, Label startCatchLabel) {

        if (ci.exceptionToCatch == null) {
          return;
        }

        Label endCatchLabel = new Label();

        /*
          GOTO endCatch

          startCatch: ..., throwable
          DUP: ..., throwable, throwable
          ALOAD obj, SWAP: ..., throwable, obj, throwable
          ALOAD scratch, SWAP: ..., throwable, obj, scratch, throwable
          INVOKESTATIC ThrowMe: ..., throwable
          ATHROW

          endCatch:
        */

        super.visitJumpInsn(GOTO, endCatchLabel);
        super.visitLabel(startCatchLabel);

        super.visitInsn(DUP);

        loadLocal(objectRefLocal);
        super.visitInsn(SWAP);

        if (scratchRefLocal != NO_SCRATCH_OBJECT) {
          loadLocal(scratchRefLocal);
        }
        else {
          pushNULL();
        }

        super.visitInsn(SWAP);

        // exceptionToCatch is an internal name, so "java/io/IOException" gives
        // "(Ljava/lang/Object;Ljava/lang/Object;Ljava/io/IOException;)V".
        String sig = "(Ljava/lang/Object;Ljava/lang/Object;L" + ci.exceptionToCatch + ";)V";
        super.visitMethodInsn(INVOKESTATIC, cls, "ThrowMe", sig, false);

        super.visitInsn(ATHROW);
        super.visitLabel(endCatchLabel);

        logger.debug("  ThrowMe: " + sig);
      }

      @Override
      public void visitMethodInsn(
          int opcode, String owner,
          String name, String desc, boolean itf) {

        // Only calls whose owner, name and descriptor equal the configured strings exactly are
        // rewritten; a call made through another owner name does not match.
        if (opcode < INVOKEVIRTUAL ||
            opcode > INVOKEDYNAMIC ||
            !ci.clazz.equals(owner) ||
            !ci.method.equals(name) ||
            !ci.signature.equals(desc) ) {

          // Skip any type of instruction *except* method calls, and also ignore any method calls
          // which don't match our class, method, and signature
          super.visitMethodInsn(opcode, owner, name, desc, itf);
          return;
        }

        // Runs on every matching call, so the same names can be handed to the injector many times.
        if (ci.classesToInject != null) {
          for (String classToInject : ci.classesToInject) {
            callbackInjector.addClassToInject(classToInject);
          }
        }

        // Records the hit under ClassInfo.feature together with the called method's name.
        BCIRunSummary.getDefaultInstance().featureInjected(ci.feature, name);

        String cls = instrumentingClass();

        logger.debug(cls + " {");

        // Without Entry, Exit or Replace the arguments never leave the stack, so no ArgStore or
        // receiver local is needed.
        if ( !ci.instrumentation.contains(InstrumentationTypes.Entry) &&
             !ci.instrumentation.contains(InstrumentationTypes.Exit) &&
             !ci.instrumentation.contains(InstrumentationTypes.Replace)) {

          // No Entry, Exit or Replace: optionally wrap the last argument, then make the original call
          instrumentWrapLastArg(desc, cls);
          super.visitMethodInsn(opcode, owner, name, desc, itf);
        }
        else {
          // Generate a new local to store an instance to the object we're calling the API on (unless it's
          // a static method, in which case we will just push a NULL value)
          int objectRefLocal;
          // The constructor only reserves slots. popArgs then clears the arguments off the stack
          // so that the receiver is on top for the store below.
          ArgStore args = new ArgStore(desc);

          args.popArgs();

          // A receiver local is allocated for static calls too and filled with null, so every hook
          // can load it; its type comes from the owner's internal name.
          objectRefLocal = newLocal(Type.getObjectType(owner));
          if (opcode != INVOKESTATIC) {
            storeLocal(objectRefLocal);
          }
          else {
            pushNULL();
            storeLocal(objectRefLocal);
          }

          // Allow the interceptor to see the "entry" of the API call
          int scratchRefLocal = instrumentEntry(objectRefLocal, args, desc, cls);

          // The same label ends the try range and starts the handler, so the range covers
          // WrapLastArg, the call and Exit, while Enter, emitted earlier, lies outside it.
          Label startCatchLabel = new Label();

          // Call visitTryCatchBlock before visiting the label as
          // stated in Javadoc
          if (ci.exceptionToCatch != null) {
            Label startTryLabel = new Label();
            super.visitTryCatchBlock(
              startTryLabel,
              startCatchLabel,
              startCatchLabel,
              ci.exceptionToCatch);
            super.visitLabel(startTryLabel);
          }

          // The arguments sit in locals here, so the last one is loaded, wrapped and stored back
          // for the call, Replace and Exit.
          if (ci.instrumentation.contains(InstrumentationTypes.WrapLastArg)) {
            SavedArgument lastArg = args.args.get(0);
            loadLocal(lastArg.local);
            instrumentWrapLastArg(desc, cls);
            storeLocal(lastArg.local, lastArg.type);
          }
          // Order matters: the call must leave its result on the stack before Exit copies it, and
          // the handler must come last so its GOTO jumps from the end of the try range.
          instrumentReplace(objectRefLocal, args, cls, opcode, owner, name, desc, itf);
          instrumentExit(objectRefLocal, scratchRefLocal, args, cls, desc);
          instrumentThrowMe(objectRefLocal, scratchRefLocal, cls, startCatchLabel);
          logger.debug("}");
        }
      }
    }

    @Override
    public MethodVisitor visitMethod(int access,
        String name, String desc,
        String signature, String[] exceptions) {

        MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);

        // A null from the delegate is passed back unchanged, and that method is not rewritten.
        if (methodVisitor == null) {
          return null;
        }

        return new OpaqueMethodVisitor(methodVisitor, access, name, desc);
    }

}
