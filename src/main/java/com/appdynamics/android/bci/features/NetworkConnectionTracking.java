/*
 * Builds static tables of instrumentation targets for URL connections and Apache HTTP clients,
 * plus factories that wrap a ClassVisitor in the matching adapter. METHODS_TO_INTERCEPT lists
 * connection methods to be timed, each with an optional exception type to catch.
 * METHODS_TO_REPLACE lists calls to redirect to InstrumentationCallbacks, with their original and
 * new descriptors and a feature tag. Static initializers fill both lists, running in textual order
 * and reading fields set earlier, so reordering blocks can leave lists short or hit a null policy.
 * Each factory captures its arguments and builds a fresh adapter on every createAdapter call.
 */
package com.appdynamics.android.bci.features;

import com.appdynamics.android.bci.IAdapterFactory;
import com.appdynamics.android.bci.QName;
import com.appdynamics.android.bci.ReplaceMethodCallAdapter;
import com.appdynamics.android.bci.TimeMethodAdapter;
import com.appdynamics.android.bci.signature.AMethodSignatureChangePolicy;
import com.appdynamics.android.bci.signature.MethodSignatureBuilder;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class NetworkConnectionTracking {

    /**
     * One method to be timed, named by owner internal name and method name, with the internal name
     * of an exception to catch, or null.
     */
    static public class MethodInterceptionInfo {
        public final QName method;
        public final String exceptionToCatch;

        MethodInterceptionInfo(String owner, String name, String exceptionToCatch) {
            this.method = new QName(owner, name);
            this.exceptionToCatch = exceptionToCatch;
        }

        /**
         * Used for the getters that declare no checked exception, leaving exceptionToCatch null.
         */
        MethodInterceptionInfo(String owner, String name) {
            this(owner, name, null);
        }
    }

    private static final String URL_CONNECTION = "java/net/URLConnection";
    private static final String HTTP_URL_CONNECTION = "java/net/HttpURLConnection";
    private static final String HTTPS_URL_CONNECTION = "javax/net/ssl/HttpsURLConnection";
    private static final String IO_EXCEPTION = "java/io/IOException";
    /**
     * This list ends with 46 entries: 14 for URLConnection, their 14 copies for HttpURLConnection,
     * two HttpURLConnection-only ones, and copies of all 16 HttpURLConnection entries for
     * HttpsURLConnection.
     */
    public static final List<MethodInterceptionInfo>
        METHODS_TO_INTERCEPT = new ArrayList<MethodInterceptionInfo>();
    static {
        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo(URL_CONNECTION, "connect", IO_EXCEPTION));
        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo(URL_CONNECTION, "getContent", IO_EXCEPTION));
        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo(URL_CONNECTION, "getContentEncoding"));
        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo(URL_CONNECTION, "getContentLength"));
        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo(URL_CONNECTION, "getContentType"));
        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo(URL_CONNECTION, "getDate"));
        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo(URL_CONNECTION, "getExpiration"));
        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo(URL_CONNECTION, "getLastModified"));
        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo(URL_CONNECTION, "getHeaderFieldDate"));
        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo(URL_CONNECTION, "getHeaderFields"));
        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo(URL_CONNECTION, "getHeaderFieldKey"));
        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo(URL_CONNECTION, "getHeaderField"));
        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo(URL_CONNECTION, "getHeaderFieldInt"));
        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo(URL_CONNECTION, "getOutputStream", IO_EXCEPTION));

        // Copies the 14 URLConnection entries so that each also exists with HttpURLConnection as
        // owner.
        addAllMethods(URL_CONNECTION, HTTP_URL_CONNECTION);

        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo(HTTP_URL_CONNECTION, "getResponseMessage", IO_EXCEPTION));
        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo(HTTP_URL_CONNECTION, "getResponseCode", IO_EXCEPTION));

        // Runs after the two additions above, so HttpsURLConnection also receives
        // getResponseMessage and getResponseCode, 16 entries in all.
        addAllMethods(HTTP_URL_CONNECTION, HTTPS_URL_CONNECTION);
    }

    /**
     * Appends a copy of every entry owned by src, with dest as owner and the same name and
     * exception.
     */
    private static void addAllMethods(String src, String dest) {
        // Copies are gathered first and added after the loop, because adding to
        // METHODS_TO_INTERCEPT while iterating it would throw ConcurrentModificationException.
        List<MethodInterceptionInfo> toAdd = new LinkedList<MethodInterceptionInfo>();
        for (MethodInterceptionInfo methodInterceptionInfo : METHODS_TO_INTERCEPT) {
            if(methodInterceptionInfo.method.owner.equals(src)) {
                toAdd.add(new MethodInterceptionInfo(dest, methodInterceptionInfo.method.name, methodInterceptionInfo.exceptionToCatch));
            }
        }
        METHODS_TO_INTERCEPT.addAll(toAdd);
    }

    /**
     * The original stream getters take no arguments. The replacement descriptors take the
     * connection as their first argument and return the same InputStream.
     */
    private static final String URL_CONNECTION_GET_INPUT_STREAM_ORIGINAL_SIGNATURE = "()Ljava/io/InputStream;";
    private static final String URL_CONNECTION_GET_INPUT_STREAM_SIGNATURE = "(Ljava/net/URLConnection;)Ljava/io/InputStream;";
    private static final String HTTP_URL_CONNECTION_GET_ERROR_STREAM_SIGNATURE = "(Ljava/net/HttpURLConnection;)Ljava/io/InputStream;";
    private static final String EUMAGENT_INSTRUMENTATION = "com/appdynamics/eumagent/runtime/InstrumentationCallbacks";

    private static final String HTTP_CLIENT = "org/apache/http/client/HttpClient";
    private static final String ABSTRACT_HTTP_CLIENT = "org/apache/http/impl/client/AbstractHttpClient";
    private static final String ANDROID_HTTP_CLIENT = "android/net/http/AndroidHttpClient";
    private static final String DEFAULT_HTTP_CLIENT = "org/apache/http/impl/client/DefaultHttpClient";

    private static final String HTTP_URI_REQUEST = "org/apache/http/client/methods/HttpUriRequest";
    private static final String HTTP_REQUEST = "org/apache/http/HttpRequest";
    private static final String HTTP_CONTEXT = "org/apache/http/protocol/HttpContext";
    private static final String HTTP_RESPONSE_HANDLER = "org/apache/http/client/ResponseHandler";
    private static final String HTTP_HOST = "org/apache/http/HttpHost";
    private static final String HTTP_RESPONSE = "org/apache/http/HttpResponse";
    private static final String OBJECT = "java/lang/Object";

    /**
     * The four client types whose execute calls are redirected, each combined with every entry in
     * HTTP_CLIENT_SIGNATURES.
     */
    private static final List<String> HTTP_CLIENTS = new ArrayList<String>();
    private static final List<MethodSignatureBuilder> HTTP_CLIENT_SIGNATURES
            = new ArrayList<MethodSignatureBuilder>();
    /**
     * Derives each replacement execute signature from its original, given the HttpClient object
     * type.
     */
    private static final AMethodSignatureChangePolicy HTTP_CLIENT_SIGNATURE_POLICY
            = AMethodSignatureChangePolicy.prependArgumentOfType(Type.getObjectType(HTTP_CLIENT));
    static {
        HTTP_CLIENTS.add(HTTP_CLIENT);
        HTTP_CLIENTS.add(ABSTRACT_HTTP_CLIENT);
        HTTP_CLIENTS.add(ANDROID_HTTP_CLIENT);
        HTTP_CLIENTS.add(DEFAULT_HTTP_CLIENT);
    }
    static {
        // Eight execute overloads: four return HttpResponse, and four return Object and take a
        // ResponseHandler, each with and without a trailing HttpContext.
        HTTP_CLIENT_SIGNATURES.add(getSignature(HTTP_RESPONSE, HTTP_URI_REQUEST));
        HTTP_CLIENT_SIGNATURES.add(getSignature(HTTP_RESPONSE, HTTP_URI_REQUEST, HTTP_CONTEXT));
        HTTP_CLIENT_SIGNATURES.add(getSignature(HTTP_RESPONSE, HTTP_HOST, HTTP_REQUEST));
        HTTP_CLIENT_SIGNATURES.add(getSignature(HTTP_RESPONSE, HTTP_HOST, HTTP_REQUEST, HTTP_CONTEXT));
        HTTP_CLIENT_SIGNATURES.add(getSignature(OBJECT, HTTP_URI_REQUEST, HTTP_RESPONSE_HANDLER));
        HTTP_CLIENT_SIGNATURES.add(getSignature(OBJECT, HTTP_URI_REQUEST, HTTP_RESPONSE_HANDLER, HTTP_CONTEXT));
        HTTP_CLIENT_SIGNATURES.add(getSignature(OBJECT, HTTP_HOST, HTTP_REQUEST, HTTP_RESPONSE_HANDLER));
        HTTP_CLIENT_SIGNATURES.add(getSignature(OBJECT, HTTP_HOST, HTTP_REQUEST, HTTP_RESPONSE_HANDLER, HTTP_CONTEXT));
    }

    /**
     * One call redirection: the method whose calls are replaced and its original descriptor, the
     * method to call instead and its descriptor, and the feature name handed to
     * ReplaceMethodCallAdapter.
     */
    public static class MethodSubstitutionInfo {
        public final QName methodToReplace;
        public final String originalSignature;
        public final QName methodToCall;
        public final String newSignature;
        public final String featureInjected;



        MethodSubstitutionInfo(QName methodToReplace, String originalSignature, QName methodToCall, String newSignature, String featureInjected) {
            this.methodToReplace = methodToReplace;
            this.originalSignature = originalSignature;
            this.methodToCall = methodToCall;
            this.newSignature = newSignature;
            this.featureInjected = featureInjected;
        }
    }

    /**
     * Builds a signature from internal class names, so (HTTP_RESPONSE, HTTP_URI_REQUEST) gives
     * arguments [HttpUriRequest] and return type HttpResponse, all as ASM object types.
     */
    private static MethodSignatureBuilder getSignature(String returnType, String ... args) {
        List<Type> argTypes = new ArrayList<Type>();
        for (String arg : args) {
            argTypes.add(Type.getObjectType(arg));
        }
        return new MethodSignatureBuilder(argTypes, Type.getObjectType(returnType));
    }

    /**
     * This list holds 37 entries: three getInputStream and two getErrorStream redirections, then 4
     * clients times 8 signatures, giving 32 execute redirections.
     */
    public static final List<MethodSubstitutionInfo> METHODS_TO_REPLACE
            = new ArrayList<MethodSubstitutionInfo>();
    static {
        METHODS_TO_REPLACE.add(new MethodSubstitutionInfo(new QName(URL_CONNECTION , "getInputStream")
                , URL_CONNECTION_GET_INPUT_STREAM_ORIGINAL_SIGNATURE, new QName(EUMAGENT_INSTRUMENTATION, "getInputStream"),
                URL_CONNECTION_GET_INPUT_STREAM_SIGNATURE, "URL_HTTP"));
        METHODS_TO_REPLACE.add(new MethodSubstitutionInfo(new QName(HTTP_URL_CONNECTION , "getInputStream")
                , URL_CONNECTION_GET_INPUT_STREAM_ORIGINAL_SIGNATURE, new QName(EUMAGENT_INSTRUMENTATION, "getInputStream"),
                URL_CONNECTION_GET_INPUT_STREAM_SIGNATURE, "URL_HTTP"));
        METHODS_TO_REPLACE.add(new MethodSubstitutionInfo(new QName(HTTPS_URL_CONNECTION , "getInputStream")
                , URL_CONNECTION_GET_INPUT_STREAM_ORIGINAL_SIGNATURE, new QName(EUMAGENT_INSTRUMENTATION, "getInputStream"),
                URL_CONNECTION_GET_INPUT_STREAM_SIGNATURE, "URL_HTTP"));

        // getErrorStream has the same empty-argument original descriptor as getInputStream, so
        // that constant is reused. Its replacement takes an HttpURLConnection instead of a
        // URLConnection.
        METHODS_TO_REPLACE.add(new MethodSubstitutionInfo(new QName(HTTP_URL_CONNECTION , "getErrorStream")
                , URL_CONNECTION_GET_INPUT_STREAM_ORIGINAL_SIGNATURE, new QName(EUMAGENT_INSTRUMENTATION, "getErrorStream"),
                HTTP_URL_CONNECTION_GET_ERROR_STREAM_SIGNATURE, "URL_HTTP"));
        METHODS_TO_REPLACE.add(new MethodSubstitutionInfo(new QName(HTTPS_URL_CONNECTION , "getErrorStream")
                , URL_CONNECTION_GET_INPUT_STREAM_ORIGINAL_SIGNATURE, new QName(EUMAGENT_INSTRUMENTATION, "getErrorStream"),
                HTTP_URL_CONNECTION_GET_ERROR_STREAM_SIGNATURE, "URL_HTTP"));

        // Needs HTTP_CLIENTS, HTTP_CLIENT_SIGNATURES and the policy already set, which holds
        // because their initializers appear earlier in the class.
        for (String clientName : HTTP_CLIENTS) {
            for (MethodSignatureBuilder signature : HTTP_CLIENT_SIGNATURES) {
                METHODS_TO_REPLACE.add(new MethodSubstitutionInfo(new QName(clientName, "execute"), signature.toString(),
                        new QName(EUMAGENT_INSTRUMENTATION, "execute"), HTTP_CLIENT_SIGNATURE_POLICY.apply(signature).toString(), "APACHE_HTTP"));
            }
        }
    }

    /**
     * Returns a factory whose createAdapter wraps its delegate in a new TimeMethodAdapter for the
     * captured method and exceptionToCatch, which may be null.
     */
    static public IAdapterFactory timeMethodAdapterFactory(final QName method, final String exceptionToCatch) {
        return new IAdapterFactory() {
            public ClassVisitor createAdapter(ClassVisitor delegate) {
                return new TimeMethodAdapter(method, exceptionToCatch, delegate);
            }
        };
    }

    /**
     * Returns a factory that wraps each delegate in a new ReplaceMethodCallAdapter. Its arguments
     * follow the fields of MethodSubstitutionInfo in order.
     */
    static public IAdapterFactory replaceMethodCallAdapterFactory(
        final QName method, final String origSig, final QName methodToCall, final String sig, final String feature) {
        return new IAdapterFactory() {
            public ClassVisitor createAdapter(ClassVisitor delegate) {
                return new ReplaceMethodCallAdapter(method, origSig, methodToCall, sig, delegate, feature);
            }
        };
    }

}
