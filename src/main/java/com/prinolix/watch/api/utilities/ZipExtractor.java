/*
 * Unpacks zip archives and reads a JSON manifest from them. unpackZip takes a file path or a
 * content Uri and writes each entry under external storage, recording in instance fields whether
 * an entry named exactly manifest.json was seen; unpackNordicZip extracts into the app's private
 * files directory and returns the manifest, .bin and .dat names in a ZipInformation.
 * readManifestFile returns a manifest's text, which getApplicationInfo and getEpromInfo parse with
 * Gson. One lazily created instance is shared, and it keeps the Context from the first getInstance
 * call.
 */
package com.prinolix.watch.api.utilities;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import no.nordicsemi.android.dfu.manifest.FileInfo;
import no.nordicsemi.android.dfu.manifest.Manifest;
import no.nordicsemi.android.dfu.manifest.ManifestFile;

public class ZipExtractor {

    private static final String MANIFEST = "manifest.json";
    private static final String TAG = ZipExtractor.class.getSimpleName();
    /**
     * Set to "manifest.json" by either unpackZip when that entry appears; it is never cleared, so
     * it keeps its value for later archives on the shared instance.
     */
    private String manifestFileName;

    public String getManifestFileName() {
        return manifestFileName;
    }

    public void setManifestFileName(String manifestFileName) {
        this.manifestFileName = manifestFileName;
    }

    public boolean isManifestFilePresent() {
        return isManifestFilePresent;
    }

    public void setManifestFilePresent(boolean manifestFilePresent) {
        isManifestFilePresent = manifestFilePresent;
    }

    /**
     * Only ever set to true, so once any archive had a manifest it stays true for every later call
     * on the singleton.
     */
    private boolean isManifestFilePresent = false;
    private static ZipExtractor zipExtractor = null;
    private static Context context;

    /**
     * The context argument is used only on the first call; afterwards the existing instance is
     * returned and the new context is ignored.
     */
    public static ZipExtractor getInstance(Context context) {
        if (zipExtractor == null) {
            zipExtractor = new ZipExtractor(context);
        }
        return zipExtractor;
    }

    private ZipExtractor(Context context) {
        // Assigns the static field, which the Uri variant of unpackZip and unpackNordicZip read
        // through the shared instance.
        this.context = context;
    }

