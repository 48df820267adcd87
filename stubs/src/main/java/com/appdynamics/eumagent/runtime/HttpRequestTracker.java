/*
 * Stand-in for the runtime agent's request tracker (stubs/, see README.md). It keeps what the
 * callback classes give it, and reportDone reports the finished request once, as one line on
 * standard output.
 */
package com.appdynamics.eumagent.runtime;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpRequestTracker {
    private final URL url;
    private String instrumentationSource;
    private Map<String, List<String>> requestHeaderFields;
    private Map<String, List<String>> responseHeaderFields;
    private String statusLine;
    private int responseCode = -1;
    private final Map<String, String> userData = new LinkedHashMap<String, String>();
    private String error;
    private IOException exception;
    private boolean reported;

    HttpRequestTracker(URL url) {
        this.url = url;
    }

    public HttpRequestTracker withInstrumentationSource(String instrumentationSource) {
        this.instrumentationSource = instrumentationSource;
        return this;
    }

    public HttpRequestTracker withRequestHeaderFields(Map<String, List<String>> requestHeaderFields) {
        this.requestHeaderFields = requestHeaderFields;
        return this;
    }

    public HttpRequestTracker withResponseHeaderFields(Map<String, List<String>> responseHeaderFields) {
        this.responseHeaderFields = responseHeaderFields;
        return this;
    }

    public HttpRequestTracker withStatusLine(String statusLine) {
        this.statusLine = statusLine;
        return this;
    }

    public HttpRequestTracker withResponseCode(int responseCode) {
        this.responseCode = responseCode;
        return this;
    }

    public HttpRequestTracker withUserData(String key, String value) {
        userData.put(key, value);
        return this;
    }

    public HttpRequestTracker withError(String error) {
        this.error = error;
        return this;
    }

    public HttpRequestTracker withException(IOException exception) {
        this.exception = exception;
        return this;
    }

    public synchronized void reportDone() {
        if (reported) {
            return;
        }
        reported = true;
        StringBuilder line = new StringBuilder("EUM request: url=").append(url);
        if (exception != null) {
            line.append(" exception=").append(exception);
        } else if (error != null) {
            line.append(" error=").append(error);
        } else {
            line.append(" code=").append(responseCode);
        }
        if (statusLine != null) {
            line.append(" status=").append(statusLine);
        }
        line.append(" source=").append(instrumentationSource)
                .append(" requestHeaders=").append(requestHeaderFields)
                .append(" responseHeaders=").append(responseHeaderFields)
                .append(" userData=").append(userData);
        System.out.println(line);
    }
}
