/*
 * Holds instrumentation settings: interceptor file names, class exclusion rules and a WebView
 * callback crash reporting flag. Exclusions arrive as dot-separated globs and are converted to
 * slash-separated regexes. Each is stored both as a compiled whole-name pattern and as text. The
 * compiled set always also holds a built-in pattern for fixed HTTP-related class paths. The
 * getters return the live sets, so changes made through them alter this config.
 */
package com.appdynamics.android.bci;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class InstrumentationConfig {
    /**
     * The static initializer runs before any constructor, so the built-in pattern is never null
     * here. It appears in getExclusionPatterns but not in getExclusionStrings.
     */
    public InstrumentationConfig() {
        exclusionPatterns.add(ootbExclusionPattern);
    }

    private Set<String> interceptorFiles =
        new HashSet<String>(Arrays.asList(
                            "okhttp",
                            "httpclientandroidlib"));

    public void addInterceptorFiles(String interceptor) {
        // Null is ignored, and the set drops repeats.
        if (interceptor == null)
            return;
        if (!interceptorFiles.contains(interceptor))
            interceptorFiles.add(interceptor);
    }

    public Set<String> getInterceptorFiles() {
        return interceptorFiles;
    }

    private Set<Pattern> exclusionPatterns = new HashSet<Pattern>();
    private Set<String> exclusionStrings = new HashSet<String>();

    private static final Set<String> ootbExclusionPatternStrings =
        new HashSet<String>(Arrays.asList(
                    "org/apache/http/.*",
                    "java/net/URLConnection/.*",
                    "java/net/HttpURLConnection/.*",
                    "javax/net/ssl/HttpsURLConnection/.*"));

    /**
     * Turns a dotted glob into a regex over slash-separated names. A question mark matches one
     * character, a single star stays within one segment, a double star crosses segments, and a
     * dollar sign is escaped so it matches literally. For example, "com.foo.**" becomes
     * "com/foo/.*" and "com.foo.*" becomes "com/foo/[^/]*". Other regex characters pass through
     * unchanged.
     */
    private String glob2regex(String glob) {
        glob = glob.trim();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < glob.length(); ++i) {
            final char c = glob.charAt(i);
            switch (c) {
            case '?': sb.append('.'); break;
            case '.':
                sb.append('/');
                break;
            case '*':
                // A lone star, or one at the end of the glob, matches only inside a single
                // segment.
                if (i + 1 == glob.length() || glob.charAt(i + 1) !='*') {
                    sb.append("[^/]*");
                    break;
                }
                if (glob.charAt(i + 1) == '*') {
                    sb.append(".*");
                    // Skips the second star so it is not processed again.
                    i += 1;
                }
                break;
            case '$': sb.append("\\$"); break;

            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public void addExcludedClasses(String pattern) {
        if (pattern == null)
            return;

        String regexPattern = glob2regex(pattern);

        // The anchors make the pattern match the whole class name, not just a substring of it.
        final Pattern pat = Pattern.compile("^" + regexPattern + "$");
        exclusionPatterns.add(pat);
        exclusionStrings.add(regexPattern);
    }

    public Set<Pattern> getExclusionPatterns() {
        return exclusionPatterns;
    }

    public Set<String> getExclusionStrings() {
        return exclusionStrings;
    }

    private static Pattern ootbExclusionPattern;
    static {
        // Joins the fixed strings as alternatives inside one anchored group, for example
        // "^(?:a|b)$". The unspecified HashSet order does not change what the alternation matches.
        StringBuilder ootbPattern = new StringBuilder();
        ootbPattern.append("^(?:");
        Boolean first = true;
        for (String pat : ootbExclusionPatternStrings) {
            // The flag puts a bar only between entries, never before the first.
            if (first)
                first = false;
            else
                ootbPattern.append('|');
            ootbPattern.append(pat);
        }
        ootbPattern.append(")$");
        ootbExclusionPattern = Pattern.compile(ootbPattern.toString());
    }

    private boolean webViewCallbackCrashReportingEnabled = false;

    public boolean isWebViewCallbackCrashReportingEnabled() {
        return webViewCallbackCrashReportingEnabled;
    }

    public void setWebViewCallbackCrashReportingEnabled(boolean isEnabled) {
        webViewCallbackCrashReportingEnabled = isEnabled;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("InstrumentationConfig{");
        // Compiled patterns are not printed, only the built-in strings and the converted user
        // exclusion strings.
        sb.append(", interceptorFiles=" + interceptorFiles);
        sb.append(", webViewCallbackCrashReportingEnabled=").append(webViewCallbackCrashReportingEnabled);
        sb.append(", ootbExclusionPatternStrings=").append(ootbExclusionPatternStrings.toString());
        sb.append(", exclusionStrings=").append(exclusionStrings.toString());
        sb.append('}');
        return sb.toString();
    }
}
