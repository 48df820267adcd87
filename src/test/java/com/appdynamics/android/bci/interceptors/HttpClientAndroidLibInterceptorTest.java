/*
 * Checks the httpclientandroidlib interceptor end to end. LibApp is compiled against the stubs
 * jar; it implements the request, connection, response, status line and context interfaces itself,
 * so one object fills every role passed to HttpRequestExecutor.execute. The command-line tool
 * rewrites the classes folder, then LibApp runs with the stubs jar on its classpath. Its stdout
 * must show an injected request header, one report for the 204 call, one for the failing call, and
 * no other report.
 */
package com.appdynamics.android.bci.interceptors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appdynamics.android.Sandbox;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An app calling HttpRequestExecutor.execute, rewritten by the command line tool and run with the
 * library and runtime stand-ins.
 */
public class HttpClientAndroidLibInterceptorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * With broken set, sendRequestHeader throws IOException. Otherwise it prints every header it
     * was handed, so headers added by rewritten code show up on stdout. main sets
     * initializationStarted, makes one good call, then one failing call whose exception it catches
     * and prints.
     */
    static final String APP = "package app;\n"
            + "import ch.boye.httpclientandroidlib.*;\n"
            + "import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;\n"
            + "import ch.boye.httpclientandroidlib.impl.client.RequestWrapper;\n"
            + "import ch.boye.httpclientandroidlib.protocol.*;\n"
            + "import com.appdynamics.eumagent.runtime.Instrumentation;\n"
            + "import java.io.IOException;\n"
            + "import java.net.URI;\n"
            + "public class LibApp implements HttpUriRequest, HttpClientConnection, HttpResponse, StatusLine, HttpContext {\n"
            + "  final boolean broken;\n"
            + "  LibApp(boolean broken) { this.broken = broken; }\n"
            + "  public URI getURI() { return URI.create(\"http://example.test/items\"); }\n"
            + "  public void addHeader(String name, String value) { }\n"
            + "  public Header[] getAllHeaders() { return new Header[0]; }\n"
            + "  public Header getFirstHeader(String name) { return null; }\n"
            + "  public void sendRequestHeader(HttpRequest request) throws IOException {\n"
            + "    if (broken) throw new IOException(\"connection reset\");\n"
            + "    for (Header h : request.getAllHeaders()) System.out.println(\"sent \" + h.getName() + \": \" + h.getValue());\n"
            + "  }\n"
            + "  public HttpResponse receiveResponseHeader() { return this; }\n"
            + "  public StatusLine getStatusLine() { return this; }\n"
            + "  public int getStatusCode() { return 204; }\n"
            + "  public String getReasonPhrase() { return \"No Content\"; }\n"
            + "  static int execute(boolean broken) throws IOException {\n"
            + "    LibApp app = new LibApp(broken);\n"
            + "    return new HttpRequestExecutor().execute(new RequestWrapper(app), app, app).getStatusLine().getStatusCode();\n"
            + "  }\n"
            + "  public static void main(String[] args) throws Exception {\n"
            + "    Instrumentation.initializationStarted = true;\n"
            + "    System.out.println(\"app got \" + execute(false));\n"
            + "    try {\n"
            + "      execute(true);\n"
            + "    } catch (IOException e) {\n"
            + "      System.out.println(\"app caught \" + e.getMessage());\n"
            + "    }\n"
            + "  }\n"
            + "}\n";

    @Test
    public void requestsCarryCorrelationHeadersAndAreReported() throws Exception {
        File classes = tmp.newFolder("classes");
        // Only the stubs jar is needed to compile: it supplies the library types and the
        // Instrumentation class the app imports.
        Sandbox.compile(classes, Sandbox.stubsJar(), APP);
        // Both jars follow the classes folder as classpath entries for the rewrite; the tool must
        // exit 0 and name the httpclientandroidlib feature.
        Sandbox.Result tool = Sandbox.injector(tmp.newFolder(), classes.getPath(), Sandbox.stubsJar(), Sandbox.androidJar());
        assertEquals(tool.toString(), 0, tool.exitCode);
        assertTrue(tool.out, tool.out.contains("Network calls using httpclientandroidlib"));

        // The rewritten classes run with the stubs jar only; the "EUM request:" lines asserted
        // below come from this run.
        Sandbox.Result app = Sandbox.run(Collections.<String>emptyList(), classes + Sandbox.SEP + Sandbox.stubsJar(), "app.LibApp");

        // This line is printed by sendRequestHeader itself, so the header was added to the request
        // before it was sent.
        assertTrue(app.toString(), app.out.contains("sent eum-request-id: "));
        assertTrue(app.out.contains("app got 204"));
        assertTrue(app.out.contains("EUM request: url=http://example.test/items code=204 source=AppDynamics.HttpClientAndroidLib"));
        // The failing call is reported with its exception text, and the app still catches the
        // IOException afterwards.
        assertTrue(app.out.contains("EUM request: url=http://example.test/items exception=java.io.IOException: connection reset"));
        assertTrue(app.out.contains("app caught connection reset"));
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts
        // occurrences; "x EUM request: a EUM request: b" gives 3 pieces, that is 2 reports, one
        // per call.
        assertEquals(2, app.out.split("EUM request: ", -1).length - 1);
    }
}
