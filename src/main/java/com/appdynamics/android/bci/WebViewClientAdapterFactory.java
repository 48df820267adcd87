/*
 * Supplies, for each class visitor, a TryCatchReportCrashClassAdapter given the internal name of
 * android/webkit/WebViewClient, the shared ClassUtil and a fixed list of that class's callback
 * signatures, leaving the rewriting to that adapter.
 */
package com.appdynamics.android.bci;

import com.appdynamics.android.bci.adapters.TryCatchReportCrashClassAdapter;
import org.objectweb.asm.ClassVisitor;

public class WebViewClientAdapterFactory implements IAdapterFactory
{
    private static final String WEB_VIEW_CLIENT_CLASS_NAME = "android/webkit/WebViewClient";

    /**
     * Entries give the return type, name and parameter types in dotted source notation, with
     * String left unqualified; overloaded callbacks, here the two shouldInterceptRequest and the
     * two onReceivedError forms, appear once per parameter list. The array is static and passed by
     * reference, so all adapters from this factory share it.
     */
    private static String[] humanReadableMethods = {
        "boolean shouldOverrideUrlLoading(android.webkit.WebView, String)",
        "void onPageFinished(android.webkit.WebView, String)",
        "void doUpdateVisitedHistory(android.webkit.WebView, String, boolean)",
        "void onUnhandledKeyEvent(android.webkit.WebView, android.view.KeyEvent)",
        "android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView, String)",
        "android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView, android.webkit.WebResourceRequest)",
        "void onReceivedError(android.webkit.WebView, int, String, String)",
        "void onReceivedHttpAuthRequest(android.webkit.WebView, android.webkit.HttpAuthHandler, String, String)",
        "void onFormResubmission(android.webkit.WebView, android.os.Message, android.os.Message)",
        "void onReceivedSslError(android.webkit.WebView, android.webkit.SslErrorHandler, android.net.http.SslError)",
        "void onReceivedClientCertRequest(android.webkit.WebView, android.webkit.ClientCertRequest)",
        "void onUnhandledInputEvent(android.webkit.WebView, android.view.InputEvent)",
        "void onReceivedLoginRequest(android.webkit.WebView, String, String, String)",
        "void onReceivedHttpError(android.webkit.WebView, android.webkit.WebResourceRequest, android.webkit.WebResourceResponse)",
        "void onReceivedError(android.webkit.WebView, android.webkit.WebResourceRequest, android.webkit.WebResourceError)",
        "void onPageCommitVisible(android.webkit.WebView, String)",
    };


    private final ClassUtil classUtil;

    public WebViewClientAdapterFactory(ClassUtil classUtil) {
        this.classUtil = classUtil;
    }

    @Override
    public ClassVisitor createAdapter( ClassVisitor cv) {
        // The class name is in internal slash form while the method list is dotted, so these two
        // arguments use different notations.
        return new TryCatchReportCrashClassAdapter( cv, classUtil, WEB_VIEW_CLIENT_CLASS_NAME,humanReadableMethods );
    }
}
