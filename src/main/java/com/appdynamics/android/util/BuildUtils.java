/*
 * Holds file and text helpers for the build step: emptying or creating an output directory,
 * copying a file or a whole stream, closing quietly and drawing text banners. The banner methods
 * build on repeat, and prepareOutputDirectory relies on recursivelyDelete.
 */
package com.appdynamics.android.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class BuildUtils {

    /**
     * An existing directory is emptied but kept, and a missing one is created along with its
     * parents. If the path exists but is not a directory, listFiles returns null and nothing is
     * removed.
     */
    public static void prepareOutputDirectory(File outputDir) throws Exception {
        if (outputDir.exists()) {
            final File[] existingFiles = outputDir.listFiles();
            if (existingFiles != null) {
                for (File f : existingFiles) {
                    recursivelyDelete(f);
                }
            }
        } else {
            if (!outputDir.mkdirs()) {
                throw new Exception("Unable to create output directory: " + outputDir.getAbsoluteFile());
            }
        }
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. The first
     * failure throws and leaves the remaining entries in place.
     */
    private static void recursivelyDelete(File toDelete) throws Exception {
        if (toDelete.isDirectory()) {
            final File[] contents = toDelete.listFiles();
            if (contents != null) {
                for (File f : contents) {
                    recursivelyDelete(f);
                }
            }
        }
        if (!toDelete.delete()) {
            throw new Exception("Unable to delete file in output directory: " + toDelete.getAbsoluteFile());
        }
    }

    /**
     * Copy the contents of the src file to the dest file.
     *
     * @param dest   destination file
     * @param src    src file
     * @throws IOException if reading or writing fails
     */
    public static void copyFile(File dest, File src) throws IOException {

        if (!dest.exists()) {
            dest.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(src).getChannel();
            // Opening without append truncates dest, so its old content is replaced.
            destination = new FileOutputStream(dest).getChannel();
            long bytesToCopy = source.size();
            long bytesCopied = 0;
            // transferFrom may move fewer bytes than requested, so the loop repeats from the
            // current offset until the full source size is copied.
            while (bytesCopied < bytesToCopy) {
                bytesCopied += destination.transferFrom(source, bytesCopied, bytesToCopy - bytesCopied);
            }
        } finally {
            if(source != null) {
                source.close();
            }
            if(destination != null) {
                destination.close();
            }
        }

    }

    /**
     * Reads to the end of the stream in 4096-byte chunks, holding everything in memory, and leaves
     * the input open for the caller. An empty stream gives an empty buffer.
     */
    public static ByteArrayOutputStream copyStream(java.io.InputStream inputStream) throws IOException {
        byte[] tempBuffer = new byte[4096];
        int count;
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        while ((count = inputStream.read(tempBuffer)) != -1) {
            outputStream.write(tempBuffer, 0, count);
        }
        return outputStream;
    }

    /**
     * Closes the closeable quietly. If the argument is null or closing fails, no exception is thrown.
     * @param closeable Closeable object to be closed
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return; // Nothing to close.
        }
        try {
            closeable.close();
        } catch (Exception e) {
            // We don't have to deal with this exception. We're closing the object, if it was already closed nobody cares ... and well, we tried!
        }
    }

    /**
     * Both rule lines are the text length plus 2, which covers the spaces around the text. For
     * example, "ab" with '=' gives "/====\", "| ab |" and "\====/", each ended by a newline.
     */
    public static String encloseInBanner(String stringToEnclose, char bannerChar) {
        StringBuilder bldr = new StringBuilder();
        String s = bannerChar + "";
        bldr.append("/").append(BuildUtils.repeat(s, stringToEnclose.length() + 2)).append("\\\n")
                .append("| ").append(stringToEnclose).append(" |\n")
                .append("\\").append(repeat(s, stringToEnclose.length() + 2)).append("/\n");
        return bldr.toString();
    }

    public static String encloseInBanner(String s){
        return encloseInBanner(s, '*');
    }

    /**
     * A zero or negative count returns an empty string.
     */
    public static String repeat(String s, int times) {
        StringBuilder bldr = new StringBuilder();
        for (int i = 0; i < times; i++) {
            bldr.append(s);
        }
        return bldr.toString();
    }

}
