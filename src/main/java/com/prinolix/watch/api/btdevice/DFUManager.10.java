package com.prinolix.watch.api.btdevice;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.domain.DfuUpdateDetails;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import com.prinolix.watch.api.utilities.ZipExtractor;
import com.prinolix.watch.api.utilities.ZipInformation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DFUManager {

    private Context mContext;
    private BluetoothService mBluetoothService;
    /**
     * The counter and retry flag are static, so every DFUManager instance shares them.
     */
    private static String TAG = DFUManager.class.getSimpleName();

    private CDEnums.CDOADState mState;
    private DFUTrack mDfuTrack;
    private boolean NordicDeviceAddressWillChange = false;
    /**
     * Holds the largest count of pending images seen since it was last zero; startDfu only raises
     * it, never lowers it.
     */
    private static int noOfSoftwareForUpdate = 0;
    private static boolean dfuSecondTry = false;

    /**
     * Null means no image has been handed to the DFU service yet, so the transition check in
     * updateSoftwareWithDFULib is skipped.
     */
    private DFUTrack.UpdateManager previousUpdatedSoftware=null;

    public void startDFUIgnoringBattery (DfuUpdateDetails dfuUpdateDetails){
        Log.d(TAG, "startDFUIgnoringBattery()");
        // This overwrites the shared battery level so the 40 threshold in startDfu passes; the
        // stored level stays at 100 afterwards.
        DeviceInfo.getInstance().setBatteryLevel(100);
        startDfu(dfuUpdateDetails);
    }

    // DFU proceeds only if the battery is at least 40, unless the watch is already in OAD mode.
    public void startDfu (DfuUpdateDetails dfuUpdateDetails) {
        Log.d(TAG, "StartDFU(), called");
        // Each new start clears the error counter and the second-try flag before anything else.
        connectionStateChangeError=0;
        dfuSecondTry=false;
        // The threshold is 40 inclusive: a level of 40 proceeds, 39 stops with BATTERY_LOW.
        if(!mBluetoothService.isWatchInOADMode() && DeviceInfo.getInstance().getBatteryLevel() < 40){
            Log.d(TAG, "Battry Low state.");
            updateState(CDEnums.CDOADState.BATTERY_LOW);
            return;
        }
            if (dfuUpdateDetails!= null) {
                // PnP id, address and name must all be set; any null ends the attempt with
                // OAD_ERROR.
                if(dfuUpdateDetails.getPnpId()!=null && dfuUpdateDetails.getDeviceAddress()!=null && dfuUpdateDetails.getDeviceName()!=null) {
                    Log.d(TAG, "PNP id : " + dfuUpdateDetails.getPnpId());
                    Log.d(TAG, "Address : " + dfuUpdateDetails.getDeviceAddress());
                    Log.d(TAG, "Name : " + dfuUpdateDetails.getDeviceName());
                }else {
                    Log.d(TAG, "Received update details are not valid or PnpId does not set");
                    updateState(CDEnums.CDOADState.OAD_ERROR);
                    return;
                }
                String pnpId = dfuUpdateDetails.getPnpId();
                Log.d(TAG, "StartDFU with pnpId: " + dfuUpdateDetails.getPnpId());
                if (mDfuTrack.getPnpId().equals(pnpId)) {
                    // The stored count only grows. With 3 images pending it becomes 3; after one
                    // finishes, 2 is less than 3, so it stays 3. That keeps the equality test in
                    // updateSoftwareWithDFULib true only for the first image of the batch.
                    if(noOfSoftwareForUpdate==0 || noOfSoftwareForUpdate< getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size()){
                        noOfSoftwareForUpdate = getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size();
                        // Computed only when the count is set or raised, from the same pending
                        // list.
                        NordicDeviceAddressWillChange = doesNordicDeviceAddressWillChange(getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()));
                    }
                    Log.d(TAG, "PNPId matches");
                    if (getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() > 0) {
                        DFUTrack.UpdateManager highestPrioritySoftware = getHighestPrioritySoftware(getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()));
                        // The archive must yield a manifest, a bin and a dat file; if any of them
                        // is missing the attempt ends with OAD_ERROR.
                        ZipInformation zipInfo = extractor.unpackNordicZip(highestPrioritySoftware.getFileName(),highestPrioritySoftware.getSoftwareName());
                        Log.d(TAG, "ZipInfo : " + zipInfo);
                        if ((zipInfo != null) && (zipInfo.getManifestFileName() != null) && (zipInfo.getBinFileName() != null) && (zipInfo.getDatFileName() != null)) {
                            // The bin and dat names stored here are what updateSoftwareWithDFULib
                            // joins to the files directory to build the paths it passes on.
                            highestPrioritySoftware.setIsZipExtracted(true);
                            highestPrioritySoftware.setBinFileName(zipInfo.getBinFileName());
                            highestPrioritySoftware.setDatFileName(zipInfo.getDatFileName());
                            updateSoftwareWithDFULib(highestPrioritySoftware);
                            Log.d(TAG, "Highest priority software is: "+ highestPrioritySoftware.getSoftwareName());
                        }else{
                            updateState(CDEnums.CDOADState.OAD_ERROR);
                            return;
                        }

                    } else {
                        Log.d(TAG, "No software available to download.");
                        updateState(CDEnums.CDOADState.OAD_ERROR);
                        return;
                    }
                } else {
                    Log.d(TAG, "PnpId mismatch");
                    updateState(CDEnums.CDOADState.OAD_ERROR);
                    return;
                }
            } else {
                Log.d(TAG, "Received update details are not valid or PnpId does not set");
                updateState(CDEnums.CDOADState.OAD_ERROR);
                return;
            }

    }

    private void updateSoftwareWithDFULib(DFUTrack.UpdateManager software) {
        Log.d(TAG, "updateSoftwareWithDFULib()");
        connectionStateChangeError=0;
        // The transition check needs an earlier image, a nonzero batch count and a non-empty
        // software list.
        if(previousUpdatedSoftware!=null && noOfSoftwareForUpdate>0 && mDfuTrack.getSoftwareLists().size()>0){
            Log.d(TAG, "previous software updated was "+ (previousUpdatedSoftware.getSoftwareName()));
            Log.d(TAG, "next software to be updated will be " + software.getSoftwareName());
            // After these transitions the device is looked up again by scanning before the next update.
            if( (previousUpdatedSoftware.getSoftwareName().equals("eeprom") && software.getSoftwareName().equals("application")) ||
                    (previousUpdatedSoftware.getSoftwareName().equals("eepromflash") && software.getSoftwareName().equals("eeprom")) ||
                    (previousUpdatedSoftware.getSoftwareName().equals("eepromflash") && software.getSoftwareName().equals("application")) ||
                    (previousUpdatedSoftware.getSoftwareName().equals("bootloader") && software.getSoftwareName().equals("eepromflash")) ||
                    (previousUpdatedSoftware.getSoftwareName().equals("bootloader") && software.getSoftwareName().equals("application")) ||
                    (previousUpdatedSoftware.getSoftwareName().equals("bootloader") && software.getSoftwareName().equals("application"))
                    ){
                if(!mBluetoothService.isDisconnected()){
                    mBluetoothService.disconnectForDFU();
                }
                // The error flag is set before scanning and cleared again just before the DFU
                // service is started.
                mBluetoothService.setErrorOnDfu();
                mBluetoothService.setmDfuOn(true);
                startBTScan();
                // No service is started here; the update continues from the scan.
                return;
            }
        }
        String appendPath = mContext.getFilesDir().getAbsolutePath();
        Log.d(TAG, "Append Path: " +appendPath);
        Peripheral p = PeripheralAccess.getInstance(mContext).getActivePeripheral();
        if (p != null) {
            Log.d(TAG, "OAD state : "+mState);
            Log.d(TAG, "Size  : "+getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size());
            Log.d(TAG, "DfuSecondTry :"+dfuSecondTry);
            // Disconnect on the first image of a batch (pending count equals the stored maximum),
            // on a retry after OAD_ERROR, or whenever a connection is still open.
            if(noOfSoftwareForUpdate==getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() && !dfuSecondTry){
                mBluetoothService.disconnectForDFU();
                Log.d(TAG, "Disconnecting for dfu 1");
            } else if(mState==CDEnums.CDOADState.OAD_ERROR && !dfuSecondTry && getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size()>0){
                mBluetoothService.disconnectForDFU();
                Log.d(TAG, "Disconnecting for dfu 2");
            } else if(mBluetoothService.isConnected()){
                mBluetoothService.disconnectForDFU();
            } else{
                Log.d(TAG, "Not disconnecting for dfu");
            }

            mBluetoothService.unsetErrorOnDfu();
            final Intent service = new Intent(mContext, DfuBaseService.class);
            Log.d(TAG, "Device Address: "+p.getAddress());
            Log.d(TAG, "Device Name: "+p.getName());
            // Intent extras are matched by exact key string, so these keys must match the names
            // the DFU service reads.
            service.putExtra("com.carfit.dfu.extra.EXTRA_DEVICE_ADDRESS", p.getAddress());
            service.putExtra("com.carfit.dfu.extra.EXTRA_DEVICE_NAME", p.getName());
            service.putExtra("com.carfit.dfu.extra.EXTRA_MIME_TYPE",software.getFileMIMEType());
            service.putExtra("com.carfit.dfu.extra.EXTRA_FILE_TYPE",software.getFileType());
            // With files directory /data/x/files and bin name a.bin this yields
            // /data/x/files/a.bin.
            service.putExtra("com.carfit.dfu.extra.EXTRA_FILE_PATH", appendPath +"/" + software.getBinFileName());
            service.putExtra("com.carfit.dfu.extra.EXTRA_INIT_FILE_PATH", appendPath +"/" + software.getDatFileName());
            service.putExtra("com.carfit.dfu.extra.EXTRA_KEEP_BOND",true);
            service.putExtra("com.carfit.dfu.extra.EXTRA_IS_EEPROM_AVAILABLE",isEpromAvailableInProduct());
            DeviceInfo.getInstance();

            // The image is marked as in progress and registered as running before the service
            // starts.
            software.setIsUpdateCompleted(false);
            software.setIsUpdateProgressing(true);
            mDfuTrack.setRunningSoftwareUpdateInfo(software);
            Log.d(TAG, "StartService called...");
            mContext.startService(service);
            // The timer starts only after the service has been asked to start.
            startDFUTimer();
        }
        else {
            // Moving from OAD_ERROR to OAD_IDLE first means the updateState call below starts from
            // idle rather than repeating the error state.
            if (mState == CDEnums.CDOADState.OAD_ERROR) {
                mState=CDEnums.CDOADState.OAD_IDLE;
            }
            abortDFU();
            updateState(CDEnums.CDOADState.OAD_ERROR);
        }
    }

    /**
     * Same flow as updateSoftwareWithDFULib, except it targets the given address and name instead
     * of the active peripheral and has no transition check. A null software returns without
     * changing state.
     */
    private void updateSoftwareWithDFULibWithDiffAdd(DFUTrack.UpdateManager software, String address, String name) {
        Log.d(TAG, "updateSoftwareWithDFULibWithDiffAdd()");
        connectionStateChangeError=0;
        if(software == null){
            Log.d(TAG, "No software for update.");
            return;
        }

        String appendPath = mContext.getFilesDir().getAbsolutePath();
        Log.d(TAG, "Append Path: " +appendPath);
        if (software!=null && address!=null) {
            Log.d(TAG, "OAD state : "+mState);
            Log.d(TAG, "Size  : "+getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size());
            Log.d(TAG, "DfuSecondTry :"+dfuSecondTry);
            if (noOfSoftwareForUpdate == getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() && !dfuSecondTry) {
                mBluetoothService.disconnectForDFU();
                Log.d(TAG, "Disconnecting for dfu 1");
            } else if (mState == CDEnums.CDOADState.OAD_ERROR && !dfuSecondTry && getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() > 0) {
                mBluetoothService.disconnectForDFU();
                Log.d(TAG, "Disconnecting for dfu 2");
            } else if (mBluetoothService.isConnected()) {
                mBluetoothService.disconnectForDFU();
            } else {
                Log.d(TAG, "Not disconnecting for dfu");
            }
            mBluetoothService.unsetErrorOnDfu();
            final Intent service = new Intent(mContext, DfuBaseService.class);
            Log.d(TAG, "Device Address: "+address);
            Log.d(TAG, "Device Name: "+name);
            service.putExtra("com.carfit.dfu.extra.EXTRA_DEVICE_ADDRESS", address);
            service.putExtra("com.carfit.dfu.extra.EXTRA_DEVICE_NAME", name);
            service.putExtra("com.carfit.dfu.extra.EXTRA_MIME_TYPE", software.getFileMIMEType());
            service.putExtra("com.carfit.dfu.extra.EXTRA_FILE_TYPE", software.getFileType());
            service.putExtra("com.carfit.dfu.extra.EXTRA_FILE_PATH", appendPath + "/" + software.getBinFileName());
            service.putExtra("com.carfit.dfu.extra.EXTRA_INIT_FILE_PATH", appendPath + "/" + software.getDatFileName());
            service.putExtra("com.carfit.dfu.extra.EXTRA_KEEP_BOND", true);
            service.putExtra("com.carfit.dfu.extra.EXTRA_IS_EEPROM_AVAILABLE", isEpromAvailableInProduct());

            software.setIsUpdateCompleted(false);
            software.setIsUpdateProgressing(true);
            mDfuTrack.setRunningSoftwareUpdateInfo(software);
            mContext.startService(service);
            startDFUTimer();
        } else {
            if (mState == CDEnums.CDOADState.OAD_ERROR) {
                mState=CDEnums.CDOADState.OAD_IDLE;
            }
            updateState(CDEnums.CDOADState.OAD_ERROR);
        }
    }

    /**
     * Null and empty ids are both treated as invalid.
     */
    private boolean isPnpValid(String pnpId) {
        if (pnpId == null) {
            return false;
        }
        if (pnpId.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * An entry is kept only if it is available and downloaded, its name is one of the four known
     * kinds, and that kind's finished flag is still false. Other names are dropped and list order
     * is kept.
     */
    private List<DFUTrack.UpdateManager> getSoftwareWithZipAvailableList(List<DFUTrack.UpdateManager> softwareList) {
        Log.d(TAG, "getSoftwareWithZipAvailableList()");
        List<DFUTrack.UpdateManager> softwareWithUpdateAvailableList = new ArrayList<>();

        for (DFUTrack.UpdateManager software : softwareList) {
            if (software.isIsUpdateAvailable() && software.getDownloadStatus()) {
                Log.d(TAG, "Available software : " + software.getSoftwareName());
                if (software.getSoftwareName().equals("bootloader") && !mDfuTrack.isTempIsBootloaderUpdateFinished() ) {
                    softwareWithUpdateAvailableList.add(software);
                }
                if (software.getSoftwareName().equals("application") && !mDfuTrack.isTempIsApplicationUpdateFinishesd() ) {
                    softwareWithUpdateAvailableList.add(software);
                }
                if (software.getSoftwareName().equals("eeprom") && !mDfuTrack.isTempIsEpromUpdateFinished() ) {
                    softwareWithUpdateAvailableList.add(software);
                }
                if (software.getSoftwareName().equals("eepromflash") && !mDfuTrack.isTempIsFlashFontUpdateFinished() ) {
                    softwareWithUpdateAvailableList.add(software);
                }
            }
        }
        Log.d(TAG, "Available software list count: " + softwareWithUpdateAvailableList.size());
        return softwareWithUpdateAvailableList;
    }

    /**
     * A lower number means a higher priority, and the app's priority is the starting ceiling. With
     * the list [bootloader 1, application 3, eeprom 2] and a ceiling of 3, bootloader is picked.
     * Because the test is <=, on a tie the later entry wins. Returns null for an empty list.
     */
    private DFUTrack.UpdateManager getHighestPrioritySoftware(List<DFUTrack.UpdateManager> softwareList) {
        Log.d(TAG, "getHighestPrioritySoftware()");
        DFUTrack.UpdateManager highestPrioritySoftware = null;
        Log.d(TAG, "Software list size: "+softwareList.size());
        if (softwareList.size() > 0) {
            int maxPrio = mDfuTrack.getAppUpdateInfo().getSoftwareUpdatePriority();
            Log.d(TAG, "MaxPrio soft: "+maxPrio);
            for (DFUTrack.UpdateManager software : softwareList) {
                Log.d(TAG, "Software name :"+software.getSoftwareName());
                if (software.getSoftwareUpdatePriority() <= maxPrio) {
                    highestPrioritySoftware = software;
                    maxPrio = software.getSoftwareUpdatePriority();
                    Log.d(TAG, "Current highest priority software : " + software.getSoftwareName());
                }
                Log.d(TAG, "MaxPrio: " + maxPrio);
            }
            Log.d(TAG, "Finally, highest priority software name: "+highestPrioritySoftware.getSoftwareName());
        }
        return highestPrioritySoftware;
    }

    /**
     * The version has the form major_minor_config; "2_5_11" gives 2 here. A null, non-numeric or
     * missing part gives 0.
     */
    public int getAppMajorNumber(String format) {
        int major = 0;
        try {
            major = Integer.parseInt(format.split("_")[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return major;
    }

    /**
     * "2_5_11" gives 5; without a second part, 0.
     */
    public int getAppMinorNumber(String format) {
        int minor = 0;
        try {
            minor = Integer.parseInt(format.split("_")[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return minor;
    }

    /**
     * "2_5_11" gives 11; without a third part, 0.
     */
    public int getAppConfigurationNumber(String format) {
        int config = 0;
        try {
            config = Integer.parseInt(format.split("_")[2]);
            Log.d(TAG, "Application configuration number : " + config);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * Same layout and fallback as the application version: "2_5_11" gives 2.
     */
    public int getBLMajorNumber(String format) {
        int major = 0;
        try {
            major = Integer.parseInt(format.split("_")[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return major;
    }

    public int getBLMinorNumber(String format) {
        int minor = 0;
        try {
            minor = Integer.parseInt(format.split("_")[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return minor;
    }

    public int getBLConfigurationNumber(String format) {
        int config = 0;
        try {
            config = Integer.parseInt(format.split("_")[2]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    private static class DFUTrack {

        interface UpdateInformation {
            void resetSoftware();

            void setIsUpdateAvailable(boolean isUpdate);

            boolean isIsUpdateAvailable();

            String getVersion();

            void setVersion(String version);

            int getMajorNumber(String version);

            Long getMajorNumberForSD(String version);

            int getMinorNumber(String version);

            int getConfigurationNumber(String version);

            int getLanguageCode(String languageCode);

            boolean getDownloadStatus();

            boolean getIsUpdateHasMeetError();

            void setIsZipExtracted(boolean isExtracted);

            boolean isIsZipExtracted();

            String getFileName();

            void setBinFileName(String binFileName);

            String getBinFileName();

            void setDatFileName(String datFileName);

            String getDatFileName();

            void setIsUpdateHasMeetError(boolean isError);

            boolean getShouldSendResetCommandAfterCompletion();

            void setDownloadStatus(boolean downloadStatus);

            void setFileMIMEType(String mime);

            String getFileMIMEType();

            void setFileType(int type);

            int getFileType();

            void setShouldSendResetCommandAfterCompletion(boolean shouldReset);

            String getSoftwareName();

            void setSoftwareName(String sotwareName);

            int getSoftwareUpdatePriority();

            void setSoftwareVersionPriority(int priority);

            void setSoftAvailableInProduct(boolean avilable);

            void setSoftwareDownloadPath(String filePath);

            String getSoftwareDownloadPath();

            boolean getIsUpdateCompleted();

            void setIsUpdateCompleted(boolean updateCompleted);

            void setIsUpdateProgressing(boolean updateProgress);

            boolean getIsUpdateProgressing();

            boolean isSoftAvailableInProduct();

            public boolean isValidVersionFormat(String version);
        }
    }

    private ZipExtractor extractor = null;

    private static class OADTrack {
        private static OADTrack oadTrack;

        /**
         * The first call creates the instance with an empty PnP id; later calls return that same
         * instance.
         */
        public static OADTrack getInstance() {
            if (oadTrack == null) {
                synchronized (OADTrack.class) {
                    if (oadTrack == null) {
                        Log.d(TAG, "returning new oad track instance");
                        oadTrack = new OADTrack("");
                    }
                }
            }
            Log.d(TAG, "returning existing oad track instance");
            return oadTrack;
        }
        /**
         * After reset, the next getInstance builds a fresh instance with an empty PnP id and zero
         * firmware.
         */
        public void reset(){
            oadTrack=null;
        }
        private boolean binDownloaded;
        private String pnpID;
        private int firmware;

        public OADTrack(String pnp) {
            pnpID = pnp;
            firmware = 0;
            binDownloaded = false;
        }

        public boolean getDownloadStatus() {
            return binDownloaded;
        }

        public String getPnpId() {
            return pnpID;
        }

        public int getFirmware() {
            return firmware;
        }

        public void setDownloadStatus(boolean status) {
            binDownloaded = status;
        }

        public void setPnpId(String pnp) {
            pnpID = pnp;
        }

        public void setFirmware(int firmware) {
            this.firmware = firmware;
        }
    }

    /**
     * Keys are Locale.toString() values such as "en_US"; the map is static and shared by all
     * instances.
     */
    static HashMap<String, Integer> languageMaping = new HashMap<>();

    public int detectCurrentLanguageCode(){
        Log.d(TAG, "detectCurrentLanguage()");
        String languageCode= Locale.getDefault().toString();
        Log.d(TAG, "language code." + languageCode);
        // An unmapped locale returns -1 rather than a language code.
        if(languageMaping.get(languageCode)==null){
            return -1;
        }else
            return languageMaping.get(languageCode);
    }

    /**
     * Reset to zero at every entry point that starts or restarts an update.
     */
    private int connectionStateChangeError=0;

}
