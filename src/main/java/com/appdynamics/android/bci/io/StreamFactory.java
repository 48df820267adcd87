/*
 * Opens plain file streams and wraps given streams in java.util.jar streams; opening an output
 * stream creates or truncates the file. A jar output stream is given a manifest only when one was
 * supplied.
 */
package com.appdynamics.android.bci.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class StreamFactory implements IStreamFactory {
    public InputStream getInputStream(final File f) throws IOException {
        return  new FileInputStream(f);
    }
    public OutputStream getOutputStream(final File f) throws IOException {
        return new FileOutputStream(f);
    }
    public JarInputStream getJarInputStream(final InputStream is) throws IOException {
        return new JarInputStream(is);
    }
    public JarOutputStream getJarOutputStream(final OutputStream os, final Manifest manifest)
        throws IOException{
        // With no manifest, the jar is written without a manifest entry.
        if (manifest == null) {
            return new JarOutputStream(os);
        }
        return new JarOutputStream(os, manifest);
    }
}
