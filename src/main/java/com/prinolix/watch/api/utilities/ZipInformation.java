/*
 * Holds the manifest, .bin and .dat names that unpackNordicZip found; any of the three stays null
 * when no matching entry was seen.
 */
package com.prinolix.watch.api.utilities;

public class ZipInformation {
    /**
     * Package-private, so code in this package can read these directly as well as through the
     * getters.
     */
    String manifestFileName = null;
    String binFileName = null;
    String datFileName = null;

    public String getManifestFileName() {
        return manifestFileName;
    }

    public void setManifestFileName(String manifestFileName) {
        this.manifestFileName = manifestFileName;
    }

    public String getBinFileName() {
        return binFileName;
    }

    public void setBinFileName(String binFileName) {
        this.binFileName = binFileName;
    }

    public String getDatFileName() {
        return datFileName;
    }

    public void setDatFileName(String datFileName) {
        this.datFileName = datFileName;
    }

}
