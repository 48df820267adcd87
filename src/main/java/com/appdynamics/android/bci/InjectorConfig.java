/*
 * Holds the instrumentation settings: interceptor names, class include and exclude patterns, and
 * the WebView crash-capture flag. Class patterns are given as globs over dotted names and turned
 * into anchored regexes over slash-separated names, and both the compiled Pattern and its regex
 * text are kept. Every new instance starts with the interceptors okhttp and httpclientandroidlib
 * and with one built-in exclusion pattern. equals and hashCode cover every instance set and the
 * flag.
 */
package com.appdynamics.android.bci;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * InjectorConfig represents configuration options available to control BCI instrumentation
 * via APIs
 */

public class InjectorConfig implements Serializable {

    private static final long serialVersionUID = -5124028465010634779L;

    public InjectorConfig() {
        // Instance field initializers run before this body, so exclusionPatterns already exists
        // here; every instance therefore carries the built-in pattern.
        this.exclusionPatterns.add(ootbExclusionPattern);
    }

    /**
     * Raw HashSet, seeded with the same two names on every instance.
     */
    private Set<String> interceptorFiles = new HashSet(Arrays.asList("okhttp", "httpclientandroidlib"));

    public void addInterceptorFiles(String file) {
        if (file == null) {
            return;
        }
        // Null is ignored, and adding a name that is already present leaves the set unchanged.
        if (!this.interceptorFiles.contains(file)) {
            this.interceptorFiles.add(file);
        }
    }
    /**
     * Returns the field itself, so callers can change it.
     */
    public Set<String> getInterceptorFiles() {
        return interceptorFiles;
    }

    private Set<Pattern> exclusionPatterns = new HashSet<>();

    /**
     * Holds the regex text of user exclusions only; the built-in pattern is never added here.
     */
    private Set<String> exclusionStrings = new HashSet<>();

    private Set<Pattern> inclusionPatterns = new HashSet<>();

    private Set<String> inclusionStrings = new HashSet<>();

    /**
     * Slash-separated names that must match a whole name; each ends in .* so it covers everything
     * under its prefix.
     */
    private static final Set<String> ootbExclusionPatternStrings = new HashSet<String>(
            Arrays.asList(
                    "org/apache/http/.*",
                    "java/net/URLConnection/.*",
                    "java/net/HttpURLConnection/.*",
                    "javax/net/ssl/HttpsURLConnection/.*",
                    "com/google/firebase/.*")
    );
    /**
     * Built once by the static block below and shared by all instances.
     */
    private static Pattern ootbExclusionPattern;

    static {
        // Joins the built-in strings into one anchored alternation of the form ^(?:a|b|...)$; the
        // set's iteration order decides the order of the alternatives, which does not change what
        // fully matches.
        StringBuilder ootbPattern = new StringBuilder();
        ootbPattern.append("^(?:");
        Boolean first = true;
        for (String pat: ootbExclusionPatternStrings) {
            if (first) {
                first = false;
            } else {
                ootbPattern.append('|');
            }
            ootbPattern.append(pat);
        }
        ootbPattern.append(")$");
        ootbExclusionPattern = Pattern.compile(ootbPattern.toString());
    }

    /**
     * A single * matches within one segment, ** matches across segments, ? matches one character,
     * . becomes /, $ is escaped, and any other character is copied as is. For example,
     * com.example.** becomes com/example/.* and com.foo.*$Inner becomes com/foo/[^/]*\$Inner.
     */
    private String glob2regex(String glob) {
        glob = glob.trim();
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<glob.length(); i++) {
            char c = glob.charAt(i);
            switch(c) {
                case '*':
                    if (i+1 == glob.length() || glob.charAt(i+1) != '*') {
                        sb.append("[^/]*");
                    } else {
                        assert (glob.charAt(i + 1) == '*');
                        sb.append(".*");
                        i++;
                    }
                    break;
                case '.':
                    sb.append('/');
                    break;
                case '?':
                    sb.append('.');
                    break;
                case '$':
                    sb.append("\\$");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    public void addExcludedClasses(String pattern) {
        if (pattern == null) {
            return;
        }
        String regexPattern = glob2regex(pattern);
        // Anchored at both ends, so the pattern must match the whole name; a regex that does not
        // compile throws PatternSyntaxException.
        Pattern pat = Pattern.compile("^" + regexPattern + "$");
        this.exclusionPatterns.add(pat);
        this.exclusionStrings.add(regexPattern);
    }

    public void addIncludedClasses(String pattern) {
        if (pattern == null) {
            return;
        }
        String regexPattern = glob2regex(pattern);
        Pattern pat = Pattern.compile("^" + regexPattern + "$");
        this.inclusionPatterns.add(pat);
        this.inclusionStrings.add(regexPattern);
    }

    public Set<Pattern> getExclusionPatterns() {
        return exclusionPatterns;
    }

    public Set<String> getExclusionStrings() {
        return exclusionStrings;
    }

    public Set<Pattern> getInclusionPatterns() {
        return inclusionPatterns;
    }

    public Set<String> getInclusionStrings() {
        return inclusionStrings;
    }

    private boolean webViewCallbackCrashReportingEnabled = false;

    public boolean isWebViewCallbackCrashReportingEnabled() {
        return webViewCallbackCrashReportingEnabled;
    }

    public void setWebViewCallbackCrashReportingEnabled(boolean enable) {
        webViewCallbackCrashReportingEnabled = enable;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("InjectorConfig{");
        sb.append(", interceptorFiles=" + interceptorFiles);
        sb.append(", webViewCallbackCrashReportingEnabled=").append(webViewCallbackCrashReportingEnabled);
        sb.append(", ootbExclusionPatternStrings=").append(ootbExclusionPatternStrings.toString());
        sb.append(", exclusionStrings=").append(exclusionStrings.toString());
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InjectorConfig that = (InjectorConfig) o;
        // Pattern does not override equals, so the pattern sets compare by instance: two configs
        // that compile the same glob separately are unequal, while the shared built-in pattern
        // always matches.
        return webViewCallbackCrashReportingEnabled == that.webViewCallbackCrashReportingEnabled &&
                Objects.equals(interceptorFiles, that.interceptorFiles) &&
                Objects.equals(exclusionPatterns, that.exclusionPatterns) &&
                Objects.equals(exclusionStrings, that.exclusionStrings) &&
                Objects.equals(inclusionPatterns, that.inclusionPatterns) &&
                Objects.equals(inclusionStrings, that.inclusionStrings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(interceptorFiles, exclusionPatterns, exclusionStrings, inclusionPatterns, inclusionStrings, webViewCallbackCrashReportingEnabled);
    }
}
