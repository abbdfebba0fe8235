package com.prinolix.watch.api.btdevice;
import android.content.Context;
import android.util.Log;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import no.nordicsemi.android.dfu.manifest.FileInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DFUManager {
    private static String TAG = DFUManager.class.getSimpleName();

    private String mPnpId = null;
    private String mXMLFirmware = null;

    private FileInfo applicationInfo;
    private FileInfo epromInfo;

    private Context mContext;

    private DFUTrack mDfuTrack;

    DFUUpdateXML dfuInfo;

    /**
     * Compares the EPROM version listed in the update XML with the version reported by the eStap device.
     *
     * @param epromFlashVersion version reported by the device
     * @return true if an EPROM update was marked as available
     */
    private boolean checkEpromVersionForUpdate(String epromFlashVersion) {
        Log.d(TAG, "checkEpromVersionForUpdate()");
        boolean isUpdateAvail = false;
        int languageCode = mDfuTrack.getEpromUpdateInfo().getLanguageCode(epromFlashVersion);

        //Select the EPROM file according to the user language setting on the phone.
        if (detectCurrentLanguageCode() != -1 && detectCurrentLanguageCode() == languageCode) {
            //In this case the phone and EPROM language match. Now check versions
            if (dfuInfo != null) {
                for (EPROMInfo epromInfo : dfuInfo.getEpromInfo()) {
                    if (Integer.parseInt(epromInfo.getLanguageCode()) == languageCode) {
                        Log.d(TAG, "Device language found....");
                        int MajorXMLNo = mDfuTrack.getEpromUpdateInfo().getMajorNumber(epromInfo.getEpromVersion());
                        int MinorXMLNo = mDfuTrack.getEpromUpdateInfo().getMinorNumber(epromInfo.getEpromVersion());

                        int majorDISno = mDfuTrack.getEpromUpdateInfo().getMajorNumber(epromFlashVersion);
                        int minorDISno = mDfuTrack.getEpromUpdateInfo().getMinorNumber(epromFlashVersion);

                        Log.d(TAG, "MajorXMLNo->" + MajorXMLNo);
                        Log.d(TAG, "MinorXMLNo->" + MinorXMLNo);
                        Log.d(TAG, "majorDISno->" + majorDISno);
                        Log.d(TAG, "minorDISno->" + minorDISno);

                        if (MajorXMLNo > majorDISno || MinorXMLNo > minorDISno) {
                            Log.d(TAG, "Eprom update is available.");
                            mDfuTrack.getEpromUpdateInfo().setVersion(epromInfo.getEpromVersion());
                            setEpromUpdateAvailable(mPnpId);
                            setApplicationUpdateAvailable(mPnpId);
                            isUpdateAvail = true;
                        }
                    }
                }
            }
        } else if (detectCurrentLanguageCode() != -1) {
            //Phone and device languages differ. Choose the XML entry matching the phone language
            Log.d(TAG, "Phone language and E-Stap language mismatch");
            if (dfuInfo != null) {
                for (EPROMInfo epromInfo : dfuInfo.getEpromInfo()) {
                    Log.d(TAG, "Current language: " + detectCurrentLanguageCode());
                    Log.d(TAG, "EPROM language: " + Integer.parseInt(epromInfo.getLanguageCode()));
                    if (Integer.parseInt(epromInfo.getLanguageCode()) == detectCurrentLanguageCode()) {
                        Log.d(TAG, "Found language.");
                        //The XML entry matches the phone language
                        mDfuTrack.getEpromUpdateInfo().setVersion(epromInfo.getEpromVersion());
                        setEpromUpdateAvailable(mPnpId);
                        setApplicationUpdateAvailable(mPnpId);
                        isUpdateAvail = true;
                    }
                }
            }
        }
        return isUpdateAvail;
    }

    private void setEpromUpdateAvailable(String pnpId) {
        pnpId = "0x" + pnpId;
        if (mDfuTrack.getEpromUpdateInfo().isSoftAvailableInProduct()) {
            Log.d(TAG, "Eprom update found");
            mDfuTrack.getEpromUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getEpromUpdateInfo().setDownloadStatus(false);
            Log.d(TAG, "Eprom download path: " +
                    "http://firmware.example/dfu/" + pnpId + "/" + mDfuTrack.getEpromUpdateInfo().getFileName() + ".zip");
            mDfuTrack.getEpromUpdateInfo().setSoftwareDownloadPath(
                    "http://firmware.example/dfu/" + pnpId + "/" + mDfuTrack.getEpromUpdateInfo().getFileName() + ".zip");
        }
    }

    private void setFlashFontUpdateAvailable(String pnpId) {
        pnpId = "0x" + pnpId;
        if (mDfuTrack.getFlashFontUpdateInfo().isSoftAvailableInProduct()) {
            Log.d(TAG, "Flash Font update found");
            mDfuTrack.getFlashFontUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getFlashFontUpdateInfo().setDownloadStatus(false);
            Log.d(TAG, "Flash Font download path: " +
                    "http://firmware.example/dfu/" + pnpId + "/" + mDfuTrack.getFlashFontUpdateInfo().getFileName() + ".zip");
            mDfuTrack.getFlashFontUpdateInfo().setSoftwareDownloadPath(
                    "http://firmware.example/dfu/" + pnpId + "/" + mDfuTrack.getFlashFontUpdateInfo().getFileName() + ".zip");
        }
    }

    private void setApplicationUpdateAvailable(String pnpId) {
        pnpId = "0x" + pnpId;
        if (mDfuTrack.getAppUpdateInfo().isSoftAvailableInProduct()) {
            Log.d(TAG, "Application update found");
            mDfuTrack.getAppUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getAppUpdateInfo().setDownloadStatus(false);
            Log.d(TAG, "Application download path: " +
                    "http://firmware.example/dfu/" + pnpId + "/" + mDfuTrack.getAppUpdateInfo().getFileName() + ".zip");
            mDfuTrack.getAppUpdateInfo().setSoftwareDownloadPath(
                    "http://firmware.example/dfu/" + pnpId + "/" + mDfuTrack.getAppUpdateInfo().getFileName() + ".zip");
        }
    }

    private void setBootloaderUpdateAvailable(String pnpId) {
        pnpId = "0x" + pnpId;
        if (mDfuTrack.getBootloaderUpdateInfo().isSoftAvailableInProduct()) {
            Log.d(TAG, "Bootloader update found");
            mDfuTrack.getBootloaderUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getBootloaderUpdateInfo().setDownloadStatus(false);
            Log.d(TAG, "Bootloader download path: " +
                    "http://firmware.example/dfu/" + pnpId + "/" + mDfuTrack.getBootloaderUpdateInfo().getFileName() + ".zip");
            mDfuTrack.getBootloaderUpdateInfo().setSoftwareDownloadPath(
                    "http://firmware.example/dfu/" + pnpId + "/" + mDfuTrack.getBootloaderUpdateInfo().getFileName() + ".zip");
        }
    }

    private void setSoftDeviceUpdateAvailable(String pnpId) {
        pnpId = "0x" + pnpId;
        if (mDfuTrack.getSoftDeviceUpdateInfo().isSoftAvailableInProduct()) {
            Log.d(TAG, "Softdevice update found");
            mDfuTrack.getSoftDeviceUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getSoftDeviceUpdateInfo().setDownloadStatus(false);
            Log.d(TAG, "Softdevice download path: " +
                    "http://firmware.example/dfu/" + pnpId + "/" + mDfuTrack.getSoftDeviceUpdateInfo().getFileName() + ".zip");
            mDfuTrack.getSoftDeviceUpdateInfo().setSoftwareDownloadPath(
                    "http://firmware.example/dfu/" + pnpId + "/" + mDfuTrack.getSoftDeviceUpdateInfo().getFileName() + ".zip");
        }
    }

    private void deleteNordicExtractedFiles() {
        Log.d(TAG, "deleteNordicExtractedFiles()");
        if (applicationInfo != null) {
            mContext.deleteFile(applicationInfo.getBinFileName());
            mContext.deleteFile(applicationInfo.getDatFileName());
        }
        if (epromInfo != null) {
            mContext.deleteFile(epromInfo.getBinFileName());
            mContext.deleteFile(epromInfo.getDatFileName());
        }
    }

    private class DFUUpdateXML {
        private String value;

        private String eeprom;
        private String epromFlash;
        private String bootloader;
        private String application;
        private String softdevice;

        private List<EPROMInfo> epromInfo;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getBootloader() {
            return bootloader;
        }

        public void setBootloader(String bootloader) {
            this.bootloader = bootloader;
        }

        public String getApplication() {
            return application;
        }

        public void setApplication(String application) {
            this.application = application;
        }

        public String getSoftdevice() {
            return softdevice;
        }

        public void setSoftdevice(String softdevice) {
            this.softdevice = softdevice;
        }

        public String getEpromFlash() {
            return epromFlash;
        }

        public void setEpromFlash(String epromFlash) {
            this.epromFlash = epromFlash;
        }

        public List<EPROMInfo> getEpromInfo() {
            return epromInfo;
        }

        public void setEpromInfo(List<EPROMInfo> epromInfo) {
            this.epromInfo = epromInfo;
        }

        public String getEeprom() {
            return eeprom;
        }

        public void setEeprom(String eeprom) {
            this.eeprom = eeprom;
        }

        @Override
        public String toString() {
            return "DFUUpdateXML{" +
                    "value='" + value + '\'' +
                    ", epromInfo=" + epromInfo +
                    ", eeprom='" + eeprom + '\'' +
                    ", epromFlash='" + epromFlash + '\'' +
                    ", bootloader='" + bootloader + '\'' +
                    ", application='" + application + '\'' +
                    ", softdevice='" + softdevice + '\'' +
                    '}';
        }
    }

    private class EPROMInfo {
        private String languageCode;
        private String epromVersion;

        public String getLanguageCode() {
            return languageCode;
        }

        public EPROMInfo(String languageCode, String epromVersion) {
            this.languageCode = languageCode;
            this.epromVersion = epromVersion;
        }

        public EPROMInfo() {
        }

        public void setLanguageCode(String languageCode) {
            this.languageCode = languageCode;
        }

        public String getEpromVersion() {
            return epromVersion;
        }

        public void setEpromVersion(String epromVersion) {
            this.epromVersion = epromVersion;
        }
    }

    private boolean parseNordicXML(InputStream text) {
        Log.d(TAG, "parseNordicXML()");
        List<DFUUpdateXML> listDfuUpdateXML = readDFUUpdateXML(text);
        boolean isPnpMatches = false;
        for (DFUUpdateXML dfuUpdateXML : listDfuUpdateXML) {
            Log.d(TAG, "PNP ID for dfuTrack : " + mDfuTrack.getPnpId());
            Log.d(TAG, "XML READ PNP: " + dfuUpdateXML.getValue());
            if (dfuUpdateXML.getValue().equals("0x" + mDfuTrack.getPnpId())) {
                isPnpMatches = true;
                dfuInfo = dfuUpdateXML;
                if (null != dfuUpdateXML.getApplication()) {
                    mDfuTrack.getAppUpdateInfo().setVersion(dfuUpdateXML.getApplication());
                    mDfuTrack.getAppUpdateInfo().setSoftAvailableInProduct(true);
                }
                if (null != dfuUpdateXML.getEpromFlash()) {
                    mDfuTrack.getFlashFontUpdateInfo().setVersion(dfuUpdateXML.getEpromFlash());
                    mDfuTrack.getFlashFontUpdateInfo().setSoftAvailableInProduct(true);
                }
                if (null != dfuUpdateXML.getEpromInfo() && dfuUpdateXML.getEpromInfo().size() > 0) {
                    mDfuTrack.getEpromUpdateInfo().setSoftAvailableInProduct(true);
                }
                if (null != dfuUpdateXML.getBootloader()) {
                    mDfuTrack.getBootloaderUpdateInfo().setVersion(dfuUpdateXML.getBootloader());
                    mDfuTrack.getBootloaderUpdateInfo().setSoftAvailableInProduct(true);
                }
                if (null != dfuUpdateXML.getSoftdevice()) {
                    mDfuTrack.getSoftDeviceUpdateInfo().setVersion(dfuUpdateXML.getSoftdevice());
                    mDfuTrack.getSoftDeviceUpdateInfo().setSoftAvailableInProduct(true);
                }

            }
        }

        if (!isPnpMatches) {
            Log.d(TAG, "pnp id doesn't match with device pnpid");
            return false;
        } else {
            return true;
        }
    }

    private List<DFUUpdateXML> readDFUUpdateXML(InputStream text) {
        Log.d(TAG, "readDFUUpdateXML()");

        List<DFUUpdateXML> listDfuUpdateXML = new ArrayList<DFUUpdateXML>();
        DFUUpdateXML dfuUpdateXML = new DFUUpdateXML();
        String tagValue = null;
        String pnpId = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(text, null);
            int eventType = xpp.getEventType();
            mDfuTrack.getAppUpdateInfo().setVersion(null);
            mDfuTrack.getEpromUpdateInfo().setVersion(null);
            mDfuTrack.getBootloaderUpdateInfo().setVersion(null);
            mDfuTrack.getSoftDeviceUpdateInfo().setVersion(null);


            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (null != xpp.getName()) {
                    Log.d(TAG, "[XMLPARSE]Name: " + xpp.getName());
                    if (xpp.getName().equals("dict")) {
                        Log.d(TAG, "DICTionary found");
                        if (eventType == XmlPullParser.TEXT) {
                            Log.d(TAG, "DICTionary event type found");
                        } else {
                            Log.d(TAG, "DICTionary event type : " + eventType);
                        }
                    }
                    if (null != xpp.getText()) {
                        Log.d(TAG, "[XMLPARSE]Text: " + xpp.getText());
                    }
                }
                Log.d(TAG, "[XMLPARSE]eventType: " + eventType);
                Log.d(TAG, "[XMLPARSE]Depth: " + xpp.getDepth());

                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("dict")) {
                    Log.d(TAG, "Dict found...");
                    if (pnpId != null) {
                        dfuUpdateXML.setValue(pnpId);
                    }

                } else if (eventType == XmlPullParser.END_TAG && xpp.getName() != null && xpp.getName().equals("dict")) {
                    Log.d(TAG, "DICT END FOUND...");
                    if (null != dfuUpdateXML && pnpId != null) {
                        listDfuUpdateXML.add(dfuUpdateXML);
                        Log.d(TAG, "DFU Update XML : " + dfuUpdateXML.toString());
                    }
                    dfuUpdateXML = null;
                    pnpId = null;
                    dfuUpdateXML = new DFUUpdateXML();
                } else if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("key")) {
                    eventType = xpp.next();
                    String s = xpp.getText();
                    if (s.contains("0x")) {
                        Log.d(TAG, "Key : " + s);
                        pnpId = s;
                    }

                    eventType = xpp.next();
                    if (s.equals("pnpId")) {
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")) {
                                eventType = xpp.next();
                                Log.d(TAG, "PnPid: " + xpp.getText());
                                dfuUpdateXML.setValue(xpp.getText());
                                break;
                            }
                            eventType = xpp.next();
                        }
                    } else if (s.equals("application")) {
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")) {
                                eventType = xpp.next();
                                dfuUpdateXML.setApplication(xpp.getText());
                                Log.d(TAG, "application : " + xpp.getText());
                                break;
                            }
                            eventType = xpp.next();
                        }
                    } else if (s.equals("eeprom")) {
                        // Skip ahead to the first start tag (or dict) of the eeprom section
                        while (null == xpp.getName() ||
                                eventType != XmlPullParser.START_TAG && !xpp.getName().equals("dict")) {
                            if(xpp.getName() != null){
                                Log.d(TAG, " 1 eventType : " + eventType + " Name: " + xpp.getName());
                            }
                            eventType = xpp.next();
                            if(xpp.getName() != null) {
                                Log.d(TAG, " 2 eventType : " + eventType + " Name: " + xpp.getName());
                            }
                        }
                        while (eventType != XmlPullParser.END_TAG || !xpp.getName().equals("dict")) {
                            Log.d(TAG, "eprom should be available now");
                            List<EPROMInfo> epromInfoList = new ArrayList<>();
                            EPROMInfo epromInfo = new EPROMInfo();
                            for (; eventType != XmlPullParser.END_DOCUMENT; ) {
                                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("key")) {
                                    eventType = xpp.next();
                                    String sname = xpp.getText();
                                    if(sname.equals("1") || sname.equals("2") ||
                                            sname.equals("3") || sname.equals("4")){
                                        while (eventType != XmlPullParser.END_DOCUMENT) {
                                            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")) {
                                                eventType = xpp.next();
                                                epromInfo = new EPROMInfo();
                                                epromInfo.setEpromVersion(xpp.getText());
                                                epromInfo.setLanguageCode(sname);
                                                epromInfoList.add(epromInfo);
                                                dfuUpdateXML.setEpromInfo(epromInfoList);
                                                break;
                                            }
                                            eventType = xpp.next();
                                        }
                                    }
                                } else if (eventType == XmlPullParser.END_TAG && xpp.getName().equals("dict")) {
                                    Log.d(TAG, "Eeprom parsing ends, exiting");
                                    break;
                                }
                                eventType = xpp.next();
                            }
                            if (eventType == XmlPullParser.END_TAG && xpp.getName().equals("dict")) {
                                Log.d(TAG, "Eeprom parsing ends, exiting");
                                break;
                            }
                            eventType = xpp.next();
                        }
                    } else if (s.equals("eepromflash")) {
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")) {
                                eventType = xpp.next();
                                dfuUpdateXML.setEpromFlash(xpp.getText());
                                Log.d(TAG, "eepromflash: " + xpp.getText());
                                break;
                            }
                            eventType = xpp.next();
                        }
                    } else if (s.equals("bootloader")) {
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")) {
                                eventType = xpp.next();
                                dfuUpdateXML.setBootloader(xpp.getText());
                                Log.d(TAG, "bootloader : " + xpp.getText());
                                break;
                            }
                            eventType = xpp.next();
                        }
                    } else if (s.equals("softdevice")) {
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")) {
                                eventType = xpp.next();
                                dfuUpdateXML.setSoftdevice(xpp.getText());
                                Log.d(TAG, "softdevice : " + xpp.getText());
                                break;
                            }
                            eventType = xpp.next();
                        }
                    } else {
                        Log.d(TAG, "invalid entry inside key tag found");
                    }
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            Log.d(TAG, "XmlPullParserException", e);
        } catch (IOException io) {
            Log.d(TAG, "IOException", io);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "DFU_UpdateXML size: " + listDfuUpdateXML.size());

        return listDfuUpdateXML;
    }


    private void parseXML(InputStream text) {
        Log.d(TAG, "parseXML()");
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(text, null);
            int eventType = xpp.getEventType();

            // Parse until the firmware for mPnpId is found
            mXMLFirmware = null;


            while (mXMLFirmware == null) {
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }

                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("key")) {
                    eventType = xpp.next();
                    // This is inside the PNP tag
                    String s = xpp.getText();
                    // Now get the firmware associated with this PNPID
                    // Iterate until we get <string> xyz </string>
                    eventType = xpp.next();

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")) {
                            eventType = xpp.next();

                            if (s.equals("0x" + mPnpId)) {
                                mXMLFirmware = xpp.getText();
                                Log.d(TAG, "mXMLFirmware : " + mXMLFirmware);
                            }
                            // String found
                            break;

                        } else {
                            eventType = xpp.next();
                        }
                    }
                }
                eventType = xpp.next();

            }
            if (mXMLFirmware == null) {
                Log.e(TAG, String.format("From XML file: For PNP ID: %s the SW is: null", mPnpId));
            } else {
                Log.d(TAG, String.format("From XML file: For PNP ID: %s the SW is: %s", mPnpId, mXMLFirmware));
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
