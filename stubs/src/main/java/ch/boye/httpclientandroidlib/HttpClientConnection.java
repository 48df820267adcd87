/*
 * Stand-in for httpclientandroidlib, which no registry serves (stubs/, see README.md): only the
 * members that the injector's callback classes and its interceptor use.
 */
package ch.boye.httpclientandroidlib;

import java.io.IOException;

public interface HttpClientConnection {
    void sendRequestHeader(HttpRequest request) throws IOException;

    HttpResponse receiveResponseHeader() throws IOException;
}
