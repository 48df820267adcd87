/*
 * Handles only the build info hook. It writes the build info class and then the opaque callbacks
 * into the given classes directory. Because it overrides that hook without calling super, any
 * wrapped listeners never receive it.
 */
package com.appdynamics.android.bci;

import com.appdynamics.android.bci.classinjectors.RuntimeCallbackInjector;

import java.io.File;
import java.io.IOException;

/**
 * We use this listener just to generate build info and opaque callbacks.
 */
public class BuildFinalizer extends BCILifecycleListenerWrapper {
  private final BuildInfoInjector buildInfoInjector;
  private final RuntimeCallbackInjector runtimeCallbackInjector;

  public BuildFinalizer(final BuildInfoInjector buildInfoInjector,
                        final RuntimeCallbackInjector runtimeCallbackInjector) {
    this.buildInfoInjector = buildInfoInjector;
    this.runtimeCallbackInjector = runtimeCallbackInjector;
  }

  @Override
  public void injectBuildInfoAndInfoPointRegister(final File classesDirectory) {
    try {
      buildInfoInjector.writeBuildInfoClass(classesDirectory);
      runtimeCallbackInjector.writeRuntimeCallbacks(classesDirectory);
    } catch (IOException e) {
      // Rethrowing unchecked lets the failure leave an interface method that declares no checked
      // exceptions. If the build info write fails, the opaque callbacks are not written.
      throw new RuntimeException(e);
    }
  }
}
