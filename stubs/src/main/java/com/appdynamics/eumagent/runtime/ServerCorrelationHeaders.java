/*
 * Stand-in for the runtime agent's correlation headers (stubs/, see README.md): a new random
 * request id for every request, and W3C traceparent values (version-traceid-parentid-flags) with
 * random ids.
 */
package com.appdynamics.eumagent.runtime;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ServerCorrelationHeaders {
    private static final SecureRandom random = new SecureRandom();

    public static Map<String, List<String>> generate() {
        Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
        headers.put("eum-request-id", Collections.singletonList(UUID.randomUUID().toString()));
        return headers;
    }

    public static List<String> generateTraceParentHeaderValue() {
        return Collections.singletonList("00-" + randomHex(16) + "-" + randomHex(8) + "-01");
    }

    private static String randomHex(int bytes) {
        byte[] id = new byte[bytes];
        random.nextBytes(id);
        StringBuilder hex = new StringBuilder();
        for (byte b : id) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
