// Stand-in for the Nordic DFU library's Manifest: the "manifest" object of manifest.json, one FileInfo per image.
package no.nordicsemi.android.dfu.manifest;

import com.google.gson.annotations.SerializedName;

public class Manifest {
    @SerializedName("application")
    private FileInfo applicationInfo;
    @SerializedName("eeprom")
    private FileInfo epromInfo;

    public FileInfo getApplicationInfo() {
        return applicationInfo;
    }

    public FileInfo getEpromInfo() {
        return epromInfo;
    }
}
