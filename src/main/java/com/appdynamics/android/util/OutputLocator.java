/*
 * Hands out fresh, randomly named .jar paths inside one output directory, never returning a path
 * that already exists or was already handed out by this instance.
 */
package com.appdynamics.android.util;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class OutputLocator {

    private Set<File> pendingFiles = new HashSet<File>();
    private final File outputLocation;

    public OutputLocator(File outputLocation) {
        this.outputLocation = outputLocation;
    }

    public File getOutputLocation() {
        File proposedLocation;

        do {
            UUID random = UUID.randomUUID();
            proposedLocation = new File(outputLocation + File.separator + random.toString() + ".jar");
        } while(proposedLocation.exists() || pendingFiles.contains(proposedLocation));

        pendingFiles.add(proposedLocation);

        return proposedLocation;
    }

}
