package com.alvozo.license;

import com.alvozo.util.Status;

import java.io.IOException;

/**
 * This thread reloads the license directory periodically.
 */
class LicenseUpdater extends Thread {
    // Private data
    LicenseManagerImpl manager;
    long intervalSeconds;

    /** Construct a license updater thread */
    public LicenseUpdater(LicenseManagerImpl manager, long intervalSeconds) {
        // The thread starts at the end of this constructor, so callers must not call start()
        // again.
        this.manager = manager;
        this.intervalSeconds = intervalSeconds;

        // Run this thread as a daemon
        setDaemon(true);

        // Run this thread
        start();
    }

    /** Run the updater thread */
    public void run() {
        // Sleeping comes first, so the first reload happens one interval after construction.
        while(true) {
            try {
                // Sleep for some number of seconds
                sleep(intervalSeconds * 1000L);
            } catch(InterruptedException exception) {
                // If we got interrupted, stop running
                Status.log(1, "License updater exiting");
                return;
            }

            try {
                manager.loadLicenseDirectory();
            } catch(LicenseException exception) {
                // A failed reload records its reason in the shared field, and the loop keeps
                // running.
                LicenseManagerImpl.unavailableReason = exception.toString();
            } catch(IOException exception) {
                exception.printStackTrace();
            }
        }
    }
}
