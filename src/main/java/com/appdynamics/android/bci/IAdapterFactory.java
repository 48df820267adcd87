/*
 * Builds a class visitor that wraps a given delegate, forming chains.
 */
package com.appdynamics.android.bci;

import org.objectweb.asm.ClassVisitor;

public interface IAdapterFactory {
    
    public ClassVisitor createAdapter(ClassVisitor delegate);

}
