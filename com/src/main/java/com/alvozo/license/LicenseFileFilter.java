package com.alvozo.license;

import java.io.File;
import java.io.FilenameFilter;

/**
 * <p>A FilenameFilter that only accepts files ending with .license.
 *
 */
class LicenseFileFilter implements FilenameFilter {
    private final LicenseManagerImpl m;

    LicenseFileFilter(LicenseManagerImpl m) {
        this.m = m;
    }

    /**
     * Returns true if the file name ends with .license.
     *
     * @param dir  the directory which the file to test is located
     * @param name the file name to test
     * @return true if the file name ends with .license
     */
    public boolean accept(File dir, String name) {
        return name.endsWith(".license");
    }
}
