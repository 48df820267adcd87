/*
 * Provides one process-wide logger, installed once with setBciLogger and read with getBciLogger,
 * plus per-class wrappers that add a prefix and forward to it. The level helpers pass through a
 * private varargs log, which formats only when arguments are given, into the abstract log(Level,
 * String) and error(Throwable, String). MultiLogger implements both: it forwards each line to its
 * own _log and also appends it to a file in a given directory.
 */
package com.appdynamics.android.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public abstract class BCILogger {

    private static BCILogger bciLogger;
    public enum Level {
        TRACE, DEBUG, INFO, WARN, ERROR
    }

    /**
     * Succeeds only once; a null logger or a second call throws, so an installed logger is never
     * replaced.
     */
    public static void setBciLogger(BCILogger logger) {
        if (logger == null) {
            throw new IllegalArgumentException("BCILogger cannot be null!");
        }

        if (bciLogger != null) {
            throw new IllegalStateException("BCILogger already set to: " + bciLogger);
        }
        bciLogger = logger;
    }

    public static boolean isInitialized() {
        return bciLogger != null;
    }

    public static BCILogger getBciLogger() {
        if (bciLogger == null) {
            throw new IllegalStateException("BCILogger isn't initialized yet!");
        }
        return bciLogger;
    }


    /**
     * The wrapper looks up the global logger on every call, so it can be created before
     * setBciLogger runs, but logging through it earlier throws IllegalStateException. For class
     * Foo and message "x" the forwarded text is " <Foo> x".
     */
    public static BCILogger getLoggerFor(final Class<?> clazz) {
        return new BCILogger() {
            @Override
            protected void log(Level level, String msg) {
                getBciLogger().log(level, " <" + clazz.getSimpleName() + "> " + msg);
            }

            @Override
            public void error(Throwable th, String msg) {
                getBciLogger().error(th, " <" + clazz.getSimpleName() + "> " + msg);
            }
        };
    }

    /**
     * With no arguments the message skips String.format, so trace("100%") logs "100%" unchanged.
     * With arguments, "%d items" and 3 give "3 items".
     */
    private void log(Level level, String msg, Object... args) {
        if (args == null || args.length == 0) {
            log(level, msg);
        } else {
            log(level, String.format(msg, args));
        }
    }

    public void error(Throwable th, String msg, Object... args) {
        if (args == null || args.length == 0) {
            error(th, msg);
        } else {
            error(th, String.format(msg, args));
        }
    }

    protected abstract void log(Level level, String msg);

    public abstract void error(Throwable th, String msg);

    public void trace(String msg, Object... args) {
        log(Level.TRACE, msg, args);
    }

    public void debug(String msg, Object... args) {
        log(Level.DEBUG, msg, args);
    }

    public void info(String msg, Object... args) {
        log(Level.INFO, msg, args);
    }

    public void warn(String msg, Object... args) {
        log(Level.WARN, msg, args);
    }

    public void error(String msg, Object... args) {
        log(Level.ERROR, msg, args);
    }

    public static abstract class MultiLogger extends BCILogger {

        private final File logFile;

        /**
         * logDir must already exist as a directory. Any old log file in it is deleted, so each
         * instance starts an empty file.
         */
        protected MultiLogger(File logDir) {
            if (logDir == null || !logDir.isDirectory()) {
                throw new IllegalArgumentException("logFile: [" + logDir + "] cannot be null. Need a valid directory!");
            }
            this.logFile = new File(logDir, "appdynamics_eum_android_bci.log");
            this.logFile.delete(); // On Init if it already exists you should delete it.
        }

        protected abstract void _log(Level level, String msg);

        @Override
        public final synchronized void log(Level level, String msg) {
            _log(level, msg);
            try {
                FileOutputStream outputStream = new FileOutputStream(logFile, true);
                try {
                    outputStream.write(msg.getBytes());
                    outputStream.write("\n".getBytes());
                } finally {
                    outputStream.close();
                }
            } catch (IOException e) {
                // Only the first failed write is reported, so a lasting I/O problem yields one
                // error line.
                if(!hasLoggedError) {
                    _log(Level.ERROR, "Unable to write to logFile [" + logFile.getAbsolutePath() + "] because of: " + e);
                    hasLoggedError = true;
                }
            }
        }

        private boolean hasLoggedError = false;

        @Override
        public final synchronized void error(Throwable th, String msg) {
            try {
                FileOutputStream outputStream = new FileOutputStream(logFile, true);
                PrintStream printStream = new PrintStream(outputStream, false);
                printStream
                        .append("[ERROR] " + msg);
                th.printStackTrace(printStream);
                printStream.append("\n");
                printStream.close();
                outputStream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

        }
    }
}
