/*
 * Forwards every lifecycle callback, with the same argument, to a list of inner listeners in the
 * order they were registered. A subclass can compose other listeners through addLifecycleListener
 * and still override single callbacks. An override that does not call super stops forwarding of
 * that callback to the inner listeners.
 */
package com.appdynamics.android.bci;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends this instead of implementing BCILifecycleListener if you want to
 * piggy-back on the lifecycle of other BCILifecycleListeners.
 */
public abstract class BCILifecycleListenerWrapper implements
    BCILifecycleListener {
  /**
   * Starts with capacity 0. The list keeps duplicates, so a listener added twice is called twice
   * per callback.
   */
  private final List<BCILifecycleListener> adapters = new ArrayList<BCILifecycleListener>(
      0);

  @Override
  public void beginInstrumentation() {
    // Iterates in insertion order. Adding or removing listeners from inside a callback can make
    // the ArrayList iterator throw ConcurrentModificationException.
    for (BCILifecycleListener adapter : adapters) {
      adapter.beginInstrumentation();
    }
  }

  @Override
  public void beginInstrumentationOfClassContainer(File inputFile) {
    for (BCILifecycleListener adapter : adapters) {
      adapter.beginInstrumentationOfClassContainer(inputFile);
    }
  }

  @Override
  public void endInstrumentationOfClassContainer(File inputFile) {
    for (BCILifecycleListener adapter : adapters) {
      adapter.endInstrumentationOfClassContainer(inputFile);
    }
  }

  @Override
  public void injectBuildInfoAndInfoPointRegister(File classesDirectory) {
    for (BCILifecycleListener adapter : adapters) {
      adapter.injectBuildInfoAndInfoPointRegister(classesDirectory);
    }
  }

  @Override
  public void endInstrumentation() {
    for (BCILifecycleListener adapter : adapters) {
      adapter.endInstrumentation();
    }

  }

  /**
   * Encapsulate another lifecycle listener.
   *
   * @param bciLifecycleListener
   *          preceding lifecycle listener
   * @param bciLifecycleListeners
   *          more lifecycle listeners, in order
   */
  protected void addLifecycleListener(
      final BCILifecycleListener bciLifecycleListener,
      final BCILifecycleListener... bciLifecycleListeners) {
    // The first listener is a separate parameter, so at least one is always passed. The varargs
    // follow it in order: adding a with b and c makes each callback reach a, then b, then c. A
    // null argument is stored and fails with NullPointerException at the next callback.
    adapters.add(bciLifecycleListener);

    for (BCILifecycleListener listener : bciLifecycleListeners)
      adapters.add(listener);
  }

  protected void removeLifecycleListener(
      final BCILifecycleListener bciLifecycleListener) {
    // Removes only the first matching occurrence, compared by equals. A listener that is not
    // present leaves the list unchanged.
    adapters.remove(bciLifecycleListener);
  }
}
