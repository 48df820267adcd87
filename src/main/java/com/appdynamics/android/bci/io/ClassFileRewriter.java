/*
 * Walks a directory tree from the root given at construction and rewrites each file ending in
 * ".class" in place. Its bytes are read through the stream factory into the shared
 * ClassStreamRewriter, and then the same file is reopened for output so the rewriter can write the
 * result. Directories are descended recursively, and other files are left untouched.
 */
package com.appdynamics.android.bci.io;

import com.appdynamics.android.StopInstrumentationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ClassFileRewriter {
    private final File root;
    private final ClassStreamRewriter rewriter;
    private final IStreamFactory streamFactory;

    public ClassFileRewriter(final File root,
                             final ClassStreamRewriter rewriter,
                             final IStreamFactory streamFactory) {
        this.root = root;
        this.rewriter = rewriter;
        this.streamFactory = streamFactory;
    }

    public void rewrite() throws IOException {
        rewrite(root);
    }

    /**
     * Recursive step: a class file is rewritten, a directory has each of its children visited, and
     * anything else is ignored.
     */
    private void rewrite(final File file) throws IOException  {
        if (file.isFile() && file.getName().endsWith(".class")) {
            InputStream is = null;
            OutputStream os = null;
            try {
                is = streamFactory.getInputStream(file);
                rewriter.readInput(is);
                // Opened only after readInput has taken the whole input, because opening a file
                // output stream truncates the file the bytes came from.
                os = streamFactory.getOutputStream(file);
                rewriter.writeOutput(os);
            }
            catch (StopInstrumentationException ex) {
                // Rethrown unchanged so the generic handler below does not wrap it into an
                // IOException, and callers still see the original exception type.
                throw ex;
            }
            catch (Exception e) {
                throw new IOException("Unexpected error performing byte code injection on file "
                        + file.getAbsoluteFile(), e);
            }
            finally {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            }
        }
        else if (file.isDirectory()) {
            final File[] files = file.listFiles();
            for (File f : files) {
                rewrite(f);
            }
        }

    }

}
