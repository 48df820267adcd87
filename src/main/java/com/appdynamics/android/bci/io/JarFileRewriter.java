/*
 * Copies a jar entry by entry into a new jar, passing each ".class" entry through
 * ClassStreamRewriter and copying other entries byte for byte. The output is either a file created
 * with the input jar's manifest or a JarOutputStream supplied by the caller, which lets several
 * input jars be written into one stream. Only a stream this class opened itself is closed here. An
 * entry whose name the output already holds is skipped with a log message.
 */
package com.appdynamics.android.bci.io;

import com.appdynamics.android.bci.Injector;
import com.appdynamics.android.logging.BCILogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

public class JarFileRewriter {
    private static final int BUFFER_SIZE = 8192;
    private static final BCILogger logger = BCILogger.getLoggerFor(Injector.class);
    /**
     * Copy buffer for non-class entries, reused across entries.
     */
    private final byte[] buffer;
    private final File outJarFile;
    private final File inJarFile;
    private final ClassStreamRewriter rewriter;
    private final IStreamFactory streamFactory;
    private final JarOutputStream jos;

    public JarFileRewriter(final File outJarFile,
                           final File inJarFile,
                           final ClassStreamRewriter rewriter,
                           final IStreamFactory streamFactory) {
        this.outJarFile = outJarFile;
        this.inJarFile = inJarFile;
        this.rewriter = rewriter;
        this.streamFactory = streamFactory;
        buffer = new byte[BUFFER_SIZE];
        // A null stream selects file mode, in which rewrite() opens and later closes its own
        // output jar.
        jos = null;
    }

    public JarFileRewriter(final JarOutputStream jos,
                           final File inJarFile,
                           final ClassStreamRewriter rewriter,
                           final IStreamFactory streamFactory) {
        this.jos = jos;
        this.outJarFile = null;
        this.inJarFile = inJarFile;
        this.rewriter = rewriter;
        this.streamFactory = streamFactory;
        buffer = new byte[BUFFER_SIZE];
    }

    public void rewrite() throws IOException {
        InputStream in = null;
        JarInputStream is = null;
        JarOutputStream os = null;

        try {
            in = streamFactory.getInputStream(inJarFile);
            is =
                streamFactory.getJarInputStream(in);
            if (jos == null) {
                // The input manifest is carried over; getManifest gives null when the jar has
                // none, and the factory then builds a jar without a manifest.
                os =  streamFactory.getJarOutputStream(streamFactory.getOutputStream(outJarFile),
                                                       is.getManifest());
            } else {
                os = jos;
            }
            rewrite(os, is);
        }
        finally {
            if (is != null) {
                // Closing the jar stream also closes the stream it wraps, so in is closed directly
                // only when wrapping failed.
                is.close();
            } else if (in != null) {
                // The jar stream could not be opened on it, for example on a corrupt jar.
                in.close();
            }
            // A caller-supplied stream stays open so the caller can keep adding entries and finish
            // it.
            if (os != null && jos == null) {
                os.close();
            }
        }

    }

    private void rewrite(final JarOutputStream out, final JarInputStream in) throws IOException {
        JarEntry entry;

        // copy jar entries, rewriting class files on the way
        while ((entry = in.getNextJarEntry()) != null) {

            // Only the name is copied, so the output stream works out size and checksum itself;
            // this matters because a rewritten class differs in length from the input entry.
            JarEntry outEntry = new JarEntry(entry.getName());

            if (putEntry(outEntry, out)) {
                if (!entry.isDirectory() && entry.getName().endsWith(".class")) {
                    rewriter.readInput(in);
                    rewriter.writeOutput(out);
                }
                else if (!entry.isDirectory()) {
                    int numRead;
                    // read returns -1 at the end of the current entry, not at the end of the jar,
                    // so this copies exactly one entry.
                    while ((numRead = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        out.write(buffer, 0, numRead);
                    }
                }
            }
            // Also runs after a refused entry, when no entry is open; the unread data of the
            // skipped input entry is passed over by the next getNextJarEntry.
            out.closeEntry();
        }
    }

    /**
     * Any exception from putNextEntry, which ZipOutputStream throws for a repeated name, is
     * treated as a duplicate, and the entry's data is then dropped.
     */
    private boolean putEntry(final JarEntry entry, final JarOutputStream jos) {
        try {
            jos.putNextEntry(entry);
            return true;
        }
        catch (final Exception e) {
            logger.info("duplicate file %s ignoring in jar.", entry.getName());
            return false;
        }
    }
}
