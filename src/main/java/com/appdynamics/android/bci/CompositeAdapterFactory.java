/*
 * Combines several adapter factories into a single chain of class visitors.
 */
package com.appdynamics.android.bci;

import org.objectweb.asm.ClassVisitor;

import java.util.ArrayList;
import java.util.List;

public class CompositeAdapterFactory implements IAdapterFactory {
    
    private final List<IAdapterFactory> adapters = new ArrayList<IAdapterFactory>();

    public void addAdapter(IAdapterFactory adapter) {
        adapters.add(adapter);
    }
    
    @Override
    public ClassVisitor createAdapter(ClassVisitor delegate) {
        ClassVisitor adapter = delegate;
        for (IAdapterFactory factory : adapters) {
            adapter = factory.createAdapter(adapter);
        }
        return adapter;
    }

}
