/*
 * Collects statistics during an instrumentation run and logs them as a report. A static registry
 * maps feature names to a type and a description. The shared instance from getDefaultInstance
 * records which classes received each feature, which classes failed and how many were visited.
 * printSummary reads those sets, counts the features that have classes, warns when no NET feature
 * was used and lists the classes per feature at debug level. BCILogger must be set before
 * printSummary is called.
 */
package com.appdynamics.android.logging;

import com.appdynamics.android.util.BuildUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BCIRunSummary {

    /**
     * Only addFeature can create one, since the constructor is private. The type decides whether
     * the feature counts in the network check of printSummary.
     */
    public static class Feature {
        public static enum Type{NET, UI, OTHER};
        private final String name;
        private final String desc;
        private final Type type;

        private Feature(Type type, String name, String desc) {
            this.name = name;
            this.desc = desc;
            this.type = type;
        }
    }

    private int classCount;
    private final Set<String> failedClasses = new HashSet<String>();
    private final HashMap<String, Set<String>> featureClasses =
            new HashMap<String, Set<String>>();
    private static final BCIRunSummary summary = new BCIRunSummary();
    /**
     * Filled by the static block below. Iterating this HashMap has no fixed order, so features
     * appear in the report in an unspecified order.
     */
    private static final HashMap<String, Feature> featureMap = new HashMap<String, Feature>();

    public static final String APACHE_HTTP = "APACHE_HTTP";
    public static final String URL_HTTP = "URL_HTTP";
    public static final String ANR = "ANR";
    public static final String INFO_POINT = "INFO_POINT";
    public static final String DYNAMIC_INFO_POINTS = "DYNAMIC_INFO_POINTS";
    public static final String CRASH_REPORTING = "CRASH_REPORTING";
    public static final String JS_INJECTION = "JS_INJECTION";
    public static final String VIEW = "VIEW";
    public static final String VIEW_GROUP = "VIEW_GROUP";
    public static final String NAV_HOST = "NAV_HOST";


    static {
        addFeature(Feature.Type.NET, APACHE_HTTP, "Network calls using apache's HttpClient");
        addFeature(Feature.Type.NET, URL_HTTP, "Network calls using java.net.HttpURLConnection");
        addFeature(Feature.Type.OTHER, ANR, "Detect Application not responding");
        addFeature(Feature.Type.OTHER, INFO_POINT, "Info points reported statically");
        addFeature(Feature.Type.OTHER, DYNAMIC_INFO_POINTS, "Classes for which infopoints can be defined at runtime");
        addFeature(Feature.Type.OTHER, CRASH_REPORTING, "Automatically report app crashes");
        addFeature(Feature.Type.OTHER, JS_INJECTION, "Inject JS agent into WebView");

        addFeature(Feature.Type.UI, VIEW, "Detect calls from View");
        addFeature(Feature.Type.UI, VIEW_GROUP, "Detect calls from ViewGroup");
        addFeature(Feature.Type.UI, NAV_HOST, "Detect calls from Nav host");

    }

    /**
     * Registering the same name again replaces the earlier entry.
     */
    public static void addFeature(Feature.Type type, String name, String desc) {
        Feature f = new Feature(type, name, desc);
        featureMap.put(name, f);
    }

    public static BCIRunSummary getDefaultInstance() {
        return summary;
    }


    /**
     * Class names are stored with slashes turned into dots, so "com/a/B" is recorded as "com.a.B".
     * Adding the same class twice to one feature keeps one entry. Names missing from featureMap
     * are still recorded and listed in the debug output, but they are not counted as discovered
     * features.
     */
    public void featureInjected(String f, String className) {
        Set<String> classes = featureClasses.get(f);
        if (classes == null) {
            featureClasses.put(f, classes = new HashSet<String>());
        }
        classes.add(className.replaceAll("/", "."));
    }

    /**
     * Stored as given, without the slash-to-dot conversion done in featureInjected.
     */
    public void failedToInstrumentClass(String className) {
        failedClasses.add(className);
    }

    /**
     * Kept apart from the sets, so it counts visits, not distinct classes.
     */
    public void incrementClassCount() {
        this.classCount++;
    }

    /**
     * Counts distinct classes across all features. A class holding both VIEW and URL_HTTP counts
     * once, so the total can be lower than the sum of the per-feature counts.
     */
    private int getTotalInstrumented() {
        Set<String> allClasses = new HashSet<String>();
        for (Set<String> classes : featureClasses.values()) {
            allClasses.addAll(classes);
        }
        return allClasses.size();
    }

    private boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.size() == 0;
    }

    public void printSummary() {

        BCILogger logger = BCILogger.getBciLogger();
        String header = "AppDynamics BCI Instrumentation summary";
        // Each newline in the banner gets four tabs after it, so all three banner lines share the
        // indent of the first.
        logger.info("\n\n\n\t\t\t\t%s", BuildUtils.encloseInBanner(header, '=').replaceAll("\n", "\n\t\t\t\t"));

        int totalFeatures = 0;
        for (String f : featureMap.keySet()) {
            Set<String> values = featureClasses.get(f);
            totalFeatures += isEmpty(values) ? 0 : 1;
        }

        // Populate the summary strings and count of classes below
        StringBuilder summary = new StringBuilder();
        // %-70s pads the label to 70 characters and %-5d pads the count to 5, which keeps the
        // counts in one column.
        summary.append(String.format("\n\t\t - %-70s(#%-5d classes)", "Total number of classes visited", classCount));
        summary.append(String.format("\n\t\t - %-70s(#%-5d classes)", "Total number of classes instrumented", getTotalInstrumented()));
        summary.append(String.format("\n\t\t - %-70s(#%-5d classes)", "Total number of classes failed to instrument", failedClasses.size()));
        summary.append(String.format("\n\t\t - %-70s(#%d)", "Total number of features discovered", totalFeatures));

        if (totalFeatures > 0) {
            summary.append("\n\n\tThe following features were discovered in your application by Appdynamics:");
            for (String feature : featureMap.keySet()) {
                Set<String> values = featureClasses.get(feature);
                if (!isEmpty(values)) {
                    summary.append(String.format("\n\t\t - %-70s(#%-5d classes)", featureMap.get(feature).desc, values.size()));
                }
            }
        } else {
            summary.append("\n\nNo features were discovered in your application!");
        }

        // Stops at the first NET-type feature that has any classes. If there is none, the warning
        // banner below is appended.
        boolean gotNet = false;
        for (String feature : featureMap.keySet()){
            Feature f = featureMap.get(feature);
            if(f.type == Feature.Type.NET && !isEmpty(featureClasses.get(feature))){
                gotNet = true;
                break;
            }
        }

        if(!gotNet){
            summary.append("\n\n\t\t")
                    .append(BuildUtils.encloseInBanner("Warning: We did not detect any network calls in your application")
                            .replaceAll("\n", "\n\t\t"));

        }

        logger.info(summary.append("\n").toString());

        // Covers every recorded feature, including names that were never registered in featureMap.
        for (Map.Entry<String, Set<String>> entry : featureClasses.entrySet()) {
            StringBuilder featureInfo = new StringBuilder(
                    String.format("\n\tPrinting out all the classes in which [%s] feature was discovered.", entry.getKey()));
            for (String clazz : entry.getValue()) {
                featureInfo.append("\n\t\t - ").append(clazz);
            }
            logger.debug(featureInfo.toString());
        }

        if (failedClasses.size() > 0) {
            StringBuilder featureInfo = new StringBuilder("\n\tWe failed to instrument the following classes:");
            for(String clazz : failedClasses){
                featureInfo.append("\n\t - ").append(clazz);
            }
            logger.info(featureInfo.append("\n\n").toString());
        }
    }

}
