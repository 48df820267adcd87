/*
 * Checks the okhttp interceptor. The Ant example build rewrites the app classes and the okhttp and
 * okio jars while leaving the stubs jar out. OkApp then runs against a local MockWebServer and a
 * closed port. Each request that reaches the server must carry the correlation headers exactly
 * once, with trace-id matching the traceparent's trace id. There must be exactly one report per
 * call, and the build log must list ApplicationInterceptorChain but no getResponse entry.
 */
package com.appdynamics.android.bci.interceptors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appdynamics.android.Sandbox;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.tools.ant.types.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An app and the okhttp jar rewritten by the Ant task, then run against a local server.
 */
public class OkHttpInterceptorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * main sets both runtime flags, then sends a GET, a POST with the 2-byte body "hi", and a GET
     * to args[1] that is expected to fail and is caught.
     */
    static final String APP = "package app;\n"
            + "import com.appdynamics.eumagent.runtime.Instrumentation;\n"
            + "import com.squareup.okhttp.*;\n"
            + "public class OkApp {\n"
            + "  public static void main(String[] args) throws Exception {\n"
            + "    Instrumentation.initializationStarted = true;\n"
            + "    Instrumentation.isTraceparentHeaderEnabled = true;\n"
            + "    OkHttpClient client = new OkHttpClient();\n"
            + "    System.out.println(\"app got \" + client.newCall(new Request.Builder().url(args[0]).build()).execute().code());\n"
            + "    Request post = new Request.Builder().url(args[0]).post(RequestBody.create(MediaType.parse(\"text/plain\"), \"hi\")).build();\n"
            + "    System.out.println(\"app got \" + client.newCall(post).execute().code());\n"
            + "    try {\n"
            + "      client.newCall(new Request.Builder().url(args[1]).build()).execute();\n"
            + "    } catch (java.io.IOException e) {\n"
            + "      System.out.println(\"app caught \" + e);\n"
            + "    }\n"
            + "  }\n"
            + "}\n";

    @Test
    public void requestsCarryCorrelationHeadersAndAreReportedOnce() throws Exception {
        String okhttp = Sandbox.jarOf("com/squareup/okhttp/Call.class");
        String okio = Sandbox.jarOf("okio/Okio.class");
        File classes = tmp.newFolder("classes");
        // The okhttp, okio and stubs jars are joined with Sandbox.SEP into one classpath string.
        Sandbox.compile(classes, okhttp + Sandbox.SEP + okio + Sandbox.SEP + Sandbox.stubsJar(), APP);
        File out = new File(tmp.getRoot(), "bci");
        // Properties are given as name/value pairs. After the build, the "app.jars" reference is
        // read back as an Ant Path and used as the classpath of the rewritten jars; the stubs jar
        // is named as excluded.jar.
        Path outputs = (Path) Sandbox.antExample(new StringBuilder(), "classes.dir", classes.getPath(),
                "app.jars", okhttp + Sandbox.SEP + okio + Sandbox.SEP + Sandbox.stubsJar(),
                "excluded.jar", Sandbox.stubsJar(), "out.dir", out.getPath()).getReference("app.jars");

        // Responses are served in order: the GET gets "got it" with the default 200, and the POST
        // gets 201.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("got it"));
        server.enqueue(new MockResponse().setResponseCode(201));
        server.start();
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so the third call gets a ConnectException.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String url = server.url("/items").toString();
        String closedUrl = "http://127.0.0.1:" + closedPort + "/";
        Sandbox.Result app = Sandbox.run(Collections.<String>emptyList(),
                classes + Sandbox.SEP + outputs, "app.OkApp", url, closedUrl);
        // Shutting down after the run still leaves the recorded requests available to takeRequest.
        server.shutdown();

        for (String line : new String[]{"app got 200", "app got 201", "app caught java.net.ConnectException"}) {
            assertTrue(app.toString(), app.out.contains(line));
        }
        // Only two requests reach the server, because the third never connects.
        for (int i = 0; i < 2; i++) {
            RecordedRequest request = server.takeRequest();
            assertEquals(1, request.getHeaders().values("eum-request-id").size());
            assertEquals(1, request.getHeaders().values("traceparent").size());
            // traceparent is dash-separated and field [1] is the trace id; the trace-id header
            // must hold exactly that one value.
            assertEquals(Collections.singletonList(request.getHeader("traceparent").split("-")[1]),
                    request.getHeaders().values("trace-id"));
        }
        // Three reports: two responses and one connection failure, none counted twice.
        assertEquals(app.out, 3, app.out.split("EUM request: ", -1).length - 1);
        assertTrue(app.out, app.out.contains("EUM request: url=" + url + " code=200 source=AppDynamics.OkHttpClient"));
        assertTrue(app.out, app.out.contains("EUM request: url=" + url + " code=201 source=AppDynamics.OkHttpClient"));
        assertTrue(app.out, app.out.contains("EUM request: url=" + closedUrl + " exception=java.net.ConnectException"));
        // "got it" is 6 bytes, so the first response's Content-Length of 6 must appear in the
        // output.
        assertTrue(app.out, app.out.contains("Content-Length=[6]"));

        String log = new String(Files.readAllBytes(new File(out, "appdynamics_eum_android_bci.log").toPath()));
        // The out folder's log must list ApplicationInterceptorChain under the "\t\t - " entries
        // and must not list getResponse.
        assertTrue(log, log.contains("\t\t - com.squareup.okhttp.Call$ApplicationInterceptorChain"));
        assertFalse(log, log.contains("\t\t - getResponse"));
    }
}
