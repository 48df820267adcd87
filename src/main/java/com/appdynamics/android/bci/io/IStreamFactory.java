/*
 * Abstracts the creation of file and jar streams so the rewriters never open files themselves;
 * StreamFactory supplies the file-system version, and another implementation can substitute other
 * streams.
 */
package com.appdynamics.android.bci.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public interface IStreamFactory {
    InputStream getInputStream(final File f) throws IOException;
    OutputStream getOutputStream(final File f) throws IOException;
    JarInputStream getJarInputStream(final InputStream is) throws IOException;
    JarOutputStream getJarOutputStream(final OutputStream os, final Manifest manifest)
        throws IOException;
}
