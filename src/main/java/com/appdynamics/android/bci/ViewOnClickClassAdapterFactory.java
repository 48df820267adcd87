/*
 * Supplies an ASM class visitor that wraps the given delegate in a ViewOnClickClassAdapter for
 * click instrumentation.
 */
package com.appdynamics.android.bci;

import com.appdynamics.android.bci.adapters.ViewOnClickClassAdapter;
import org.objectweb.asm.ClassVisitor;

public class ViewOnClickClassAdapterFactory implements IAdapterFactory
{


    @Override
    public ClassVisitor createAdapter(ClassVisitor delegate)
    {
        return new ViewOnClickClassAdapter(delegate);
    }
}
