/*
 * Adds crash reporting around WebChromeClient callback methods. A single WrapMethodCodeInjector
 * tagged CRASH_REPORTING matches definitions of the listed methods. It is given only an error
 * callback, webViewCrashed, with java/lang/RuntimeException as its exception class. The before and
 * after callback slots, which the tracking factories fill, are left null here. The code mirrors
 * WebViewClientCrashCapture and differs only in the base class and the method list.
 */
package com.appdynamics.android.bci.features;

import com.appdynamics.android.bci.bytecodeinjectors.WrapMethodCodeInjector;
import com.appdynamics.android.bci.bytecodeinjectors.config.MethodDefinitionMatcher;
import com.appdynamics.android.bci.util.ClassUtil;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.commons.Method;

public class WebChromeClientCrashCapture implements ClassVisitorFactory {
    private static final String WEB_CHROME_CLIENT_CLASS_NAME = "android/webkit/WebChromeClient";
    private static final String RUNTIME_EXCEPTION_CLASS_NAME = "java/lang/RuntimeException";
    /**
     * Takes Object and Throwable, so the same callback declaration serves WebChromeClient here and
     * WebViewClient in WebViewClientCrashCapture.
     */
    private static final Method REPORT_CRASH = Method.getMethod("void webViewCrashed(Object, java.lang.Throwable)");

    /**
     * Each entry carries a full descriptor, so overloads such as the two onConsoleMessage forms
     * and the two onShowCustomView forms are listed separately. Nested types are written with $,
     * as in WebChromeClient$CustomViewCallback. A method left out of this array is not passed to
     * the matcher.
     */
    private static Method[] methods = {
            Method.getMethod("void onProgressChanged(android.webkit.WebView, int)"),
            Method.getMethod("void onReceivedTitle(android.webkit.WebView, String)"),
            Method.getMethod("void onReceivedTouchIconUrl(android.webkit.WebView, String, boolean)"),
            Method.getMethod("void onReceivedIcon(android.webkit.WebView, android.graphics.Bitmap)"),
            Method.getMethod("void onConsoleMessage(String, int, String)"),
            Method.getMethod("boolean onConsoleMessage(android.webkit.ConsoleMessage)"),
            Method.getMethod("boolean onJsAlert(android.webkit.WebView, String, String, android.webkit.JsResult)"),
            Method.getMethod("boolean onJsBeforeUnload(android.webkit.WebView, String, String, android.webkit.JsResult)"),
            Method.getMethod("boolean onJsConfirm(android.webkit.WebView, String, String, android.webkit.JsResult)"),
            Method.getMethod("boolean onJsPrompt(android.webkit.WebView, String, String, String, android.webkit.JsPromptResult)"),
            Method.getMethod("boolean onJsTimeout()"),
            Method.getMethod("android.view.View getVideoLoadingProgressView()"),
            Method.getMethod("void onShowCustomView(android.view.View, android.webkit.WebChromeClient$CustomViewCallback)"),
            Method.getMethod("void onShowCustomView(android.view.View, int, android.webkit.WebChromeClient$CustomViewCallback)"),
            Method.getMethod("void onHideCustomView()"),
            Method.getMethod("boolean onShowFileChooser(android.webkit.WebView, android.webkit.ValueCallback, android.webkit.WebChromeClient$FileChooserParams)"),
            Method.getMethod("void onGeolocationPermissionsShowPrompt(String, android.webkit.GeolocationPermissions$Callback)"),
            Method.getMethod("void onGeolocationPermissionsHidePrompt()"),
            Method.getMethod("boolean onCreateWindow(android.webkit.WebView, boolean, boolean, android.os.Message)"),
            Method.getMethod("void onRequestFocus(android.webkit.WebView)"),
            Method.getMethod("void onCloseWindow(android.webkit.WebView)"),
            Method.getMethod("void onPermissionRequest(android.webkit.PermissionRequest)"),
            Method.getMethod("void onPermissionRequestCanceled(android.webkit.PermissionRequest)"),
    };

    private final ClassUtil classUtil;
    public WebChromeClientCrashCapture(ClassUtil classUtil) {
        this.classUtil = classUtil;
    }

    @Override
    public ClassVisitor createClassVisitor(ClassVisitor cv) {
        // The third callback slot holds REPORT_CRASH and the fourth names the exception class; in
        // URLConnectionTracking the same positions hold NETWORK_ERROR and IOException. The last
        // flag is false, as in the other WrapMethodCodeInjector use in JavaScriptTracking, while
        // the call injectors pass true.
        cv = new WrapMethodCodeInjector("CRASH_REPORTING", cv,
                new MethodDefinitionMatcher(WEB_CHROME_CLIENT_CLASS_NAME, methods, true, classUtil),
                null, null, REPORT_CRASH, RUNTIME_EXCEPTION_CLASS_NAME, false);
        return cv;
    }
}
