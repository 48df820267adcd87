/*
 * Stand-in for httpclientandroidlib, which no registry serves (stubs/, see README.md): only the
 * members that the injector's callback classes and its interceptor use.
 */
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.HttpRequest;

import java.net.URI;

public interface HttpUriRequest extends HttpRequest {
    URI getURI();
}
