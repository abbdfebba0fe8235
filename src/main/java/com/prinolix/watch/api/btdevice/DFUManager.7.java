package com.prinolix.watch.api.btdevice;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDErrorObject;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.domain.DfuUpdateDetails;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class DFUManager {

    private static String TAG = DFUManager.class.getSimpleName();

    private Context mContext;
    private ServiceModel mServiceModel = null;

    private CDEnums.CDOADState mState;
    private WatchMode mWatchMode = WatchMode.NORMAL_MODE;
    private String mPnpId = null;
    private String mXMLFirmware = null;
    private BluetoothService mBluetoothService;
    private InputStream inputStream = null;
    private FileOutputStream outputStream = null;

    private enum WatchMode {
        OAD_MODE,
        NORMAL_MODE
    }

    private DFUTrack mDfuTrack;
    private boolean isNordicConnectionHandlingInProgress = false;

    /**
     * Download the firmware binary if the watch is in OAD mode or a newer firmware is available.
     */
    private void checkDownloadbin(int newFirmware) {
        Log.d(TAG, "checkDownloadbin(), firmware : " + newFirmware);
        DeviceInfo deviceInfo = DeviceInfo.getInstance();

        if(mWatchMode == WatchMode.OAD_MODE) {
            Log.d(TAG, "Watch in OAD mode");
            downloadBinary("http://www.firmware-host.example/firmware/" + mPnpId + "/" + mXMLFirmware + ".bin");
        } else if (newFirmware > deviceInfo.getSoftwareRevisionSubminor()) {
            Log.d(TAG, String.format("Watch version: %s, available version: %s -> download bin", deviceInfo.getSoftwareRevision(), mXMLFirmware));
            downloadBinary("http://www.firmware-host.example/firmware/" + mPnpId + "/" + mXMLFirmware + ".bin");

        } else {
            Log.d(TAG, String.format("Watch version: %s, available version: %s -> do not download bin", deviceInfo.getSoftwareRevision(), mXMLFirmware));
        }
    }

    /******** Nordic DFU related code ****************/

    /**
     * Download the zip files as like the bin.
     */
    private void downloadZipForNordic() {
        Log.d(TAG, "downloadZipForNordic()");
        if(!isNetworkConnected()) {
            Log.d(TAG, "No network connection");
            handleNordicServerAccessError();
            return;
        }

        startInternetConnTimer();
        DownloadZipTaskForNordic downloadTask = new DownloadZipTaskForNordic();
        downloadTask.execute(mDfuTrack.getSoftwareLists());
    }

    private class DownloadZipTaskForNordic extends AsyncTask<List<DFUTrack.UpdateManager>, Void, List<DFUTrack.UpdateManager>> {

        @Override
        protected List<DFUTrack.UpdateManager> doInBackground(List<DFUTrack.UpdateManager>... params) {
            Log.d(TAG, "DownloadZipTaskForNordic doInBackground");
            List<DFUTrack.UpdateManager> softwares = params[0];
            try {
                if(softwares != null) {
                    for(DFUTrack.UpdateManager software : softwares) {
                        if(!software.isIsUpdateAvailable() || software.getDownloadStatus()) {
                            Log.d(TAG, "Update not available in DownloadTask :" + software.getSoftwareName());
                            continue;
                        }

                        Log.d(TAG, "Update available for software: " + software.getSoftwareName());
                        URL url = new URL(software.getSoftwareDownloadPath());
                        String tempZIPName = software.getFileName();
                        Log.d(TAG, "TempFileName: " + tempZIPName);

                        URLConnection connection = url.openConnection();
                        connection.connect();
                        inputStream = connection.getInputStream();
                        outputStream = mContext.openFileOutput(tempZIPName, Context.MODE_PRIVATE);

                        if (inputStream == null || outputStream == null) {
                            return null;
                        }

                        byte data[] = new byte[4096];
                        int count;
                        while ((inputStream != null && outputStream != null) && (count = inputStream.read(data)) != -1) {
                            try {
                                outputStream.write(data, 0, count);
                            } catch (Exception e) {
                                return null;
                            }
                        }

                        software.setDownloadStatus(true);
                        if(isValidDeviceInfo()) {
                            if (software.getSoftwareName().equals("bootloader")) {
                                mDfuTrack.setTempIsBootloaderUpdateFinished(false);
                            } else if (software.getSoftwareName().equals("softdevice")) {
                            } else if (software.getSoftwareName().equals("application")) {
                                mDfuTrack.setTempIsApplicationUpdateFinishesd(false);
                            } else if (software.getSoftwareName().equals("eeprom")) {
                                mDfuTrack.setTempIsEpromUpdateFinished(false);
                            } else if(software.getSoftwareName().equals("eepromflash")) {
                                mDfuTrack.setTempIsFlashFontUpdateFinished(false);
                            }
                        }

                        try {
                            if (outputStream != null) {
                                outputStream.close();
                                outputStream = null;
                            }
                            if (inputStream != null) {
                                inputStream.close();
                                inputStream = null;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return softwares;
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                Log.d(TAG, "DownloadZipTaskFor Nordic finally");
            }
        }

        @Override
        protected void onPostExecute(List<DFUTrack.UpdateManager> result) {
            Log.d(TAG, "DownloadBinTask onPostExecute");
            stopInternetConnTimer();
            stopDFUInternetTimer();
            if(result == null) {
                Log.d(TAG, "Failed to download software.");
                if(!isNetworkConnected()) {
                    if(mBluetoothService.isWatchInOADMode()) {
                        mServiceModel.onErrorTriggered(new CDErrorObject(CDEnums.CDError_v2.OAD_REQUIRED_NO_NETWORK, null));
                    }

                } else {
                    Log.d(TAG, "Not a netwotk issue. Some other errors.");
                }
            } else {
                updateSoftwareUpdateStatusForNordic(result);
            }
        }
    }

    private boolean isUpdateFoundInSoftwares(List<DFUTrack.UpdateManager> result) {
        boolean isUpdateAvailable = false;
        for(DFUTrack.UpdateManager software : result) {
            if(software.isIsUpdateAvailable()) {
                isUpdateAvailable = true;
            }
        }
        return isUpdateAvailable;
    }

    /**
     * Once the zip files are downloaded, update the DFU state or start DFU from here.
     */
    private void updateSoftwareUpdateStatusForNordic(List<DFUTrack.UpdateManager> result) {
        Log.d(TAG, "updateSoftwareUpdateStatusForNordic()");
        boolean updateAvailState = false;
        boolean isAppZipAvail = false;
        boolean isSDZipAvail = false;
        boolean isBLZipAvail = false;
        boolean isEEPROMZipAvail = false;
        boolean isAllZipDownloaded = false;
        boolean isFONTFLASHZipAvail = false;

        for(DFUTrack.UpdateManager software : result) {
            if(!software.isIsUpdateAvailable() || !software.getDownloadStatus()) {
                continue;
            }

            if(software.getSoftwareName().equals("bootloader")) {
                isBLZipAvail = true;
            } else if (software.getSoftwareName().equals("softdevice")) {
                isSDZipAvail = true;
            } else if (software.getSoftwareName().equals("application")) {
                isAppZipAvail = true;
            } else if (software.getSoftwareName().equals("eeprom")) {
                isEEPROMZipAvail = true;
            } else if(software.getSoftwareName().equals("eepromflash")) {
                isFONTFLASHZipAvail = true;
            }
        }

        Log.d(TAG, "isAppZipAvail? " + isAppZipAvail +  " isEEPROMZipAvail? " + isEEPROMZipAvail + " isBLZipAvail? " + isBLZipAvail + " isSDZipAvail? " + isSDZipAvail + "isFontFlashAvail? " + isFONTFLASHZipAvail);
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        Log.d(TAG, "soft: " + deviceInfo.getSoftwareRevision() +" hard: " + deviceInfo.getHardwareRevision());

        if(mState == CDEnums.CDOADState.OAD_ERROR || mState == CDEnums.CDOADState.OAD_DOWNLOADING
                || mState == CDEnums.CDOADState.OAD_DOWNLOAD_STARTING) {
            resumeDownload();
            return;
        }

        if(isEpromAvailableInProduct()) {
            /* eprom available in the product */
            if(isAppOrEepromDependent()) {
                Log.d(TAG, "isAppOrEepromDependent()");
                if(mDfuTrack.getEpromUpdateInfo().isIsUpdateAvailable()
                        && mDfuTrack.getAppUpdateInfo().isIsUpdateAvailable()
                        && !mDfuTrack.isTempIsEpromUpdateFinished()
                        && !mDfuTrack.isTempIsApplicationUpdateFinishesd()) {

                    if(isAppZipAvail && isEEPROMZipAvail) {
                        updateAvailState = true;
                    } else if(isBLZipAvail || isSDZipAvail) {
                        updateAvailState = true;
                    }

                    // If the eeprom zip is not available, silently make the eeprom update unavailable
                    if(!isEEPROMZipAvail) {
                        mDfuTrack.getEpromUpdateInfo().setIsUpdateAvailable(false);
                        mDfuTrack.getEpromUpdateInfo().setDownloadStatus(false);
                    }

                } else if((mDfuTrack.getEpromUpdateInfo().isIsUpdateAvailable() && isEEPROMZipAvail)
                        || (mDfuTrack.getAppUpdateInfo().isIsUpdateAvailable() && isAppZipAvail)
                        || (isBLZipAvail || isSDZipAvail)) {
                    updateAvailState = true;
                }
            }

            if(isAppOrEepromFlashDependent()) {
                if(mDfuTrack.getFlashFontUpdateInfo().isIsUpdateAvailable()
                        && mDfuTrack.getAppUpdateInfo().isIsUpdateAvailable()
                        && !mDfuTrack.isTempIsFlashFontUpdateFinished()
                        && !mDfuTrack.isTempIsApplicationUpdateFinishesd()) {

                    if (isAppZipAvail && isFONTFLASHZipAvail) {
                        updateAvailState = true;
                    } else if (isBLZipAvail || isSDZipAvail) {
                        updateAvailState = true;
                    }

                    if(!isFONTFLASHZipAvail) {
                        Log.d(TAG, "1");
                        mDfuTrack.getFlashFontUpdateInfo().setIsUpdateAvailable(false);
                        mDfuTrack.getFlashFontUpdateInfo().setDownloadStatus(false);
                    }

                } else if ((mDfuTrack.getFlashFontUpdateInfo().isIsUpdateAvailable() && isFONTFLASHZipAvail)
                        || (mDfuTrack.getAppUpdateInfo().isIsUpdateAvailable() && isAppZipAvail)
                        || (isBLZipAvail || isSDZipAvail)) {
                    updateAvailState = true;
                }
            }

            if(!isAppOrEepromFlashDependent() || !isAppOrEepromDependent()) {
                if(isEEPROMZipAvail && !shouldEepromDownload()) {
                    mDfuTrack.getEpromUpdateInfo().setIsUpdateAvailable(false);
                    mDfuTrack.getEpromUpdateInfo().setDownloadStatus(false);
                }

                if(isFONTFLASHZipAvail && !shoulaEpromFlashDownload()) {
                    Log.d(TAG, "2");
                    mDfuTrack.getFlashFontUpdateInfo().setIsUpdateAvailable(false);
                    mDfuTrack.getFlashFontUpdateInfo().setDownloadStatus(false);
                }

                if(isAppZipAvail && !shouldAppDownload()) {
                    mDfuTrack.getAppUpdateInfo().setIsUpdateAvailable(false);
                    mDfuTrack.getAppUpdateInfo().setDownloadStatus(false);
                }

                if((isEEPROMZipAvail && shouldEepromDownload())
                        || (isAppZipAvail && shouldAppDownload())
                        || (isFONTFLASHZipAvail && shoulaEpromFlashDownload())
                        || (isBLZipAvail || isSDZipAvail)) {
                    updateAvailState = true;
                }
            }


            // App zip is not avail, but update available? then dont bother
            if(updateAvailState && mDfuTrack.getAppUpdateInfo().isIsUpdateAvailable() && !isAppZipAvail) {
                updateAvailState = false;
                mDfuTrack.getAppUpdateInfo().setIsUpdateAvailable(false);
                mDfuTrack.getAppUpdateInfo().setDownloadStatus(false);
            }

            Log.d(TAG, "mState on zip downloaded: " + mState);
            if(updateAvailState && mState != CDEnums.CDOADState.OAD_UPDATE_REQUIRED_INTERNET) {
                updateState(CDEnums.CDOADState.OAD_UPDATE_AVAILABLE);
            } else if (updateAvailState && mState == CDEnums.CDOADState.OAD_UPDATE_REQUIRED_INTERNET){
                DfuUpdateDetails dfuUpdateDetails = new DfuUpdateDetails();
                PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
                Peripheral p = pAccess.getActivePeripheral();
                if(p == null) {
                    updateState(CDEnums.CDOADState.OAD_ERROR);
                    return;
                }
                dfuUpdateDetails.setDeviceAddress(p.getAddress());
                dfuUpdateDetails.setDeviceName(p.getName());

                if(deviceInfo.getPnpId() == null) {
                    deviceInfo.setPnpId("01970010000001");
                } else if(deviceInfo.getPnpId().isEmpty()) {
                    deviceInfo.setPnpId("01970010000001");
                }

                dfuUpdateDetails.setPnpId(deviceInfo.getPnpId());
                startDfu(dfuUpdateDetails);
            } else if (!updateAvailState) {
                updateState(CDEnums.CDOADState.OAD_IDLE);
                Log.d(TAG, "Zip files are not downloaded successfully.");
            }

            isNordicConnectionHandlingInProgress = false;
        } else if (isAppAvailableInProduct()) {
            boolean updateAvailStateApp = false;

            if(mDfuTrack.getAppUpdateInfo().isIsUpdateAvailable() && isAppZipAvail
                    && !mDfuTrack.isTempIsApplicationUpdateFinishesd()) {
                updateAvailStateApp = true;
            }

            if(mDfuTrack.getBootloaderUpdateInfo().isIsUpdateAvailable() && isBLZipAvail
                    && !mDfuTrack.isTempIsBootloaderUpdateFinished()) {
                updateAvailStateApp = true;
            }

            if(updateAvailStateApp && mDfuTrack.getAppUpdateInfo().isIsUpdateAvailable() && !isAppZipAvail) {
                updateAvailStateApp = false;
                mDfuTrack.getAppUpdateInfo().setIsUpdateAvailable(false);
                mDfuTrack.getAppUpdateInfo().setDownloadStatus(false);
            }

            if(updateAvailStateApp && mDfuTrack.getBootloaderUpdateInfo().isIsUpdateAvailable() && !isBLZipAvail) {
                updateAvailStateApp = false;
                mDfuTrack.getBootloaderUpdateInfo().setDownloadStatus(false);
                mDfuTrack.getBootloaderUpdateInfo().setIsUpdateAvailable(false);
            }
            // update state
            if(updateAvailStateApp && mState != CDEnums.CDOADState.OAD_UPDATE_REQUIRED_INTERNET) {
                Log.d(TAG, "[NEW_DFU] UPDATE AVAILABLE");
                updateState(CDEnums.CDOADState.OAD_UPDATE_AVAILABLE);
            } else if (updateAvailStateApp && mState == CDEnums.CDOADState.OAD_UPDATE_REQUIRED_INTERNET){
                DfuUpdateDetails dfuUpdateDetails = new DfuUpdateDetails();
                PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
                Peripheral p = pAccess.getActivePeripheral();
                if(p == null) {
                    updateState(CDEnums.CDOADState.OAD_ERROR);
                    return;
                }
                dfuUpdateDetails.setDeviceAddress(p.getAddress());
                dfuUpdateDetails.setDeviceName(p.getName());

                if(deviceInfo.getPnpId() == null) {
                    deviceInfo.setPnpId("01970010000001");
                } else if(deviceInfo.getPnpId().isEmpty()) {
                    deviceInfo.setPnpId("01970010000001");
                }

                dfuUpdateDetails.setPnpId(deviceInfo.getPnpId());
                Log.d(TAG, "[NEW_DFU] START DFU FROM HERE");
                startDfu(dfuUpdateDetails);
            } else if (!updateAvailState) {
                updateState(CDEnums.CDOADState.OAD_IDLE);
                Log.d(TAG, "Zip files are not downloaded successfully.");
            }
            isNordicConnectionHandlingInProgress = false;
        }
    }

    /**
     * Check if Eeprom update dependent
     */
    private boolean isEepromDependent() {
        Log.d(TAG, "isEepromDependent()");
        boolean isDependent = false;
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        String softwareRevision = deviceInfo.getSoftwareRevision();
        String hardwareRevision = deviceInfo.getHardwareRevision();

        if(!isValidSoftwareRevisionFormat(softwareRevision) || !isValidHardwareRevisionFormat(hardwareRevision)) {
            isDependent = true;
        } else if (mDfuTrack.getEpromUpdateInfo().getMajorNumber(getEpromVersion(hardwareRevision)) != mDfuTrack.getEpromUpdateInfo().getMajorNumber(mDfuTrack.getEpromUpdateInfo().getVersion())
                || mDfuTrack.getEpromUpdateInfo().getMinorNumber(getEpromVersion(hardwareRevision)) != mDfuTrack.getEpromUpdateInfo().getMinorNumber(mDfuTrack.getEpromUpdateInfo().getVersion())
                || mDfuTrack.getEpromUpdateInfo().getConfigurationNumber(getEpromVersion(hardwareRevision)) != mDfuTrack.getEpromUpdateInfo().getConfigurationNumber(mDfuTrack.getEpromUpdateInfo().getVersion())) {
            isDependent = true;
        }
        return isDependent;
    }

    /**
     * Check if app or eeprom dependent.
     */
    private boolean isAppOrEepromDependent() {
        Log.d(TAG, "isAppOrEepromDependent()");
        boolean isDependent = false;
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        String softwareRevision = deviceInfo.getSoftwareRevision();
        String hardwareRevision = deviceInfo.getHardwareRevision();

        if(!isValidSoftwareRevisionFormat(softwareRevision) || !isValidHardwareRevisionFormat(hardwareRevision)) {
            isDependent = true;
        } else if(mDfuTrack.getEpromUpdateInfo().getVersion() == null) {
            isDependent = true;
        } else if(mDfuTrack.getEpromUpdateInfo().getVersion() != null && getMajorVersionFromEpromVersion(mDfuTrack.getEpromUpdateInfo().getVersion()) == mDfuTrack.getAppUpdateInfo().getMinorNumber(mDfuTrack.getAppUpdateInfo().getVersion())) {
            isDependent = true;
        }

        return isDependent;
    }

    /**
     * Check if app update is dependent on eeprom font flash update
     */
    private boolean isAppOrEepromFlashDependent() {
        Log.d(TAG, "isAppOrEepromFlashDependent()");
        boolean isDependent = false;
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        String softwareRevision = deviceInfo.getSoftwareRevision();
        String hardwareRevision = deviceInfo.getHardwareRevision();

        if(!isValidSoftwareRevisionFormat(softwareRevision) || !isValidHardwareRevisionFormat(hardwareRevision)) {
            isDependent = true;
        } else if(getMajorVersionFromEpromVersion(mDfuTrack.getFlashFontUpdateInfo().getVersion()) == mDfuTrack.getAppUpdateInfo().getMinorNumber(mDfuTrack.getAppUpdateInfo().getVersion())) {
            isDependent = true;
        }
        return isDependent;
    }

    private boolean shoulaEpromFlashDownload() {
        Log.d(TAG, "shoulaEpromFlashDownload()");
        boolean download = false;
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        String softwareRevision = deviceInfo.getSoftwareRevision();
        String hardwareRevision = deviceInfo.getHardwareRevision();
        if(!isValidSoftwareRevisionFormat(softwareRevision) || !isValidHardwareRevisionFormat(hardwareRevision)) {
            download = true;
        } else if(mDfuTrack.getAppUpdateInfo().getMinorNumber(getApplicationVersion(softwareRevision)) == getMajorVersionFromEpromVersion(mDfuTrack.getFlashFontUpdateInfo().getVersion())) {
            download = true;
        }
        return download;
    }
}