    // Rejects zip entries such as "../x" that would resolve outside the target directory
    private static boolean isInsideDirectory(File directory, File target) throws IOException {
        // Appending the separator keeps a sibling such as "/sdcard2" from passing as inside
        // "/sdcard", and the root directory itself also fails.
        return target.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator);
    }

    /**
     * Recreates each entry's relative path under external storage. Any exception is logged and
     * returns false.
     */
    public boolean unpackZip(String path, String zipName) {
        InputStream is = null;
        ZipInputStream zis = null;
        try {
            is = new FileInputStream(path);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            // getNextEntry returns null after the last entry, so the loop runs once per entry.
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();

                // The match is exact, so "dir/manifest.json" does not set the flag.
                if (MANIFEST.equals(filename)) {
                    isManifestFilePresent = true;
                    setManifestFilePresent(true);
                    setManifestFileName(filename);
                }

                // An entry that fails this check is skipped quietly; extraction carries on and can
                // still return true.
                if (!isInsideDirectory(Environment.getExternalStorageDirectory(),
                        new File(Environment.getExternalStorageDirectory(), filename))) {
                    continue;
                }

                // mkdirs also creates any missing parent directories.
                if (ze.isDirectory()) {
                    File dir = new File(Environment.getExternalStorageDirectory() + "/" + filename);

                    dir.mkdirs();
                    continue;
                }

                // The parent directory must already exist, for example from an earlier directory
                // entry; otherwise a FileNotFoundException is caught below and the method returns
                // false, leaving files written so far in place.
                FileOutputStream fout = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + filename);

                try {
                    // read returns -1 at the end of the current entry, not of the archive, so this
                    // copies one entry in chunks of up to 1024 bytes.
                    while ((count = zis.read(buffer)) != -1) {
                        Log.d("ZIP", "Written zip");
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    // Closing in finally releases the output file even when a write throws.
                    fout.close();
                }
                zis.closeEntry();
            }

            zis.close();

        } catch (IOException e) {
            Log.d("DfuZip", "exception", e);
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            Log.d("DfuZip", "other exception", e);
            return false;
        } finally {
            // Runs on every path, closing the wrapper and then the raw stream.
            Util.closeQuietly(zis);
            Util.closeQuietly(is);
        }
        return true;
    }

    /**
     * Same extraction and manifest tracking as the path variant, but the bytes come from the
     * stored context's ContentResolver.
     */
    public boolean unpackZip(Uri path) {
        InputStream is = null;
        ZipInputStream zis = null;
        try {
            is = context.getContentResolver().openInputStream(path);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();

                if (MANIFEST.equals(filename)) {
                    isManifestFilePresent = true;
                    setManifestFilePresent(true);
                    setManifestFileName(filename);
                }

                if (!isInsideDirectory(Environment.getExternalStorageDirectory(),
                        new File(Environment.getExternalStorageDirectory(), filename))) {
                    continue;
                }

                if (ze.isDirectory()) {
                    File dir = new File(Environment.getExternalStorageDirectory() + "/" + filename);

                    dir.mkdirs();
                    continue;
                }

                FileOutputStream fout = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + filename);

                try {
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    fout.close();
                }
                zis.closeEntry();
            }

            zis.close();

        } catch (IOException e) {
            Log.d("DfuZip", "exception", e);
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            Log.d("DfuZip", "other exception", e);
            return false;
        } finally {
            Util.closeQuietly(zis);
            Util.closeQuietly(is);
        }
        return true;
    }

    /**
     * Returns the file's contents decoded as UTF-8, or null when the path is null or reading
     * throws.
     */
    public String readManifestFile(String manifestFilePath) {
        InputStream is = null;
        int size;
        byte[] buffer;
        String manifestData = null;
        Manifest manifest = null;
        if (manifestFilePath != null) {
            try {
                is = new FileInputStream(manifestFilePath);
                size = is.available();
                buffer = new byte[size];
                is.read(buffer);
                is.close();
                manifestData = new String(buffer, "UTF-8");
            } catch (IOException e) {
                Log.d("ZipExtractor", "Exception raised during reading json file", e);
                e.printStackTrace();
            }
        }
        return manifestData;
    }

    /**
     * Returns null for null input; any exception, such as malformed JSON or a missing manifest
     * object dereferenced here, is logged and also yields null.
     */
    public FileInfo getApplicationInfo(String manifestData) {
        Manifest manifest = null;
        FileInfo applicationInfo = null;
        if (manifestData != null) {
            try {
                Gson gson = new Gson();
                ManifestFile manifestFile = gson.fromJson(manifestData, ManifestFile.class);
                manifest = manifestFile.getManifest();
                applicationInfo = manifest.getApplicationInfo();
            } catch (Exception e) {
                Log.d("ZipExtractor", "Exception raised during getting application information", e);
                e.printStackTrace();
            }
        }
        return applicationInfo;
    }

    /**
     * zipFilePath is a name in the app's private files directory, since openFileInput resolves it
     * there. Any exception makes the result null rather than partly filled, although files already
     * extracted stay on disk.
     */
    public ZipInformation unpackNordicZip(String zipFilePath, String manifestPrefix) {
        InputStream is = null;
        ZipInputStream zis = null;
        ZipInformation zipInfo = new ZipInformation();
        Log.d(TAG, "ZipfileName :" + zipFilePath);
        try {
            is = context.openFileInput(zipFilePath);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                // Only the second path segment is kept: "pkg/app.bin" gives "app.bin", but
                // "a/b/c.dat" gives "b", which matches none of the checks below. A directory entry
                // "pkg/" splits to ["pkg"] because split drops trailing empty strings, so its name
                // stays "pkg/".
                if (filename.contains("/")) {
                    Log.d(TAG, "Filename length :" + filename.split("/").length);
                    if (filename.split("/").length > 1) {
                        filename = filename.split("/")[1];
                        if (filename == null) {
                            return null;
                        }
                    } else {
                        Log.d(TAG, "File length is one");
                    }
                }
                if (MANIFEST.equals(filename)) {
                    Log.d(TAG, "manifest file found");
                    // Only the manifest name gets manifestPrefix prepended, while bin and dat
                    // names are stored bare.
                    zipInfo.setManifestFileName(manifestPrefix + filename);
                }
                // If several entries end in .bin, the last one read wins; the same holds for .dat.
                if (filename.endsWith(".bin")) {
                    Log.d(TAG, "bin file found");
                    zipInfo.setBinFileName(filename);
                }
                if (filename.endsWith(".dat")) {
                    Log.d(TAG, "dat file found");
                    zipInfo.setDatFileName(filename);
                }
                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    Log.d(TAG, "Creating directory : " + filename);
                    File dir = new File(context.getFilesDir() + File.separator + filename);

                    dir.mkdirs();
                    continue;
                }
                Log.d(TAG, "FileName is : " + filename);
                // Writes by bare name into the private files directory, and MODE_PRIVATE replaces
                // any existing file with that name.
                FileOutputStream fout = context.openFileOutput(filename,
                        Context.MODE_PRIVATE);
                try {
                    while ((count = zis.read(buffer)) != -1) {
                        Log.d(TAG, "Zip extracting");
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    fout.close();
                }
                zis.closeEntry();
            }
            zis.close();
        } catch (IOException e) {
            Log.d(TAG, "exception", e);
            zipInfo = null;
            e.printStackTrace();
        } catch (Exception e) {
            zipInfo = null;
            Log.d(TAG, "other exception", e);
        } finally {
            Util.closeQuietly(zis);
            Util.closeQuietly(is);
        }
        return zipInfo;
    }


    /**
     * Same parsing and null handling as getApplicationInfo, but returns the manifest's
     * getEpromInfo value.
     */
    public FileInfo getEpromInfo(String manifestData) {
        Manifest manifest = null;
        FileInfo epromInfo = null;
        if (manifestData != null) {
            try {
                Gson gson = new Gson();
                ManifestFile manifestFile = gson.fromJson(manifestData, ManifestFile.class);
                manifest = manifestFile.getManifest();
                epromInfo = manifest.getEpromInfo();
            } catch (Exception e) {
                Log.d("ZipExtractor", "Exception raised during getting application information", e);
                e.printStackTrace();
            }
        }
        return epromInfo;
    }


}
