/*
 * Adds crash reporting around WebViewClient callback methods with one CRASH_REPORTING
 * WrapMethodCodeInjector. It matches definitions of the listed methods and supplies only the
 * webViewCrashed error callback, paired with java/lang/RuntimeException. It follows
 * WebChromeClientCrashCapture, changing only the base class and the method list.
 */
package com.appdynamics.android.bci.features;

import com.appdynamics.android.bci.bytecodeinjectors.WrapMethodCodeInjector;
import com.appdynamics.android.bci.bytecodeinjectors.config.MethodDefinitionMatcher;
import com.appdynamics.android.bci.util.ClassUtil;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.commons.Method;

public class WebViewClientCrashCapture implements ClassVisitorFactory {
    private static final String WEB_VIEW_CLIENT_CLASS_NAME = "android/webkit/WebViewClient";
    private static final String RUNTIME_EXCEPTION_CLASS_NAME = "java/lang/RuntimeException";
    /**
     * The first parameter is declared as Object rather than a web type, so the same declaration
     * also serves WebChromeClientCrashCapture.
     */
    private static final Method REPORT_CRASH = Method.getMethod("void webViewCrashed(Object, java.lang.Throwable)");

    /**
     * shouldInterceptRequest and onReceivedError each appear twice, once with String arguments and
     * once with WebResourceRequest, because each entry is a separate descriptor. onPageFinished is
     * also the method JavaScriptTracking matches through ON_PAGE_FINISHED, so one WebViewClient
     * subclass can be matched by both factories.
     */
    private static Method[] methods = {
            Method.getMethod("boolean shouldOverrideUrlLoading(android.webkit.WebView, String)"),
            Method.getMethod("void onPageFinished(android.webkit.WebView, String)"),
            Method.getMethod("void doUpdateVisitedHistory(android.webkit.WebView, String, boolean)"),
            Method.getMethod("void onUnhandledKeyEvent(android.webkit.WebView, android.view.KeyEvent)"),
            Method.getMethod("android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView, String)"),
            Method.getMethod("android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView, android.webkit.WebResourceRequest)"),
            Method.getMethod("void onReceivedError(android.webkit.WebView, int, String, String)"),
            Method.getMethod("void onReceivedHttpAuthRequest(android.webkit.WebView, android.webkit.HttpAuthHandler, String, String)"),
            Method.getMethod("void onFormResubmission(android.webkit.WebView, android.os.Message, android.os.Message)"),
            Method.getMethod("void onReceivedSslError(android.webkit.WebView, android.webkit.SslErrorHandler, android.net.http.SslError)"),
            Method.getMethod("void onReceivedClientCertRequest(android.webkit.WebView, android.webkit.ClientCertRequest)"),
            Method.getMethod("void onUnhandledInputEvent(android.webkit.WebView, android.view.InputEvent)"),
            Method.getMethod("void onReceivedLoginRequest(android.webkit.WebView, String, String, String)"),
            Method.getMethod("void onReceivedHttpError(android.webkit.WebView, android.webkit.WebResourceRequest, android.webkit.WebResourceResponse)"),
            Method.getMethod("void onReceivedError(android.webkit.WebView, android.webkit.WebResourceRequest, android.webkit.WebResourceError)"),
            Method.getMethod("void onPageCommitVisible(android.webkit.WebView, String)"),

    };

    private final ClassUtil classUtil;

    public WebViewClientCrashCapture(ClassUtil classUtil) {
        this.classUtil = classUtil;
    }

    @Override
    public ClassVisitor createClassVisitor(ClassVisitor cv) {
        // Uses the same argument layout as WebChromeClientCrashCapture: null before and after
        // callbacks, REPORT_CRASH in the error slot and RuntimeException as the exception class.
        cv = new WrapMethodCodeInjector("CRASH_REPORTING", cv,
                new MethodDefinitionMatcher(WEB_VIEW_CLIENT_CLASS_NAME, methods, true, classUtil),
                null, null, REPORT_CRASH, RUNTIME_EXCEPTION_CLASS_NAME, false);
        return cv;
    }

}
