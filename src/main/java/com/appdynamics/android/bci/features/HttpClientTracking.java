/*
 * Supplies a chain of ReplaceMethodCallInjector visitors that swap calls to the eight Apache
 * HttpClient execute overloads for callback methods, tagged with the APACHE_HTTP feature name.
 * Four client types are targeted, and each pairs with every overload, so createClassVisitor builds
 * thirty-two nested replacers around the given visitor. Target and callback signatures are parsed
 * once in the static block and shared by all instances; only the ClassUtil differs per instance.
 */
package com.appdynamics.android.bci.features;

import com.appdynamics.android.bci.bytecodeinjectors.ReplaceMethodCallInjector;
import com.appdynamics.android.bci.bytecodeinjectors.config.MethodCallMatcher;
import com.appdynamics.android.bci.util.ClassUtil;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.commons.Method;

/**
 * Features for http clients.
 * 
 * Replaces calls to the Apache HttpClient execute methods with calls to the
 * matching callback methods.
 */
public class HttpClientTracking implements ClassVisitorFactory {
    /**
     * Owner classes to match: the HttpClient interface and three classes that implement it, since
     * a call compiled against a concrete type names that type rather than the interface.
     */
    private static final String HTTP_CLIENT = "org/apache/http/client/HttpClient";
    private static final String ABSTRACT_HTTP_CLIENT = "org/apache/http/impl/client/AbstractHttpClient";
    private static final String ANDROID_HTTP_CLIENT = "android/net/http/AndroidHttpClient";
    private static final String DEFAULT_HTTP_CLIENT = "org/apache/http/impl/client/DefaultHttpClient";
    
    /**
     * A plain list, so the clients are wrapped in exactly the order they are added in the static
     * block.
     */
    private static final List<String> HTTP_CLIENTS;
    
    /**
     * Signatures of the execute overloads to replace, held as name plus descriptor; the four
     * ResponseHandler forms return Object because the generic type is erased.
     */
    private static Method EXECUTE_REQUEST;
    private static Method EXECUTE_REQUEST_CONTEXT;
    private static Method EXECUTE_HOST_REQUEST;
    private static Method EXECUTE_HOST_REQUEST_CONTEXT;
    private static Method EXECUTE_REQUEST_HANDLER;
    private static Method EXECUTE_REQUEST_CONTEXT_HANDLER;
    private static Method EXECUTE_HOST_REQUEST_HANDLER;
    private static Method EXECUTE_HOST_REQUEST_CONTEXT_HANDLER;
    
    /**
     * Callback signatures: each keeps the name and return type of its target and adds HttpClient
     * as the first parameter for the receiver, e.g. client.execute(request) lines up with
     * execute(client, request).
     */
    private static Method EXECUTE_REQUEST_CALLBACK;
    private static Method EXECUTE_REQUEST_CONTEXT_CALLBACK;
    private static Method EXECUTE_HOST_REQUEST_CALLBACK;
    private static Method EXECUTE_HOST_REQUEST_CONTEXT_CALLBACK;
    private static Method EXECUTE_REQUEST_HANDLER_CALLBACK;
    private static Method EXECUTE_REQUEST_CONTEXT_HANDLER_CALLBACK;
    private static Method EXECUTE_HOST_REQUEST_HANDLER_CALLBACK;
    private static Method EXECUTE_HOST_REQUEST_CONTEXT_HANDLER_CALLBACK;
    
