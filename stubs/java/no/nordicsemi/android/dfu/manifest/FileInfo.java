// Stand-in for the Nordic DFU library's FileInfo: the bin and dat file names of one image in manifest.json.
package no.nordicsemi.android.dfu.manifest;

import com.google.gson.annotations.SerializedName;

public class FileInfo {
    @SerializedName("bin_file")
    private String binFileName;
    @SerializedName("dat_file")
    private String datFileName;

    public String getBinFileName() {
        return binFileName;
    }

    public String getDatFileName() {
        return datFileName;
    }
}
