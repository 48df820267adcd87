/*
 * Instruments HTTP calls made through the java.net connection classes. For each of URLConnection,
 * HttpURLConnection and HttpsURLConnection, calls that connect or read response data are wrapped
 * with REQUEST_ABOUT_TO_BE_SENT plus either REQUEST_HARVESTABLE or REQUEST_SENT, with
 * NETWORK_ERROR paired with IOException. Calls to getInputStream and getErrorStream are replaced
 * with static callbacks that take the connection and return the stream. Every visitor carries the
 * feature name URL_HTTP.
 */
package com.appdynamics.android.bci.features;

import com.appdynamics.android.bci.bytecodeinjectors.ReplaceMethodCallInjector;
import com.appdynamics.android.bci.bytecodeinjectors.WrapMethodCallInjector;
import com.appdynamics.android.bci.bytecodeinjectors.config.MethodCallMatcher;
import com.appdynamics.android.bci.util.ClassUtil;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.commons.Method;

public class URLConnectionTracking implements ClassVisitorFactory {
    private static final String FEATURE = "URL_HTTP";
    private static final String URL_CONNECTION = "java/net/URLConnection";
    private static final String HTTP_URL_CONNECTION = "java/net/HttpURLConnection";
    private static final String HTTPS_URL_CONNECTION = "javax/net/ssl/HttpsURLConnection";
    private static final String IO_EXCEPTION = "java/io/IOException";
    /**
     * A full set of four matchers is built for each class name in this array, so each owner type
     * gets its own wrappers.
     */
    private static final String[] URL_CONNECTION_CLASSES = {URL_CONNECTION, HTTP_URL_CONNECTION, HTTPS_URL_CONNECTION};


    /**
     * Calls in this list, such as getResponseCode, are paired with REQUEST_HARVESTABLE, while the
     * calls below that only start a request get REQUEST_SENT. Both groups share the same before
     * and error callbacks.
     */
    private static final Method[] METHODS_THAT_CONNECT_AND_READ_BYTES = {
            Method.getMethod("java.lang.Object getContent()"),
            Method.getMethod("java.lang.Object getContent(Class[])"),
            Method.getMethod("java.lang.String getContentEncoding()"),
            Method.getMethod("int getContentLength()"),
            Method.getMethod("java.lang.String getContentType()"),
            Method.getMethod("long getDate()"),
            Method.getMethod("long getExpiration()"),
            Method.getMethod("long getLastModified()"),
            Method.getMethod("long getHeaderFieldDate(java.lang.String, long)"),
            Method.getMethod("java.util.Map getHeaderFields()"),
            Method.getMethod("java.lang.String getHeaderFieldKey(int)"),
            Method.getMethod("java.lang.String getHeaderField(int)"),
            Method.getMethod("java.lang.String getHeaderField(java.lang.String)"),
            Method.getMethod("int getHeaderFieldInt(java.lang.String, int)"),
            Method.getMethod("java.lang.String getResponseMessage()"),
            Method.getMethod("int getResponseCode()")
    };

    private static final Method[] METHODS_THAT_WOULD_TRIGGER_REQUEST = {
            Method.getMethod("void connect()"),
            Method.getMethod("java.io.OutputStream getOutputStream()")
    };

    /**
     * This method is in neither wrapped list; its calls go through ReplaceMethodCallInjector
     * instead.
     */
    private static final Method GET_INPUT_STREAM = Method.getMethod("java.io.InputStream getInputStream()");
    private static final Method GET_ERROR_STREAM = Method.getMethod("java.io.InputStream getErrorStream()");

    private static final Method REQUEST_ABOUT_TO_BE_SENT = Method.getMethod("void requestAboutToBeSent(java.net.URLConnection)");
    private static final Method REQUEST_SENT = Method.getMethod("void requestSent(java.net.URLConnection)");
    private static final Method REQUEST_HARVESTABLE = Method.getMethod("void requestHarvestable(java.net.URLConnection)");
    private static final Method NETWORK_ERROR = Method.getMethod("void networkError(java.net.URLConnection, java.io.IOException)");

    /**
     * Takes the connection in place of the receiver and returns the same InputStream type, so a
     * static call to it consumes the same stack value as the instance call it stands in for.
     */
    private static final Method GET_INPUT_STREAM_CALLBACK = Method.getMethod("java.io.InputStream getInputStream(java.net.URLConnection)");
    /**
     * Its parameter is HttpURLConnection, narrower than the URLConnection taken by
     * GET_INPUT_STREAM_CALLBACK.
     */
    private static final Method GET_ERROR_STREAM_CALLBACK = Method.getMethod("java.io.InputStream getErrorStream(java.net.HttpURLConnection)");
    private final ClassUtil classUtil;


    public URLConnectionTracking(ClassUtil classUtil) {
        this.classUtil = classUtil;
    }

    @Override
    public ClassVisitor createClassVisitor(ClassVisitor delegate) {
        // Runs three times and adds four visitors per pass, each wrapping the one built before it.
        // The returned visitor is therefore the twelfth, built for HttpsURLConnection
        // getErrorStream.
        for (String className : URL_CONNECTION_CLASSES) {
            delegate = new WrapMethodCallInjector(delegate, FEATURE,
                    new MethodCallMatcher(className, METHODS_THAT_CONNECT_AND_READ_BYTES, false, classUtil),
                    REQUEST_ABOUT_TO_BE_SENT, REQUEST_HARVESTABLE, NETWORK_ERROR, IO_EXCEPTION, true);

            delegate = new WrapMethodCallInjector(delegate, FEATURE,
                    new MethodCallMatcher(className, METHODS_THAT_WOULD_TRIGGER_REQUEST, false, classUtil),
                    REQUEST_ABOUT_TO_BE_SENT, REQUEST_SENT, NETWORK_ERROR, IO_EXCEPTION, true);

            delegate = new ReplaceMethodCallInjector(delegate,
                    new MethodCallMatcher(className, GET_INPUT_STREAM, false, classUtil), GET_INPUT_STREAM_CALLBACK, FEATURE);

            delegate = new ReplaceMethodCallInjector(delegate,
                    new MethodCallMatcher(className, GET_ERROR_STREAM, false, classUtil), GET_ERROR_STREAM_CALLBACK, FEATURE);
        }

        return delegate;
    }
}
