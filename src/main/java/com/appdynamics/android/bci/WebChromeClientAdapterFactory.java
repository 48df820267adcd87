/*
 * Supplies, for each class visitor, a TryCatchReportCrashClassAdapter given the internal name of
 * android/webkit/WebChromeClient, the shared ClassUtil and a fixed list of that class's callback
 * signatures; the rewriting itself happens in that adapter.
 */
package com.appdynamics.android.bci;

import com.appdynamics.android.bci.adapters.TryCatchReportCrashClassAdapter;
import org.objectweb.asm.ClassVisitor;

public class WebChromeClientAdapterFactory implements IAdapterFactory
{
    private static final String WEB_CHROME_CLIENT_CLASS_NAME = "android/webkit/WebChromeClient";

    /**
     * Each signature is written as return type, name and parameter types in dotted source
     * notation, with nested types after $ and java.lang.String left as String, while the class
     * name above uses internal slash form. Overloads, such as the two onConsoleMessage and the two
     * onShowCustomView forms, are separate entries distinguished only by their parameters, and
     * generic types like ValueCallback appear raw. The array is static and is passed on without
     * copying, so every adapter built here receives the same instance.
     */
    private static String[] humanReadableMethods = {
        "void onProgressChanged(android.webkit.WebView, int)",
        "void onReceivedTitle(android.webkit.WebView, String)",
        "void onReceivedTouchIconUrl(android.webkit.WebView, String, boolean)",
        "void onReceivedIcon(android.webkit.WebView, android.graphics.Bitmap)",
        "void onConsoleMessage(String, int, String)",
        "boolean onConsoleMessage(android.webkit.ConsoleMessage)",
        "boolean onJsAlert(android.webkit.WebView, String, String, android.webkit.JsResult)",
        "boolean onJsBeforeUnload(android.webkit.WebView, String, String, android.webkit.JsResult)",
        "boolean onJsConfirm(android.webkit.WebView, String, String, android.webkit.JsResult)",
        "boolean onJsPrompt(android.webkit.WebView, String, String, String, android.webkit.JsPromptResult)",
        "boolean onJsTimeout()",
        "android.view.View getVideoLoadingProgressView()",
        "void onShowCustomView(android.view.View, android.webkit.WebChromeClient$CustomViewCallback)",
        "void onShowCustomView(android.view.View, int, android.webkit.WebChromeClient$CustomViewCallback)",
        "void onHideCustomView()",
        "boolean onShowFileChooser(android.webkit.WebView, android.webkit.ValueCallback, android.webkit.WebChromeClient$FileChooserParams)",
        "void onGeolocationPermissionsShowPrompt(String, android.webkit.GeolocationPermissions$Callback)",
        "void onGeolocationPermissionsHidePrompt()",
        "boolean onCreateWindow(android.webkit.WebView, boolean, boolean, android.os.Message)",
        "void onRequestFocus(android.webkit.WebView)",
        "void onCloseWindow(android.webkit.WebView)",
        "void onPermissionRequest(android.webkit.PermissionRequest)",
        "void onPermissionRequestCanceled(android.webkit.PermissionRequest)",
    };


    private final ClassUtil classUtil;

    public WebChromeClientAdapterFactory(ClassUtil classUtil) {
        this.classUtil = classUtil;
    }

    @Override
    public ClassVisitor createAdapter( ClassVisitor cv) {
        return new TryCatchReportCrashClassAdapter( cv, classUtil, WEB_CHROME_CLIENT_CLASS_NAME, humanReadableMethods );
    }
}
