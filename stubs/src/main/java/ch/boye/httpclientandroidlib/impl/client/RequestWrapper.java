/*
 * Stand-in for httpclientandroidlib, which no registry serves (stubs/, see README.md): only the
 * members that the injector's callback classes and its interceptor use.
 */
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a request with a header list of its own, starting from the original's headers.
 */
public class RequestWrapper implements HttpRequest {
    private final HttpRequest original;
    private final List<Header> headers = new ArrayList<Header>();

    public RequestWrapper(HttpRequest original) {
        this.original = original;
        for (Header header : original.getAllHeaders()) {
            addHeader(header.getName(), header.getValue());
        }
    }

    public HttpRequest getOriginal() {
        return original;
    }

    public void addHeader(final String name, final String value) {
        headers.add(new Header() {
            public String getName() {
                return name;
            }

            public String getValue() {
                return value;
            }
        });
    }

    public Header[] getAllHeaders() {
        return headers.toArray(new Header[0]);
    }

    public Header getFirstHeader(String name) {
        for (Header header : headers) {
            if (header.getName().equalsIgnoreCase(name)) {
                return header;
            }
        }
        return null;
    }
}
