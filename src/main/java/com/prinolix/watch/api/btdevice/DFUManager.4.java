package com.prinolix.watch.api.btdevice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDErrorObject;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.bt_service.BluetoothService;
import com.prinolix.watch.api.domain.DeviceInfo;
import com.prinolix.watch.api.peripheral.Peripheral;
import com.prinolix.watch.api.peripheral.PeripheralAccess;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class DFUManager {

    private static String TAG = DFUManager.class.getSimpleName();
    private Context mContext;

    private ServiceModel mServiceModel = null;

    private BufferedInputStream mBuf = null;
    private int mBytesSent = 0;

    private CDEnums.CDOADState mState;

    private String mPnpId = null;
    private String mXMLFirmware = null;

    private BluetoothService mBluetoothService;

    private OADTrack mOadTrack;

    private boolean mOADServiceRequestInProgress = false;

    private boolean mDisconnectExpected = false;

    private InputStream inputStream = null;

    /* DeviceFailCount identifier to differentiate bt devices */
    private HashMap<String, Integer>  deviceFailCount;

    private DFUTrack mDfuTrack;

    private void handleStateChange(int state) {
        Log.d(TAG, "handleStateChange for state "+state);
        // state 0: disconnected
        if (state == 0) {

            Log.d(TAG, String.format("OadManager received disconnected in state %s", mState.toString()));
            Log.d(TAG, "mDisconnectExpected? " + mDisconnectExpected);
            if(mDisconnectExpected) {
                Log.d(TAG, "OAD has been initiated. Disconnection is expected");
                return;
            }

            if (mState == CDEnums.CDOADState.OAD_IDLE ||
                    mState == CDEnums.CDOADState.OAD_UPDATE_AVAILABLE ||
                    mState == CDEnums.CDOADState.OAD_FINISHED ||
                    mState == CDEnums.CDOADState.OAD_ERROR) {
                Log.d(TAG, "OAD is idle. Ignore disconnection, retrn from here");
                resetOadExceptFile();
                if(mState == CDEnums.CDOADState.OAD_UPDATE_AVAILABLE){
                    updateState(CDEnums.CDOADState.OAD_IDLE);
                }
                return;
            }

            // 147456 is the full OAD image size in bytes
            Log.d(TAG, "All bytes sent? " + (mBytesSent == 147456));
            OADTrack mOadTrack = OADTrack.getInstance();
            if (mBytesSent == 147456) {
                Log.d(TAG, "Disconnection after all data sent");
                Log.d(TAG, "OAD FW download is finished. Close file and notify UI");
                try {
                    if (mBuf != null) {
                        mBuf.close();
                        mBuf = null;
                    }
                } catch (IOException e) {
                    mOadTrack.setDownloadStatus(false);
                    e.printStackTrace();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "changing state... OAD_FINISHED");
                updateState(CDEnums.CDOADState.OAD_FINISHED);
                /* drop the OAD suffix from the peripheral name after a successful update */
                updatePeripheralName();
                clearDeviceFailCount();
                mOadTrack.setDownloadStatus(false);
                resetOadManager();
            } else {
                Log.d(TAG, "All bytes not sent");
                Log.d(TAG, "changing state... OAD_ERROR");
                updateDeviceFailCount();
                updateState(CDEnums.CDOADState.OAD_ERROR);
                resetOadExceptFile();
            }
            mBluetoothService.exitOadMode();
        } else if (state == 2) {
            Log.d(TAG,"canceling error : OAD_REQUIRED_NO_NETWORK");
            mServiceModel.onErrorCanceled(CDEnums.CDError_v2.OAD_REQUIRED_NO_NETWORK);
            handleConnected();
            addDeviceFailCount();
        }
    }

    private void addDeviceFailCount() {
        String deviceAdd = mBluetoothService.getConnectedDeviceAddress();
        Log.d(TAG, "addDeviceFailCount() "+deviceAdd);
        if(deviceAdd != null && !deviceFailCount.containsKey(deviceAdd)){
            Log.d(TAG,"does not contain key");
            deviceFailCount.clear();
            deviceFailCount.put(deviceAdd, 0);
        }
    }

    private void updateDeviceFailCount() {
        Log.d(TAG,"updateDeviceFailCount()");
        Peripheral p = PeripheralAccess.getInstance(mContext).getActivePeripheral();
        if(p != null){
            String deviceAdd = p.getAddress();
            if(deviceAdd != null && deviceFailCount.containsKey(deviceAdd)){
                int count = deviceFailCount.get(deviceAdd);
                count++;
                Log.d(TAG,"contains : "+deviceAdd+" count: "+count);
                deviceFailCount.put(deviceAdd, count);
            }
        }
    }

    private void clearDeviceFailCount() {
        Log.d(TAG,"clearDeviceFailCount()");
        deviceFailCount.clear();
    }

    public int getDeviceFailCount(){
        Log.d(TAG,"getDeviceFailCount()");
        Peripheral p = PeripheralAccess.getInstance(mContext).getActivePeripheral();
        if(p != null){
            String deviceAdd = p.getAddress();
            if(deviceAdd != null && deviceFailCount.containsKey(deviceAdd)){
                return deviceFailCount.get(deviceAdd);
            }
        }
        return 0;
    }

    private void updatePeripheralName(){
        Log.d(TAG,"updatePeripheralName()");
        PeripheralAccess pAccess = PeripheralAccess.getInstance(mContext);
        Peripheral p = pAccess.getActivePeripheral();
        if(p != null) {
            Log.d(TAG,"peri : "+p.getAddress()+" name : "+p.getName());
        }
        if(p != null && p.getName() != null) {
            try{
                if(p.getName().toLowerCase().contains("oad")) {
                    p.setName(p.getName().replace(" " + "oad".toUpperCase(), ""));
                    pAccess.updatePeripheral(p);
                }
                Log.d(TAG,"in try, peri : "+p.getAddress()+" name : "+p.getName());
            }catch (Exception e){
                Log.e(TAG,"exception in updating name of peripheral");
            }

        }
    }

    private void handleNordicServerAccessError() {
        Log.d(TAG, "handleNordicServerAccessError()");
        if (mState == CDEnums.CDOADState.OAD_IDLE ||
                mState == CDEnums.CDOADState.OAD_UPDATE_REQUIRED_INTERNET) {
            if(getSoftwareWithZipAvailableList(mDfuTrack.getSoftwareLists()).size() > 0) {
                updateState(CDEnums.CDOADState.OAD_UPDATE_AVAILABLE);
            } else if (mBluetoothService.isWatchInOADMode()){
                Log.d(TAG, "Watch in OAD, internet connection unstable.");
                updateState(CDEnums.CDOADState.OAD_UPDATE_REQUIRED_INTERNET);
                mServiceModel.onErrorTriggered(new CDErrorObject(CDEnums.CDError_v2.OAD_REQUIRED_NO_NETWORK, null));
            }
        } else if (mState == CDEnums.CDOADState.OAD_ERROR ||
                mState == CDEnums.CDOADState.OAD_DOWNLOAD_STARTING ||
                mState == CDEnums.CDOADState.OAD_DOWNLOADING) {
            resumeDownload();
        }
    }

    private void checkNordicXML() {
        Log.d(TAG, "checkNordicXML()");
        if (!isNetworkConnected()) {
            Log.d(TAG, "No network connection");
            handleNordicServerAccessError();
        } else {
            mOADServiceRequestInProgress = true;
            Log.d(TAG, "mOADServiceRequestInProgress: " + mOADServiceRequestInProgress);
            startInternetConnTimer();
            startDFUInternetTimer();
            DownloadXMLTask task = new DownloadXMLTask();
            task.execute("http://firmware-host.example/updates/firmware-release-v4.xml");
        }
    }

    private void checkXML() {
        Log.d(TAG, "checkXML()");
        if (!isNetworkConnected()) {
            Log.d(TAG, "No network connection");
            OADTrack mOadTrack = OADTrack.getInstance();
            Log.d(TAG,"pnp : "+mOadTrack.getPnpId()+" mpnp : "+mPnpId+" firmware : "+mOadTrack.getFirmware()+" dstate: "+mOadTrack.getDownloadStatus());
            if (checkPnpID(mOadTrack) && mOadTrack.getFirmware() != 0 && mOadTrack.getDownloadStatus() && mPnpId != null && mXMLFirmware != null) {
                // checking firmware version is greater than from current
                DeviceInfo deviceInfo = DeviceInfo.getInstance();
                Log.d(TAG, "getFirm: "+mOadTrack.getFirmware()+" dev : "+deviceInfo.getSoftwareRevisionSubminor());
                if (mOadTrack.getFirmware() > deviceInfo.getSoftwareRevisionSubminor()) {
                    mOADServiceRequestInProgress = true;
                    updateFromDownloadStatus();
                } else {
                    handleServerAccessError();
                }
            } else {
                handleServerAccessError();
            }
        } else {
            mOADServiceRequestInProgress = true;
            Log.d(TAG, "mOADServiceRequestInProgress: " + mOADServiceRequestInProgress);
            startInternetConnTimer();
            DownloadXMLTask task = new DownloadXMLTask();
            task.execute("http://firmware-host.example/firmware/firmware-android-release-v1.xml");
        }

    }

    private boolean checkPnpID(OADTrack mOadTrack) {
        Log.d(TAG, "mpnp : " + mPnpId + " mOadTrack : " + mOadTrack + " ppnp : " + mOadTrack.getPnpId());
        if((mPnpId != null  && mOadTrack != null)){
            if(!mOadTrack.getPnpId().equals(mPnpId))
                return false;
            else
                return true;
        }
        return false;
    }


    private boolean checkNordicPnpId(DFUTrack dfuTrack) {
        Log.d(TAG, "checkNordicPnpId()");
        if((mPnpId != null  && dfuTrack != null)){
            if(!dfuTrack.getPnpId().equals(mPnpId)) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    private void downloadBinary(String path) {
        Log.d(TAG,"downloadBinary()");
        if (!isNetworkConnected()) {
            Log.d(TAG, "No network connection");
            OADTrack mOadTrack = OADTrack.getInstance();
            if (checkPnpID(mOadTrack) && mOadTrack.getFirmware() != 0 && mOadTrack.getDownloadStatus()) {
                // checking firmware version is greater than from current
                DeviceInfo deviceInfo = DeviceInfo.getInstance();
                if (mOadTrack.getFirmware() > deviceInfo.getSoftwareRevisionSubminor()) {
                    updateFromDownloadStatus();
                } else {
                    handleServerAccessError();
                }
            } else {
                handleServerAccessError();
            }
        } else {
            Log.d(TAG, "downloading path : "+path);
            startInternetConnTimer();
            DownloadBinTask task = new DownloadBinTask();
            task.execute(path);
        }
    }

    private boolean isNetworkConnected() {
        Log.d(TAG, "isNetworkConnected()");
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            Log.d(TAG, "network available");
            return true;
        } else {
            Log.d(TAG, "network not available");
            return false;
        }
    }

    // Result "1" means success, "2" means failure
    private class DownloadXMLTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            Log.d(TAG, "DownloadXMLTask doInBackground");
            try {

                Log.d(TAG, "Download XML file: " + urls[0]);
                URL url = new URL(urls[0]);
                URLConnection urlConnection = url.openConnection();
                urlConnection.connect();
                inputStream = urlConnection.getInputStream();
                if (!mBluetoothService.isNordicDeviceConnected()) {
                    parseXML(inputStream);
                    return "1";
                } else {
                    if (inputStream == null) {
                        return "2";
                    }
                    else {
                        if (parseNordicXML(inputStream)) {
                            return "1";
                        } else {
                            return "2";
                        }

                    }
                }
            } catch (FileNotFoundException e) {
                Log.w(TAG, "XML file not found");
            } catch (Exception e) {
                e.printStackTrace();
                }
            finally {
                Log.d(TAG, "DownloadXMLTask finally");
                try {
                    if (inputStream != null) {
                        inputStream.close();
                        inputStream = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            return "2";

        }
        @Override
        protected void onPostExecute(String result) {
            Log.d(TAG, "DownloadXMLTask onPostExecute");
            stopInternetConnTimer();
            stopDFUInternetTimer();
            if (mBluetoothService.isNordicDeviceConnected()) {
                if ("2".equals(result)) {
                    handleNordicServerAccessError();
                } else {
                    if (mOADServiceRequestInProgress) {
                        DeviceInfo deviceInfo = DeviceInfo.getInstance();
                        validateAndDownloadNordicZip(deviceInfo);
                    }
                }
                return;
            }
            OADTrack mOadTrack = OADTrack.getInstance();
            //Handle XML not downloading
            if("2".equals(result) || mXMLFirmware == null) {
                Log.d(TAG,"ASYNC_TASK_FAIL? "+"2".equals(result)+" mXMLFirmware == null? "+(mXMLFirmware == null));
                //If previous downloaded file is available
                if (checkPnpID(mOadTrack) && mOadTrack.getDownloadStatus()) {
                    updateFromDownloadStatus();
                } else {
                    mOadTrack.setDownloadStatus(false);
                    handleServerAccessError();
                }
                return;
            } else {
                Log.d(TAG,"mOADServiceRequestInProgress is "+mOADServiceRequestInProgress);
                if (mOADServiceRequestInProgress) {
                    DeviceInfo deviceInfo = DeviceInfo.getInstance();

                    //for hardware version 1
                    //if FW is older than 01_02_0010 we can not do OAD
                    if(deviceInfo.getHardwareRevisionMajor() == 1) {
                        Log.d(TAG,"HW V1. If FW is older than 01_02_0010 we can not do OAD");
                        if (deviceInfo.getSoftwareRevisionMinor() < 2 || deviceInfo.getSoftwareRevisionSubminor() < 10) {
                            Log.d(TAG, "software revision is "+deviceInfo.getSoftwareRevisionMinor()+" return");
                            return;
                        }
                    }

                    int XMLFirmwareSubminor = Integer.parseInt(mXMLFirmware.substring(6));
                    if(!checkPnpID(mOadTrack) || mOadTrack.getFirmware() != XMLFirmwareSubminor) {
                        Log.d(TAG,"pnp OR firmware doesn't match");
                        //saving information regarding xml downloaded
                        mOadTrack.setPnpId(mPnpId);
                        mOadTrack.setFirmware(XMLFirmwareSubminor);
                        mOadTrack.setDownloadStatus(false);

                        // deleting previous bin file
                        if (mBluetoothService.isNordicDeviceConnected()) {
                            deleteNordicExtractedFiles();
                        } else {
                            mContext.deleteFile("oad_temp_bin_file");
                        }
                    }
                    if (mOadTrack.getFirmware() == XMLFirmwareSubminor && mOadTrack.getDownloadStatus()) {
                        Log.d(TAG,"firmware same, already downloaded");
                        if (XMLFirmwareSubminor > deviceInfo.getSoftwareRevisionSubminor()) {
                            updateFromDownloadStatus();
                        }
                        return;
                    }
                    checkDownloadbin(XMLFirmwareSubminor);
                }
            }
        }
    }

    private int getMajorVersionFromEpromVersion(String firmwareRevision) {
        Log.d(TAG, "getMajorVersionFromEpromVersion()");
        int majorVersion = -1;
        majorVersion = Integer.parseInt(firmwareRevision.split("_")[0]);
        return majorVersion;
    }

    private String getFlashFontVersion(String firmwareRevisionFormat) {
        Log.d(TAG, "getFlashFontVersion()");
        String flashFontVersion = null;
        flashFontVersion = firmwareRevisionFormat.split("_")[0] + "_" + firmwareRevisionFormat.split("_")[1];
        return flashFontVersion;
    }

    private String getEpromFlashVersion(String firmwareRevisionFormat) {
        Log.d(TAG, "getEpromFlashVersion()");
        String epromFlashVersion = null;
        epromFlashVersion = firmwareRevisionFormat.split("_")[0] + "_" + firmwareRevisionFormat.split("_")[2];
        return epromFlashVersion;
    }

    private String getMajorHardwareVersion(String firmwareRevisionFormat) {
        Log.d(TAG, "getMajorHardwareVersion()");
        String majorHWVersion = null;
        if (isValidHardwareRevisionFormat(firmwareRevisionFormat)) {
            majorHWVersion = firmwareRevisionFormat.split("_")[0];
        }
        return majorHWVersion;
    }

    private boolean isValidFirmwareRevisionFormat(String firmwareRevisionFormat) {
        Log.d(TAG, "isValidFirmwareRevisionFormat()");
        final String FIRMWARE_REVISION_FORMAT = "AAAA_BB_CC_DDDD";
        if (firmwareRevisionFormat == null) {
            Log.d(TAG, "firmwareRevisionFormat is null");
            return false;
        }
        if (FIRMWARE_REVISION_FORMAT.length() == firmwareRevisionFormat.length()) {
            String[] splitedVersion = firmwareRevisionFormat.split("_");
            if(splitedVersion != null && splitedVersion.length == 4
                    && splitedVersion[0].length() == 4 && splitedVersion[1].length() == 2
                    && splitedVersion[2].length() == 2 && splitedVersion[3].length() == 4) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    private boolean isValidSoftwareRevisionFormat(String softwareRevisionFormat) {
        Log.d(TAG, "isValidSoftwareRevisionFormat()");
        final String SOFTWARE_REVISION_FORMAT = "EE_XX_FFFF";
        if (softwareRevisionFormat == null) {
            Log.d(TAG, "softwareRevisionFormat is null");
            return false;
        }
        if (SOFTWARE_REVISION_FORMAT.length() == softwareRevisionFormat.length()) {

            String[] splitedVersion = softwareRevisionFormat.split("_");
            if(splitedVersion != null && splitedVersion.length == 3
                    && splitedVersion[0].length() == 2 && splitedVersion[1].length() == 2
                    && splitedVersion[2].length() == 4) {
                return true;
            }
            return false;
        } else {
            return false;
        }

    }

    private boolean isValidHardwareRevisionFormat(String hardwareRevisionFormat) {
        Log.d(TAG, "isValidHardwareRevisionFormat()");
        final String HARDWARE_REVISION_FORMAT = "GGGG_XX_HHH_III";
        if (hardwareRevisionFormat == null) {
            Log.d(TAG, "hardwareRevisionFormat is null");
            return false;
        }
        if (HARDWARE_REVISION_FORMAT.length() == hardwareRevisionFormat.length()) {
            String[] splitedVersion = hardwareRevisionFormat.split("_");
            if(splitedVersion != null && splitedVersion.length == 4
                    && splitedVersion[0].length() == 4 && splitedVersion[1].length() == 2
                    && splitedVersion[2].length() == 3 && splitedVersion[3].length() == 3) {
                return true;
            }

            return false;
        } else {
            return false;
        }


    }

    private String getSoftDeviceVersion(String firmwareRevision) {
        Log.d(TAG, "getSoftDeviceVersion()");
    	if(firmwareRevision != null && firmwareRevision.split("_")[0] != null) {
    		return firmwareRevision.split("_")[0];
    	}
    	return null;
    }
    
    private String getBootloaderVersion(String firmwareRevision) {
        Log.d(TAG, "getBootloaderVersion()");
    	if(firmwareRevision != null && firmwareRevision.substring(5) != null){
            Log.d(TAG, "Bootloader version : "+firmwareRevision.substring(5));
    		return firmwareRevision.substring(5);
    	}
    	return null;
    }
    
    private String getEpromVersion(String hardwareRevision) {
        Log.d(TAG, "getEpromVersion()");
    	if(hardwareRevision != null && hardwareRevision.length() != 0 && hardwareRevision.substring(5) != null) {
            Log.d(TAG, "Eprom version :"+hardwareRevision.substring(5));
    		return hardwareRevision.substring(5);
    	}
    	return null;
    }
    
    private String getApplicationVersion(String softwareRevision) {
        Log.d(TAG, "getApplicationVersion() " + softwareRevision);
        if(softwareRevision != null){
            return softwareRevision;
        }
        return null;
    }

}