    static {
        
        HTTP_CLIENTS = new ArrayList<String>();
        HTTP_CLIENTS.add(HTTP_CLIENT);
        HTTP_CLIENTS.add(ABSTRACT_HTTP_CLIENT);  
        HTTP_CLIENTS.add(ANDROID_HTTP_CLIENT);
        HTTP_CLIENTS.add(DEFAULT_HTTP_CLIENT);
        
        // Method.getMethod parses a Java-style declaration with fully qualified types, e.g. this
        // one yields name execute and descriptor
        // (Lorg/apache/http/client/methods/HttpUriRequest;)Lorg/apache/http/HttpResponse;.
        EXECUTE_REQUEST = Method.getMethod("org.apache.http.HttpResponse execute(org.apache.http.client.methods.HttpUriRequest)");
        EXECUTE_REQUEST_CONTEXT = Method.getMethod("org.apache.http.HttpResponse execute(org.apache.http.client.methods.HttpUriRequest, org.apache.http.protocol.HttpContext)");
        EXECUTE_HOST_REQUEST = Method.getMethod("org.apache.http.HttpResponse execute(org.apache.http.HttpHost, org.apache.http.HttpRequest)");
        EXECUTE_HOST_REQUEST_CONTEXT = Method.getMethod("org.apache.http.HttpResponse execute(org.apache.http.HttpHost, org.apache.http.HttpRequest, org.apache.http.protocol.HttpContext)");
        EXECUTE_REQUEST_HANDLER = Method.getMethod("java.lang.Object execute(org.apache.http.client.methods.HttpUriRequest, org.apache.http.client.ResponseHandler)");
        EXECUTE_REQUEST_CONTEXT_HANDLER = Method.getMethod("java.lang.Object execute(org.apache.http.client.methods.HttpUriRequest, org.apache.http.client.ResponseHandler, org.apache.http.protocol.HttpContext)");
        EXECUTE_HOST_REQUEST_HANDLER = Method.getMethod("java.lang.Object execute(org.apache.http.HttpHost, org.apache.http.HttpRequest, org.apache.http.client.ResponseHandler)");
        EXECUTE_HOST_REQUEST_CONTEXT_HANDLER = Method.getMethod("java.lang.Object execute(org.apache.http.HttpHost, org.apache.http.HttpRequest, org.apache.http.client.ResponseHandler, org.apache.http.protocol.HttpContext)");
        
        // The callbacks take HttpClient even when the matched owner is AndroidHttpClient or
        // DefaultHttpClient, which works because those classes implement the HttpClient interface.
        EXECUTE_REQUEST_CALLBACK = Method.getMethod("org.apache.http.HttpResponse execute(org.apache.http.client.HttpClient, org.apache.http.client.methods.HttpUriRequest)");
        EXECUTE_REQUEST_CONTEXT_CALLBACK = Method.getMethod("org.apache.http.HttpResponse execute(org.apache.http.client.HttpClient, org.apache.http.client.methods.HttpUriRequest, org.apache.http.protocol.HttpContext)");
        EXECUTE_HOST_REQUEST_CALLBACK = Method.getMethod("org.apache.http.HttpResponse execute(org.apache.http.client.HttpClient, org.apache.http.HttpHost, org.apache.http.HttpRequest)");
        EXECUTE_HOST_REQUEST_CONTEXT_CALLBACK = Method.getMethod("org.apache.http.HttpResponse execute(org.apache.http.client.HttpClient, org.apache.http.HttpHost, org.apache.http.HttpRequest, org.apache.http.protocol.HttpContext)");
        EXECUTE_REQUEST_HANDLER_CALLBACK = Method.getMethod("java.lang.Object execute(org.apache.http.client.HttpClient, org.apache.http.client.methods.HttpUriRequest, org.apache.http.client.ResponseHandler)");
        EXECUTE_REQUEST_CONTEXT_HANDLER_CALLBACK = Method.getMethod("java.lang.Object execute(org.apache.http.client.HttpClient, org.apache.http.client.methods.HttpUriRequest, org.apache.http.client.ResponseHandler, org.apache.http.protocol.HttpContext)");
        EXECUTE_HOST_REQUEST_HANDLER_CALLBACK = Method.getMethod("java.lang.Object execute(org.apache.http.client.HttpClient, org.apache.http.HttpHost, org.apache.http.HttpRequest, org.apache.http.client.ResponseHandler)");
        EXECUTE_HOST_REQUEST_CONTEXT_HANDLER_CALLBACK = Method.getMethod("java.lang.Object execute(org.apache.http.client.HttpClient, org.apache.http.HttpHost, org.apache.http.HttpRequest, org.apache.http.client.ResponseHandler, org.apache.http.protocol.HttpContext)");
        
    }
    
    /**
     * Passed to every matcher built by createReplacer.
     */
    private final ClassUtil classUtil;

    public HttpClientTracking(ClassUtil classUtil)
    {
        this.classUtil = classUtil;
    }
    
    /**
     * The loop runs client by client and overload by overload, so the last pair, DefaultHttpClient
     * with the host, request, handler and context overload, ends up outermost. A class that makes
     * none of these calls still passes through all thirty-two visitors. Adding an overload means
     * adding both fields and one line here.
     */
    public ClassVisitor createClassVisitor(final ClassVisitor classVisitor) {
        ClassVisitor result = classVisitor;
        // chain one replacer per execute variant for each http client class
        for( String targetClass : HTTP_CLIENTS ) {
            // Each call wraps the previous result, so the chain grows one layer deeper per line.
            result = createReplacer(result, targetClass, EXECUTE_REQUEST, EXECUTE_REQUEST_CALLBACK);
            result = createReplacer(result, targetClass, EXECUTE_REQUEST_CONTEXT, EXECUTE_REQUEST_CONTEXT_CALLBACK);
            result = createReplacer(result, targetClass, EXECUTE_HOST_REQUEST, EXECUTE_HOST_REQUEST_CALLBACK);
            result = createReplacer(result, targetClass, EXECUTE_HOST_REQUEST_CONTEXT, EXECUTE_HOST_REQUEST_CONTEXT_CALLBACK);
            result = createReplacer(result, targetClass, EXECUTE_REQUEST_HANDLER, EXECUTE_REQUEST_HANDLER_CALLBACK);
            result = createReplacer(result, targetClass, EXECUTE_REQUEST_CONTEXT_HANDLER, EXECUTE_REQUEST_CONTEXT_HANDLER_CALLBACK);
            result = createReplacer(result, targetClass, EXECUTE_HOST_REQUEST_HANDLER, EXECUTE_HOST_REQUEST_HANDLER_CALLBACK);
            result = createReplacer(result, targetClass, EXECUTE_HOST_REQUEST_CONTEXT_HANDLER, EXECUTE_HOST_REQUEST_CONTEXT_HANDLER_CALLBACK);
        }
        return result;
    }

    /**
     * Each replacer gets its own matcher; false is passed for the matcher flag that
     * AdapterViewListenerTracking sets to true.
     */
    private ClassVisitor createReplacer(ClassVisitor result, String targetClass, Method targetMethod, Method replaceMethod) {
        return new ReplaceMethodCallInjector(result, new MethodCallMatcher(targetClass, targetMethod, false, classUtil), replaceMethod, "APACHE_HTTP");
    }
}
