/*
 * OkHttp instrumentation splits request tracking across two hook points that share a per-thread
 * tracker. The Enter of Request.Builder.build writes correlation headers and optional traceparent
 * headers into the builder, so every built Request carries them. The Enter of Call.getResponse
 * opens a tracker for the request URL, stores it in the thread-local, and returns it. While it
 * stays stored, the Exit of build adds the headers of any Request built on that thread to the
 * tracker. The Exit or ThrowMe of getResponse then reports the response or the exception and
 * clears the thread-local.
 */
package com.appdynamics.eumagent.runtime.networkrequests;

import com.appdynamics.eumagent.runtime.HttpRequestTracker;
import com.appdynamics.eumagent.runtime.Instrumentation;
import com.appdynamics.eumagent.runtime.ServerCorrelationHeaders;
import com.appdynamics.eumagent.runtime.logging.ADLog;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instrumentation to capture http requests that are made via the OkHttp library
 */
@SuppressWarnings("unused")
public class OkHttp {

    public static final String OKHTTP_INSTRUMENTATION_SOURCE = "AppDynamics.OkHttpClient";

    /**
     * Holds the tracker of the getResponse call in progress on this thread, from its Enter until
     * its Exit or ThrowMe. The Exit of build reads it, so the two hooks are linked only when they
     * run on the same thread.
     */
    private static final ThreadLocal<HttpRequestTracker> threadLocalTracker = new ThreadLocal<HttpRequestTracker>();

    private static Map<String, List<String>> getHeaders(Response response) {
        return headersToMultiMap(response.headers());
    }

    private static Map<String, List<String>> getHeaders(com.squareup.okhttp.Request request) {
        return headersToMultiMap(request.headers());
    }

    private static Map<String, List<String>> headersToMultiMap(Headers headers) {

        // convert to map of list of strings
        Map<String, List<String>> multimap = new HashMap<String, List<String>>();
        // names() gives each distinct header name once, and values() returns all of that name's
        // values, so repeated headers keep every value here.
        Set<String> headerKeys = headers.names();
        for (String headerKey : headerKeys) {
            List<String> headerValues = headers.values(headerKey);
            multimap.put(headerKey, headerValues);
        }

        return multimap;
    }

    public static class Call {

        public static class getResponse {

            /**
             * Creates a tracker and initializes based on the contents of the request
             */
            public static Object Enter(Object _this, Object requestObject, boolean forWebSocket) {
                HttpRequestTracker tracker = null;
                // Declared outside the try so the header step below can reuse the cast request.
                com.squareup.okhttp.Request request = null;
                try {
                    request = (com.squareup.okhttp.Request) requestObject;
                    URL url = request.url();
                    // A request without a URL gets no tracker, so nothing is stored for this
                    // thread and Exit returns early.
                    if (url != null) {
                        tracker = Instrumentation.beginHttpRequest(url);
                        tracker.withInstrumentationSource(OKHTTP_INSTRUMENTATION_SOURCE);
                    }
                } catch (Throwable t) {
                    ADLog.logAgentError("Failed to obtain URL to create tracker.", t);
                }

                try {
                    if (tracker != null) {
                        // Stored before the header conversion, so the tracker stays registered and
                        // is still returned even if conversion throws.
                        threadLocalTracker.set(tracker);
                        Map<String, List<String>> headersMap = getHeaders(request);
                        tracker.withRequestHeaderFields(headersMap);
                    }
                } catch (Throwable t) {
                    ADLog.logAgentError("Failed to transfer headers to tracker.", t);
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
                                    boolean forWebSocket) {
                try {
                    HttpRequestTracker tracker = (HttpRequestTracker) scratchObject;
                    if (tracker == null) {
                        return;
                    }

                    // remove from threadLocalTracker
                    threadLocalTracker.remove();

                    // The thread-local is cleared before this check. A call that returns no
                    // response therefore leaves no tracker on the thread, but it is not reported
                    // done.
                    if (returnedObject == null) {
                        return;
                    }

                    com.squareup.okhttp.Request request = (com.squareup.okhttp.Request) requestObject;
                    Response response = (Response) returnedObject;

                    int statusCode = response.code();
                    String statusMessage = null;

                    // The message is kept only for codes 400 and above. A 500 reports the server's
                    // message, while a 204 passes a null status line.
                    if (statusCode >= 400) {
                        statusMessage = response.message();
                    }

                    tracker
                            .withStatusLine(statusMessage)
                            .withResponseCode(statusCode);

                    Map<String, List<String>> headersMap = getHeaders(response);

                    // Trace values are read from the request's own headers, which the Enter of
                    // build set, so they match what was sent. request.header gives null when a
                    // header is absent.
                    if (Instrumentation.isTraceparentHeaderEnabled) {
                        tracker.withUserData("traceparent", request.header("traceparent"))
                            .withUserData("trace-id", request.header("trace-id"));
                    }

                    tracker
                            .withResponseHeaderFields(headersMap)
                            .reportDone();
                } catch (Throwable t) {
                    ADLog.logAgentError("Failed to collect response data.", t);
                }
            }

            /**
             * Reports an exception if one is thrown
             */
            public static void ThrowMe(Object _this, Object scratchObject, IOException ioe) {
                try {
                    HttpRequestTracker tracker = (HttpRequestTracker) scratchObject;
                    if (tracker == null) {
                        return;
                    }

                    // Finishes the tracker with the exception. The thread-local is cleared only
                    // after that call.
                    tracker.withException(ioe).reportDone();

                    // remove from threadLocalTracker
                    threadLocalTracker.remove();
                } catch (Throwable t) {
                    ADLog.logAgentError("Failed to report exception.", t);
                }
            }
        }
    }

