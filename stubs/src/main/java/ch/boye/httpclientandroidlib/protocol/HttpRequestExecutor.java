/*
 * Stand-in for httpclientandroidlib, which no registry serves (stubs/, see README.md): only the
 * members that the injector's callback classes and its interceptor use.
 */
package ch.boye.httpclientandroidlib.protocol;

import ch.boye.httpclientandroidlib.HttpClientConnection;
import ch.boye.httpclientandroidlib.HttpRequest;
import ch.boye.httpclientandroidlib.HttpResponse;

import java.io.IOException;

public class HttpRequestExecutor {
    /**
     * Hands the request to the connection and returns the connection's response.
     */
    public HttpResponse execute(HttpRequest request, HttpClientConnection conn, HttpContext context)
            throws IOException {
        conn.sendRequestHeader(request);
        return conn.receiveResponseHeader();
    }
}
