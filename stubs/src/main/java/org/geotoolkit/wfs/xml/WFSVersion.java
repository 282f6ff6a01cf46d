/*
 * Replacement for org.geotoolkit.wfs.xml, which no registry serves: only what the program calls.
 */
package org.geotoolkit.wfs.xml;

/**
 * WFS protocol versions.
 */
public enum WFSVersion {
    /**
     * This stub defines only 1.1.0; Geotoolkit's enum lists more WFS versions.
     */
    v110("1.1.0");

    private final String code;

    private WFSVersion(final String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
