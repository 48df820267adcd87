/*
 * Declares the callbacks of an instrumentation run: a begin and end pair for the whole run, a
 * begin and end pair taking each input class container file, and a hook given a classes directory
 * for injecting build info. Implementations receive only these calls and return nothing.
 */
package com.appdynamics.android.bci;

import java.io.File;

/**
 * Use this to participate in the BCI lifecycle.
 */
public interface BCILifecycleListener {
  public void beginInstrumentation();

  public void beginInstrumentationOfClassContainer(File inputFile);

  public void injectBuildInfoAndInfoPointRegister(File classesDirectory);

  public void endInstrumentationOfClassContainer(File inputFile);

  public void endInstrumentation();

  /**
   * Implements every callback as an empty method, so a subclass overrides only the callbacks it
   * cares about.
   */
  public static class Adapter implements BCILifecycleListener {
    @Override
    public void beginInstrumentation() {
    }

    @Override
    public void beginInstrumentationOfClassContainer(File classContainer) {
    }

    @Override
    public void injectBuildInfoAndInfoPointRegister(File classesDirectory) {
    }

    @Override
    public void endInstrumentationOfClassContainer(File classContainer) {
    }

    @Override
    public void endInstrumentation() {
    }
  }
}