    public static class Request {

        public static class Builder {

            public static class build {

                /**
                 * Add correlation headers
                 */
                public static Object Enter(Object _this) {

                    // Added to every built request once initialization has started, whether or not
                    // a call is being tracked.
                    if (Instrumentation.initializationStarted) {
                        try {
                            com.squareup.okhttp.Request.Builder builder = (com.squareup.okhttp.Request.Builder) _this;
                            Map<String, List<String>> serverCorrelationHeaders = ServerCorrelationHeaders.generate();

                            // builder.header replaces earlier values of the same name. For a key
                            // with several generated values only the last one survives, and
                            // building the same builder again does not duplicate them.
                            for (Map.Entry<String, List<String>> header : serverCorrelationHeaders.entrySet()) {
                                for (String value : header.getValue()) {
                                    builder.header(header.getKey(), value);
                                }
                            }

                            if (Instrumentation.isTraceparentHeaderEnabled) {
                                List<String> headerValues = ServerCorrelationHeaders.generateTraceParentHeaderValue();
                                for (String value : headerValues) {
                                    builder.header("traceparent", value);

                                    // extract trace-id from traceparent <version>-<trace-id>-<parent-id>-<flags>
                                    String traceId = value.split("-")[1];
                                    // For a value a-b-c-d, index 1 of the split is b. That part is
                                    // set as its own trace-id header.
                                    builder.header("trace-id", traceId);
                                }
                            }
                        } catch (Throwable t) {
                            ADLog.logAgentError("Failed to add correlation headers.", t);
                        }
                    }

                    // No scratch object is needed, because Exit finds the tracker through the
                    // thread-local.
                    return null;
                }

                /**
                 * Adds request headers to the tracker
                 */
                public static void Exit(Object _this, Object returnedObject, Object scratchObject) {
                    try {
                        // Null unless a getResponse call is in progress on this thread, so
                        // requests built outside such a call are not recorded.
                        HttpRequestTracker tracker = threadLocalTracker.get();
                        if (tracker == null) {
                            return;
                        }

                        // The returned Request already carries the headers that Enter wrote into
                        // the builder.
                        com.squareup.okhttp.Request request = (com.squareup.okhttp.Request) returnedObject;
                        Map<String, List<String>> headersMap = getHeaders(request);
                        tracker.withRequestHeaderFields(headersMap);
                    } catch (Throwable t) {
                        ADLog.logAgentError("Failed to add request headers.", t);
                    }
                }
            }
        }
    }
}
