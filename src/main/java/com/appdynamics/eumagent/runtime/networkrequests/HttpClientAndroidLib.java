/*
 * Hooks around httpclientandroidlib's request executor report each outgoing request to the agent.
 * Enter writes correlation headers and optional traceparent headers onto the request, opens an
 * HttpRequestTracker for the original request's URI, records the request headers, and returns the
 * tracker as the scratch object. Exit receives that tracker back and reports the status code,
 * reason phrase and response headers; ThrowMe reports an IOException on the same tracker. Most
 * steps sit in their own try/catch that logs through ADLog, so agent errors are recorded instead
 * of being thrown into the host request. Request and response headers both go through one helper
 * that builds a name-to-values map.
 */
package com.appdynamics.eumagent.runtime.networkrequests;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpRequest;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.StatusLine;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.impl.client.RequestWrapper;

import com.appdynamics.eumagent.runtime.HttpRequestTracker;
import com.appdynamics.eumagent.runtime.Instrumentation;
import com.appdynamics.eumagent.runtime.ServerCorrelationHeaders;
import com.appdynamics.eumagent.runtime.logging.ADLog;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instrumentation to capture http requests that are made via httpclientandroidlib - ch.boye.httpclientandroidlib
 */
@SuppressWarnings("unused")
public class HttpClientAndroidLib {

    /**
     * Tag passed to withInstrumentationSource so that reported requests are attributed to this
     * hook and not to another client library's.
     */
    public static final String HTTP_CLIENT_ANDROID_LIB_INSTRUMENTATION_SOURCE = "AppDynamics.HttpClientAndroidLib";

    private static Map<String, List<String>> getHeaders(HttpResponse response) {
        return headersToMultiMap(response.getAllHeaders());

    }

    private static Map<String, List<String>> getHeaders(HttpRequest request) {
        return headersToMultiMap(request.getAllHeaders());
    }

    /**
     * Each header becomes a single-element list keyed by its name. Because put replaces, a name
     * that appears twice (for example two Set-Cookie headers) keeps only its last value. An empty
     * array gives an empty map.
     */
    private static Map<String, List<String>> headersToMultiMap(Header[] headers) {
        Map<String, List<String>> multimap = new HashMap<String, List<String>>();

        for (Header header : headers) {
            String headerKey = header.getName();
            String headerValue = header.getValue();
            multimap.put(headerKey, Collections.singletonList(headerValue));
        }
        return multimap;
    }


    public static class protocol {

        public static class HttpRequestExecutor {

            public static class execute {

                /**
                 * Instruments HttpRequestExecutor#execute(HttpRequest request, HttpClientConnection conn, HttpContext context) to add AppD headers to the request, and reports back the response headers and status code
                 */
                public static Object Enter(Object _this,
                                           Object requestObject,
                                           Object connObject,
                                           Object contextObject) {
                    // Stays null if the URL cannot be resolved; a null return makes Exit skip
                    // reporting.
                    HttpRequestTracker tracker = null;

                    // only instrument requests with HttpRequest, HttpClientConnection/HttpConnection, and HttpContext objects as parameters
                    if (requestObject == null || connObject == null || contextObject == null) {
                        return null;
                    }

                    // Headers are added only once agent initialization has started. The tracking
                    // steps below run whatever this flag is.
                    if (Instrumentation.initializationStarted) {
                        try {
                            HttpRequest request = (HttpRequest) requestObject;
                            // Every value of every generated header is appended with addHeader, so
                            // a key with several values produces several header lines.
                            Map<String, List<String>> serverCorrelationHeaders = ServerCorrelationHeaders.generate();

                            for (Map.Entry<String, List<String>> header : serverCorrelationHeaders.entrySet()) {
                                for (String value : header.getValue()) {
                                    request.addHeader(header.getKey(), value);
                                }
                            }

                            if (Instrumentation.isTraceparentHeaderEnabled) {
                                List<String> headerValues = ServerCorrelationHeaders.generateTraceParentHeaderValue();
                                for (String value : headerValues) {
                                    request.addHeader("traceparent", value);

                                    // extract trace-id from traceparent <version>-<trace-id>-<parent-id>-<flags>
                                    String traceId = value.split("-")[1];
                                    // For a value shaped a-b-c-d, split gives four parts and index
                                    // 1 is b. That part is also sent as its own trace-id header.
                                    request.addHeader("trace-id", traceId);
                                }
                            }
                        } catch (Throwable t) {
                            ADLog.logAgentError("Failed to add correlation headers.", t);
                        }
                    }

                    // Headers are injected before the tracker is opened, so the request-header
                    // snapshot taken below already includes them.
                    try {
                        // The URL is read from the original request behind the wrapper. If the
                        // request is not a RequestWrapper, the cast fails, the error is logged,
                        // and the request goes untracked.
                        RequestWrapper requestWrapper = (RequestWrapper) requestObject;
                        HttpUriRequest originalRequest = (HttpUriRequest) requestWrapper.getOriginal();
                        URI uri = originalRequest.getURI();
                        URL url = uri.toURL();
                        tracker = Instrumentation.beginHttpRequest(url);
                        tracker.withInstrumentationSource(HTTP_CLIENT_ANDROID_LIB_INSTRUMENTATION_SOURCE);
                    } catch (Throwable t) {
                        ADLog.logAgentError("Failed to obtain URL to create tracker.", t);
                    }

                    try {
                        if (tracker != null) {
                            HttpRequest request = (HttpRequest) requestObject;
                            // Runs only when a tracker exists. The recorded headers include the
                            // correlation and trace headers added above.
                            tracker.withRequestHeaderFields(getHeaders(request));
                        }
                    } catch (Throwable t) {
                        ADLog.logAgentError("Failed to transfer headers to tracker", t);
                    }

                    return tracker;
                }

