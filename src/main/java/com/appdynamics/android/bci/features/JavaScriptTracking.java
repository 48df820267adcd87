/*
 * Builds the rewriting chain for web view tracking. Definitions of onPageFinished in WebViewClient
 * code get ON_PAGE_FINISHED_CALLED injected, and calls to the WebView load and post methods get
 * LOAD_URL_CALLED or POST_URL_CALLED. All three visitors are tagged JS_INJECTION and share the one
 * ClassUtil given at construction.
 */
package com.appdynamics.android.bci.features;

import com.appdynamics.android.bci.bytecodeinjectors.WrapMethodCallInjector;
import com.appdynamics.android.bci.bytecodeinjectors.WrapMethodCodeInjector;
import com.appdynamics.android.bci.bytecodeinjectors.config.MethodCallMatcher;
import com.appdynamics.android.bci.bytecodeinjectors.config.MethodDefinitionMatcher;
import com.appdynamics.android.bci.util.ClassUtil;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.commons.Method;

public class JavaScriptTracking implements ClassVisitorFactory {
    private static final String WEB_VIEW_CLASSNAME = "android/webkit/WebView";
    /**
     * ASM parses each entry from a Java-style declaration, and an unqualified type such as String
     * resolves to java.lang.String, so these descriptors match the real WebView methods.
     */
    private static final Method[] LOAD_URL_METHODS = {
            Method.getMethod("void loadData(String, String, String)"),
            Method.getMethod("void loadUrl(String)"),
            Method.getMethod("void loadUrl(String, java.util.Map)"),
            Method.getMethod("void loadDataWithBaseURL(String, String, String, String, String)"),
    };
    /**
     * Takes only the WebView, so the callback gets the receiver of the matched call and none of
     * its arguments.
     */
    private static final Method LOAD_URL_CALLED = Method.getMethod("void loadUrlCalled(android.webkit.WebView)");
    private static final Method[] POST_URL_METHODS = {
            Method.getMethod("void postUrl(String)"),
            Method.getMethod("void postUrl(String, byte[])"),


    };
    private static final Method POST_URL_CALLED = Method.getMethod("void postUrlCalled(android.webkit.WebView)");
    private static final String WEB_VIEW_CLIENT_CLASSNAME = "android/webkit/WebViewClient";

    private static final Method ON_PAGE_FINISHED = Method.getMethod("void onPageFinished(android.webkit.WebView, String)");
    /**
     * Takes the client first, then the same WebView and String that onPageFinished receives, in
     * that order.
     */
    private static final Method ON_PAGE_FINISHED_CALLED = Method.getMethod("void onPageFinishedCalled(android.webkit.WebViewClient, android.webkit.WebView, String)");
    private ClassUtil classUtil;

    public JavaScriptTracking(ClassUtil classUtil) {
        this.classUtil = classUtil;
    }

    @Override
    public ClassVisitor createClassVisitor(ClassVisitor cv) {
        // WrapMethodCodeInjector takes the feature name before the delegate, while
        // WrapMethodCallInjector below takes the delegate first. The three trailing nulls leave
        // the other callback and exception slots empty.
        cv = new WrapMethodCodeInjector("JS_INJECTION", cv,
                new MethodDefinitionMatcher(WEB_VIEW_CLIENT_CLASSNAME, ON_PAGE_FINISHED, true, classUtil),
                ON_PAGE_FINISHED_CALLED, null, null, null, false);
        cv = new WrapMethodCallInjector(cv, "JS_INJECTION",
                new MethodCallMatcher(WEB_VIEW_CLASSNAME, LOAD_URL_METHODS, true, classUtil),
                LOAD_URL_CALLED, null, null, null, true);
        cv = new WrapMethodCallInjector(cv, "JS_INJECTION",
                new MethodCallMatcher(WEB_VIEW_CLASSNAME, POST_URL_METHODS, true, classUtil),
                POST_URL_CALLED, null, null, null, true);
        return cv;
    }
}
