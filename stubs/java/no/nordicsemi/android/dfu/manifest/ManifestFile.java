// Stand-in for the Nordic DFU library's ManifestFile: Gson target for the top of a DFU zip's manifest.json.
package no.nordicsemi.android.dfu.manifest;

import com.google.gson.annotations.SerializedName;

public class ManifestFile {
    @SerializedName("manifest")
    private Manifest manifest;

    public Manifest getManifest() {
        return manifest;
    }
}