                /**
                 * Reports the response headers and status code
                 */
                public static void Exit(Object _this,
                                        Object returnedObject,
                                        Object scratchObject,
                                        Object requestObject,
                                        Object connObject,
                                        Object contextObject) {
                    // A null scratch object means Enter created no tracker, so there is nothing to
                    // report.
                    if (scratchObject == null) {
                        return;
                    }

                    HttpRequestTracker tracker = (HttpRequestTracker) scratchObject;

                    try {
                        // A null response is reported as an aborted request, and the tracker is
                        // finished there.
                        if (returnedObject == null) {
                            tracker.withError("Request aborted").reportDone();
                            return;
                        }
                    } catch (Throwable t) {
                        ADLog.logAgentError("Failed to report aborted request.", t);
                        return;                        
                    }

                    // Left null if conversion fails, so the status code can still be reported
                    // without headers.
                    Map<String, List<String>> headers = null;
                    try {
                        HttpResponse response = (HttpResponse) returnedObject;
                        headers = getHeaders(response);
                    } catch (Throwable t) {
                        ADLog.logAgentError("Failed to collect response headers.", t);
                    }

                    try {
                        HttpResponse response = (HttpResponse) returnedObject;
                        StatusLine statusLine = response.getStatusLine();
                        int statusCode = statusLine.getStatusCode();
                        String statusMessage = null;

                        // The reason phrase is kept only for codes 400 and above. A 404 reports
                        // its phrase, while a 200 passes a null status line.
                        if (statusCode >= 400) {
                            statusMessage = statusLine.getReasonPhrase();
                        }

                        // The trace values are read back from the request headers that Enter
                        // added, so each reported value matches the one that was sent; a request
                        // that Enter left without them is reported without them.
                        if (Instrumentation.isTraceparentHeaderEnabled) {
                            HttpRequest request = (HttpRequest) requestObject;
                            // Enter adds trace-id and traceparent together. If the trace-id lookup
                            // throws, the catch below logs it and the tracker is not reported
                            // done.
                            Header traceparent = request.getFirstHeader("traceparent");
                            if (traceparent != null) {
                                tracker.withUserData("traceparent", traceparent.getValue())
                                    .withUserData("trace-id", request.getFirstHeader("trace-id").getValue());
                            }
                        }

                        // reportDone finishes the tracker. It is reached only when every read
                        // above has succeeded.
                        tracker.withStatusLine(statusMessage)
                                .withResponseCode(statusCode)
                                .withResponseHeaderFields(headers)
                                .reportDone();
                    } catch (Throwable t) {
                        ADLog.logAgentError("Failed to collect response data.", t);
                    }
                }

                /**
                 * Reports an exception if one is thrown
                 */
                public static void ThrowMe(Object _this, Object scratchObject, IOException t) {

                    // Finishes the tracker that Enter returned, using the thrown exception in
                    // place of a response.
                    HttpRequestTracker tracker = (HttpRequestTracker) scratchObject;

                    try {
                        tracker.withException(t).reportDone();
                    } catch (Throwable internalError) {
                        ADLog.logAgentError("Failed to report exception.", internalError);
                    }
                }
            }
        }
    }
}
