/*
 * Stand-in for httpclientandroidlib, which no registry serves (stubs/, see README.md): only the
 * members that the injector's callback classes and its interceptor use.
 */
package ch.boye.httpclientandroidlib;

public interface HttpRequest {
    void addHeader(String name, String value);

    Header[] getAllHeaders();

    Header getFirstHeader(String name);
}
