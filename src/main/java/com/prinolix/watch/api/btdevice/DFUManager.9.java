package com.prinolix.watch.api.btdevice;
import android.util.Log;

/**
 * Groups the per-kind update records used for device firmware updates. All of them log under this
 * class's simple name.
 */
public class DFUManager {
    private static String TAG = DFUManager.class.getSimpleName();

    /**
     * Holds one record class per updatable kind: softdevice, bootloader, eeprom, flash font and
     * application. Each kind fixes its own name, priority, reset flag and file type.
     */
    private static class DFUTrack {

        /**
         * Base record with plain getters and setters for every field. Version-dependent methods
         * return fixed defaults here, so a kind that does not override them gets null, 0 or the
         * stored flag. No method is synchronized, so callers that share one record across threads
         * must order access themselves.
         */
        class UpdateManager implements UpdateInformation {
            boolean isUpdateAvailable = false;
            String version = null;
            boolean downloadStatus = false;
            boolean isUpdateHasMeetError = false;
            boolean isZipExtracted = false;
            String binName = null;
            String datName = null;
            String softWareName = null;
            int softwarePriority = 0;
            boolean shouldSendResetCommandAfterUpdate = false;
            int fileType = 0;
            String fileMIMEType = null;
            String softwareDownloadPath = null;
            boolean isUpdateProgressing = false;
            boolean isUpdateCompleted = false;
            /**
             * Caches the result of the most recent isValidVersionFormat call on a subclass. The
             * base isValidVersionFormat returns this value as it is.
             */
            boolean isValidVersionFormat = false;
            boolean isSoftAvailableInProduct = false;

            @Override
            public boolean isIsUpdateAvailable() {
                return isUpdateAvailable;
            }

            @Override
            public void setIsUpdateAvailable(boolean updateAvailbale) {
                isUpdateAvailable = updateAvailbale;
            }

            @Override
            public String getVersion() {
                return version;
            }

            @Override
            public void setVersion(String version) {
                this.version = version;
            }

            @Override
            public boolean getDownloadStatus() {
                return downloadStatus;
            }

            @Override
            public void setDownloadStatus(boolean downloadStatus) {
                this.downloadStatus = downloadStatus;
            }

            @Override
            public boolean getIsUpdateHasMeetError() {
                return isUpdateHasMeetError;
            }

            @Override
            public void setIsUpdateHasMeetError(boolean isUpdateHasMeetError) {
                this.isUpdateHasMeetError = isUpdateHasMeetError;
            }

            @Override
            public boolean isIsZipExtracted() {
                return isZipExtracted;
            }

            @Override
            public void setIsZipExtracted(boolean isZipExtracted) {
                this.isZipExtracted = isZipExtracted;
            }

            /**
             * Returns null unless a subclass overrides it. Every kind below overrides it.
             */
            @Override
            public String getFileName() {
                return null;
            }

            @Override
            public String getBinFileName() {
                return binName;
            }

            @Override
            public void setBinFileName(String binFileName) {
                binName = binFileName;
            }

            @Override
            public String getDatFileName() {
                return datName;
            }

            @Override
            public void setDatFileName(String datFileName) {
                datName = datFileName;
            }

            @Override
            public String getSoftwareName() {
                return softWareName;
            }

            @Override
            public void setSoftwareName(String softwareUpdateName) {
                softWareName = softwareUpdateName;
            }

            @Override
            public int getSoftwareUpdatePriority() {
                return softwarePriority;
            }

            @Override
            public void setSoftwareVersionPriority(int priority) {
                softwarePriority = priority;
            }

            @Override
            public boolean getShouldSendResetCommandAfterCompletion() {
                return shouldSendResetCommandAfterUpdate;
            }

            @Override
            public void setShouldSendResetCommandAfterCompletion(boolean shouldSendResetCommandAfterCompletion) {
                shouldSendResetCommandAfterUpdate = shouldSendResetCommandAfterCompletion;
            }

            @Override
            public void setFileType(int fileType) {
                this.fileType = fileType;
            }

            @Override
            public int getFileType() {
                return fileType;
            }

            @Override
            public void setFileMIMEType(String fileMIMEType) {
                this.fileMIMEType = fileMIMEType;
            }

            @Override
            public String getFileMIMEType() {
                return fileMIMEType;
            }

            @Override
            public void setSoftwareDownloadPath(String path) {
                softwareDownloadPath = path;
            }

            @Override
            public String getSoftwareDownloadPath() {
                return softwareDownloadPath;
            }

            @Override
            public boolean getIsUpdateCompleted() {
                return isUpdateCompleted;
            }

            @Override
            public void setIsUpdateCompleted(boolean isUpdateCompleted) {
                this.isUpdateCompleted = isUpdateCompleted;
            }

            @Override
            public boolean getIsUpdateProgressing() {
                return isUpdateProgressing;
            }

            @Override
            public void setIsUpdateProgressing(boolean isUpdateProgressing) {
                this.isUpdateProgressing = isUpdateProgressing;
            }

            /**
             * Ignores the argument and reports the cached flag from the last subclass check, false
             * until one has run.
             */
            @Override
            public boolean isValidVersionFormat(String versionFormatString) {
                return isValidVersionFormat;
            }

            /**
             * Default 0 for kinds without a version layout. Bootloader and application return 0 on
             * a parse failure too. Eeprom and flash font return -1 instead, so callers must know
             * which kind they hold before treating 0 as a real number.
             */
            @Override
            public int getMajorNumber(String format) {
                return 0;
            }

            @Override
            public Long getMajorNumberForSD(String format) {
                return 0l;
            }

            @Override
            public int getMinorNumber(String format) {
                return 0;
            }

            @Override
            public int getConfigurationNumber(String format) {
                return 0;
            }

            @Override
            public int getLanguageCode(String format) {
                return 0;
            }

            /**
             * No-op here. Each kind overrides it to restore the same state its constructor sets.
             */
            @Override
            public void resetSoftware() {
            }

            @Override
            public void setSoftAvailableInProduct(boolean isSoftAvailableInProduct) {
                this.isSoftAvailableInProduct = isSoftAvailableInProduct;
            }

            @Override
            public boolean isSoftAvailableInProduct() {
                return isSoftAvailableInProduct;
            }
        }

        /**
         * Softdevice record: priority 1, no reset command after the update, file type 1. Its
         * version is four characters read as one hexadecimal number.
         */
        class SoftDeviceUpdateInfo extends UpdateManager {

            static final String SOFTWARE_NAME = "softdevice";
            private static final boolean SEND_RESET_COMMAND_AFTER_UPDATE = false;
            private static final int SOFTWARE_UPDATE_PRIORITY = 1;
            private static final String SOFTDEVICE_FILE_NAME_SUFFIX = "softdevice";
            private static final String SOFTDEVICE_FILE_NAME_SEPRATOR = "_";
            /**
             * The file types across kinds are 1, 2, 4, 16 and 32, each a distinct single-bit
             * value.
             */
            private static final int MIME_TYPE = 1;
            private static final String FILE_MIME_TYPE = "application/octet-stream";
            /**
             * Only the length of this pattern matters. Validation compares lengths and nothing
             * else.
             */
            private static final String SOFTDEVICE_VERSION_FORMAT = "AAAA";

            SoftDeviceUpdateInfo() {
                super();
                setSoftwareName(SOFTWARE_NAME);
                setIsUpdateAvailable(false);
                setVersion(null);
                setDownloadStatus(false);
                setIsUpdateHasMeetError(false);
                setIsZipExtracted(false);
                setBinFileName(null);
                setDatFileName(null);
                setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
                setSoftwareVersionPriority(SOFTWARE_UPDATE_PRIORITY);
                setFileType(MIME_TYPE);
                setFileMIMEType(FILE_MIME_TYPE);
            }

            /**
             * Plain concatenation, so version "00A8" gives "softdevice_00A8". A null version gives
             * "softdevice_null".
             */
            @Override
            public String getFileName() {
                return SOFTDEVICE_FILE_NAME_SUFFIX + SOFTDEVICE_FILE_NAME_SEPRATOR + getVersion();
            }

            /**
             * Parses the whole string as base 16, for example "00A8" to 168. Four hex digits reach
             * at most 0xFFFF, which is 65535. Any parse failure, including a null argument, is
             * caught and returns 0.
             */
            @Override
            public Long getMajorNumberForSD(String format) {
                Long major = 0l;
                try {
                    major = Long.parseLong(format, 16);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return major;
            }

            /**
             * Accepts any four-character string, hex or not. A null argument reaches length()
             * outside any catch, unlike the flash font check.
             */
            @Override
            public boolean isValidVersionFormat(String versionFormatString) {
                Log.d(TAG, "isValidVersionFormat()");
                if (SOFTDEVICE_VERSION_FORMAT.length() == versionFormatString.length()) {
                    Log.d(TAG, "versionFormatString length matches.");
                    isValidVersionFormat = true;
                    return true;
                }
                isValidVersionFormat = false;
                return false;
            }

            @Override
            public void resetSoftware() {
                Log.d(TAG, "Reset Softdevice software info");
                setSoftwareName(SOFTWARE_NAME);
                setIsUpdateAvailable(false);
                setVersion(null);
                setDownloadStatus(false);
                setIsUpdateHasMeetError(false);
                setIsZipExtracted(false);
                setBinFileName(null);
                setDatFileName(null);
                setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
                setSoftwareVersionPriority(SOFTWARE_UPDATE_PRIORITY);
                setFileType(MIME_TYPE);
                setFileMIMEType(FILE_MIME_TYPE);
            }
        }

        /**
         * Bootloader record: priority 2, reset command sent after the update, file type 2. The
         * version splits on "_" into three decimal fields.
         */
        class BootloaderUpdateInfo extends UpdateManager {

            static final String SOFTWARE_NAME = "bootloader";
            private static final boolean SEND_RESET_COMMAND_AFTER_UPDATE = true;
            private static final int SOFTWARE_UPDATE_PRIORITY = 2;
            private static final String BOOTLOADER_FILE_NAME_SUFFIX = "bootloader";
            private static final String BOOTLOADER_FILE_NAME_SEPRATOR = "_";
            private static final int MIME_TYPE = 2;
            private static final String FILE_MIME_TYPE = "application/octet-stream";
            /**
             * Ten characters as three underscore-separated fields of 2, 2 and 4 characters.
             */
            private static final String BOOTLAODER_VERSION_FORMAT = "BB_CC_DDDD";

            BootloaderUpdateInfo() {
                super();
                setSoftwareName(SOFTWARE_NAME);
                setIsUpdateAvailable(false);
                setVersion(null);
                setDownloadStatus(false);
                setIsUpdateHasMeetError(false);
                setIsZipExtracted(false);
                setBinFileName(null);
                setDatFileName(null);
                setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
                setSoftwareVersionPriority(SOFTWARE_UPDATE_PRIORITY);
                setFileType(MIME_TYPE);
                setFileMIMEType(FILE_MIME_TYPE);
            }

            /**
             * Takes the first "_" field as a decimal int, for example "01_02_0003" to 1. Non-digit
             * text, a missing field or null is caught and yields 0.
             */
            @Override
            public int getMajorNumber(String format) {
                int major = 0;
                try {
                    major = Integer.parseInt(format.split(BOOTLOADER_FILE_NAME_SEPRATOR)[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return major;
            }

            @Override
            public int getMinorNumber(String format) {
                int minor = 0;
                try {
                    minor = Integer.parseInt(format.split(BOOTLOADER_FILE_NAME_SEPRATOR)[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return minor;
            }

            @Override
            public int getConfigurationNumber(String format) {
                int config = 0;
                try {
                    config = Integer.parseInt(format.split(BOOTLOADER_FILE_NAME_SEPRATOR)[2]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return config;
            }

            @Override
            public String getFileName() {
                return BOOTLOADER_FILE_NAME_SUFFIX + BOOTLOADER_FILE_NAME_SEPRATOR + getVersion();
            }

            /**
             * Unlike every other kind, this reset keeps the current version and clears all the
             * other state.
             */
            @Override
            public void resetSoftware() {
                Log.d(TAG, "Reset Bootloader software info");
                setSoftwareName(SOFTWARE_NAME);
                setIsUpdateAvailable(false);
                // Writes back the existing value, so the version survives the reset.
                setVersion(getVersion());
                setDownloadStatus(false);
                setIsUpdateHasMeetError(false);
                setIsZipExtracted(false);
                setBinFileName(null);
                setDatFileName(null);
                setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
                setSoftwareVersionPriority(SOFTWARE_UPDATE_PRIORITY);
                setFileType(MIME_TYPE);
                setFileMIMEType(FILE_MIME_TYPE);
            }

            /**
             * Checks length 10, exactly three "_" parts, and part lengths 2, 2 and 4. Characters
             * are not checked, so "AB_CD_EFGH" passes here but parses to 0 in the number getters.
             */
            @Override
            public boolean isValidVersionFormat(String versionFormatString) {
                Log.d(TAG, "isValidVersionFormat()");
                if (BOOTLAODER_VERSION_FORMAT.length() == versionFormatString.length()) {
                    Log.d(TAG, "versionFormatString length matches.");
                    String[] splitedVersion = versionFormatString.split(BOOTLOADER_FILE_NAME_SEPRATOR);
                    if (splitedVersion != null && splitedVersion.length == 3) {
                        Log.d(TAG, "versionFormatString having proper underscores.");
                        if (splitedVersion[0].length() == 2
                                && splitedVersion[1].length() == 2
                                && splitedVersion[2].length() == 4) {
                            Log.d(TAG, "versionFormatString having proper version format.");
                            isValidVersionFormat = true;
                            return true;
                        }
                    }
                }
                isValidVersionFormat = false;
                return false;
            }
        }

        /**
         * Eeprom record: priority 4, no reset command, file type 16. The version is two
         * characters, "_", then three single-digit fields.
         */
        class EpromUpdateInfo extends UpdateManager {

            static final String SOFTWARE_NAME = "eeprom";
            private static final boolean SEND_RESET_COMMAND_AFTER_UPDATE = false;
            private static final int SOFTWARE_UPDATE_PRIORITY = 4;
            private static final String EPROM_FILE_NAME_SUFFIX = "eeprom";
            private static final String EPROM_FILE_NAME_SEPRATOR = "_";
            private static final int MIME_TYPE = 16;
            private static final String FILE_MIME_TYPE = "application/octet-stream";
            /**
             * Six characters: two, an underscore, then three. The getters read only the three
             * after the underscore.
             */
            private static final String EPROM_VERSION_FORMAT = "XX_AAA";

            EpromUpdateInfo() {
                super();
                setSoftwareName(SOFTWARE_NAME);
                setIsUpdateAvailable(false);
                setVersion(null);
                setDownloadStatus(false);
                setIsUpdateHasMeetError(false);
                setIsZipExtracted(false);
                setBinFileName(null);
                setDatFileName(null);
                setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
                setSoftwareVersionPriority(SOFTWARE_UPDATE_PRIORITY);
                setFileType(MIME_TYPE);
                setFileMIMEType(FILE_MIME_TYPE);
            }

            /**
             * The first digit after "_" is the language code, for example "01_234" to 2. Null, a
             * length other than 6 or a non-digit returns -1.
             */
            @Override
            public int getLanguageCode(String format) {
                int languageCode = -1;
                if (format != null) {
                    if (format.length() == EPROM_VERSION_FORMAT.length()) {
                        try {
                            languageCode = Integer.parseInt(Character.toString(format.split(EPROM_FILE_NAME_SEPRATOR)[1].charAt(0)));
                            Log.d(TAG, "Eprom language code: " + languageCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return languageCode;
            }

            /**
             * The second digit after "_", for example "01_234" to 3, or -1 on failure.
             */
            @Override
            public int getMajorNumber(String format) {
                int major = -1;
                if (format != null) {
                    if (format.length() == EPROM_VERSION_FORMAT.length()) {
                        try {
                            major = Integer.parseInt(Character.toString(format.split(EPROM_FILE_NAME_SEPRATOR)[1].charAt(1)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return major;
            }

            /**
             * The third digit after "_", for example "01_234" to 4, or -1 on failure.
             */
            @Override
            public int getMinorNumber(String format) {
                int minor = -1;
                if (format != null) {
                    if (format.length() == EPROM_VERSION_FORMAT.length()) {
                        try {
                            minor = Integer.parseInt(Character.toString(format.split(EPROM_FILE_NAME_SEPRATOR)[1].charAt(2)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return minor;
            }

            /**
             * Requires length 6 and a split into exactly two parts of 2 and 3 characters. "12345_"
             * fails because split drops trailing empty strings and leaves one part.
             */
            @Override
            public boolean isValidVersionFormat(String versionFormatString) {
                Log.d(TAG, "isValidVersionFormat()");
                if (EPROM_VERSION_FORMAT.length() == versionFormatString.length()) {
                    Log.d(TAG, "versionFormatString length matches.");
                    if (versionFormatString.split("_").length == 2
                            && versionFormatString.split("_")[0].length() == 2
                            && versionFormatString.split("_")[1].length() == 3) {
                        isValidVersionFormat = true;
                        return true;
                    }
                }
                isValidVersionFormat = false;
                return false;
            }

            /**
             * For example version "01_234" gives "eeprom_01_234".
             */
            @Override
            public String getFileName() {
                return EPROM_FILE_NAME_SUFFIX + EPROM_FILE_NAME_SEPRATOR + getVersion();
            }

            @Override
            public void resetSoftware() {
                Log.d(TAG, "Reset Eprom software info");
                setSoftwareName(SOFTWARE_NAME);
                setIsUpdateAvailable(false);
                setVersion(null);
                setDownloadStatus(false);
                setIsUpdateHasMeetError(false);
                setIsZipExtracted(false);
                setBinFileName(null);
                setDatFileName(null);
                setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
                setSoftwareVersionPriority(SOFTWARE_UPDATE_PRIORITY);
                setFileType(MIME_TYPE);
                setFileMIMEType(FILE_MIME_TYPE);
            }
        }

        /**
         * Application record: priority 5, reset command sent after the update, file type 4. The
         * layout is the same three-field decimal one as the bootloader.
         */
        class ApplicationUpdateInfo extends UpdateManager {

            private static final String SOFTWARE_NAME = "application";
            private static final boolean SEND_RESET_COMMAND_AFTER_UPDATE = true;
            private static final int SOFTWARE_UPDATE_PRIORITY = 5;
            private static final String APPLICATION_FILE_NAME_SUFFIX = "application";
            private static final String APPLICATION_FILE_NAME_SEPRATOR = "_";
            private static final int MIME_TYPE = 4;
            private static final String FILE_MIME_TYPE = "application/octet-stream";
            /**
             * Same shape as the bootloader pattern: fields of 2, 2 and 4 characters.
             */
            private static final String APPLICATION_VERSION_FORMAT = "EE_XX_FFFF";

            ApplicationUpdateInfo() {
                super();
                setSoftwareName(SOFTWARE_NAME);
                setIsUpdateAvailable(false);
                setVersion(null);
                setDownloadStatus(false);
                setIsUpdateHasMeetError(false);
                setIsZipExtracted(false);
                setBinFileName(null);
                setDatFileName(null);
                setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
                setSoftwareVersionPriority(SOFTWARE_UPDATE_PRIORITY);
                setFileType(MIME_TYPE);
                setFileMIMEType(FILE_MIME_TYPE);
            }

            /**
             * First "_" field in decimal, for example "03_01_0012" to 3. Failure yields 0.
             */
            @Override
            public int getMajorNumber(String format) {
                int major = 0;
                try {
                    major = Integer.parseInt(format.split(APPLICATION_FILE_NAME_SEPRATOR)[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return major;
            }

            /**
             * Second field, for example "03_01_0012" to 1.
             */
            @Override
            public int getMinorNumber(String format) {
                int minor = 0;
                try {
                    minor = Integer.parseInt(format.split(APPLICATION_FILE_NAME_SEPRATOR)[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return minor;
            }

            /**
             * Third field, for example "03_01_0012" to 12, since leading zeros are dropped by the
             * decimal parse.
             */
            @Override
            public int getConfigurationNumber(String format) {
                int config = 0;
                try {
                    config = Integer.parseInt(format.split(APPLICATION_FILE_NAME_SEPRATOR)[2]);
                    Log.d(TAG, "Application configuration number : " + config);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return config;
            }

            @Override
            public String getFileName() {
                return APPLICATION_FILE_NAME_SUFFIX + APPLICATION_FILE_NAME_SEPRATOR + getVersion();
            }

            /**
             * Same length and field checks as the bootloader. Digits are not verified.
             */
            @Override
            public boolean isValidVersionFormat(String versionFormatString) {
                Log.d(TAG, "isValidVersionFormat() - application: " + versionFormatString);
                if (APPLICATION_VERSION_FORMAT.length() == versionFormatString.length()) {
                    Log.d(TAG, "versionFormatString length matches.");
                    String[] splitedVersion = versionFormatString.split(APPLICATION_FILE_NAME_SEPRATOR);
                    if (splitedVersion != null && splitedVersion.length == 3) {
                        Log.d(TAG, "versionFormatString having proper underscores.");
                        if (splitedVersion[0].length() == 2
                                && splitedVersion[1].length() == 2
                                && splitedVersion[2].length() == 4) {
                            Log.d(TAG, "versionFormatString having proper version format.");
                            isValidVersionFormat = true;
                            return true;
                        }
                    }
                }
                isValidVersionFormat = false;
                return false;
            }

            @Override
            public void resetSoftware() {
                Log.d(TAG, "Reset Application software info");
                setSoftwareName(SOFTWARE_NAME);
                setIsUpdateAvailable(false);
                setVersion(null);
                setDownloadStatus(false);
                setIsUpdateHasMeetError(false);
                setIsZipExtracted(false);
                setBinFileName(null);
                setDatFileName(null);
                setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
                setSoftwareVersionPriority(SOFTWARE_UPDATE_PRIORITY);
                setFileType(MIME_TYPE);
                setFileMIMEType(FILE_MIME_TYPE);
            }
        }

        /**
         * Flash font record: priority 3, no reset command, file type 32. It uses the eeprom
         * version layout and digit positions.
         */
        class FlashFontUpdateInfo extends UpdateManager {

            /**
             * The software name "eepromflash" differs from the file name prefix "eeprom_flash".
             * Matching by name and matching by file use different strings.
             */
            static final String SOFTWARE_NAME = "eepromflash";
            private static final boolean SEND_RESET_COMMAND_AFTER_UPDATE = false;
            private static final int SOFTWARE_UPDATE_PRIORITY = 3;
            private static final String FLASHFONT_FILE_NAME_SUFFIX = "eeprom_flash";
            private static final String FLASHFONT_FILE_NAME_SEPRATOR = "_";
            private static final int MIME_TYPE = 32;
            private static final String FILE_MIME_TYPE = "application/octet-stream";
            private static final String FLASHFONT_VERSION_FORMAT = "XX_AAA";

            FlashFontUpdateInfo() {
                super();
                setSoftwareName(SOFTWARE_NAME);
                setIsUpdateAvailable(false);
                setVersion(null);
                setDownloadStatus(false);
                setIsUpdateHasMeetError(false);
                setIsZipExtracted(false);
                setBinFileName(null);
                setDatFileName(null);
                setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
                setSoftwareVersionPriority(SOFTWARE_UPDATE_PRIORITY);
                setFileType(MIME_TYPE);
                setFileMIMEType(FILE_MIME_TYPE);
            }

            /**
             * For example version "01_234" gives "eeprom_flash_01_234", so the prefix itself
             * contains the separator.
             */
            @Override
            public String getFileName() {
                return FLASHFONT_FILE_NAME_SUFFIX + FLASHFONT_FILE_NAME_SEPRATOR + getVersion();
            }

            /**
             * Same positions as the eeprom kind: "01_234" gives language code 2. Failure returns
             * -1.
             */
            @Override
            public int getLanguageCode(String format) {
                int languageCode = -1;
                if (format != null) {
                    if (format.length() == FLASHFONT_VERSION_FORMAT.length()) {
                        try {
                            languageCode = Integer.parseInt(Character.toString(format.split(FLASHFONT_FILE_NAME_SEPRATOR)[1].charAt(0)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return languageCode;
            }

            /**
             * Second digit after "_", for example "01_234" to 3.
             */
            @Override
            public int getMajorNumber(String format) {
                int major = -1;
                if (format != null) {
                    if (format.length() == FLASHFONT_VERSION_FORMAT.length()) {
                        try {
                            major = Integer.parseInt(Character.toString(format.split(FLASHFONT_FILE_NAME_SEPRATOR)[1].charAt(1)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return major;
            }

            /**
             * Third digit after "_", for example "01_234" to 4.
             */
            @Override
            public int getMinorNumber(String format) {
                int minor = -1;
                if (format != null) {
                    if (format.length() == FLASHFONT_VERSION_FORMAT.length()) {
                        try {
                            minor = Integer.parseInt(Character.toString(format.split(FLASHFONT_FILE_NAME_SEPRATOR)[1].charAt(2)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return minor;
            }

            @Override
            public boolean isValidVersionFormat(String versionFormatString) {
                Log.d(TAG, "isValidVersionFormat()");
                // Returns before any update, so a null argument leaves the cached flag as it was.
                if (versionFormatString == null) {
                    return false;
                }
                if (FLASHFONT_VERSION_FORMAT.length() == versionFormatString.length()) {
                    Log.d(TAG, "versionFormatString length matches.");
                    if (versionFormatString.split("_").length == 2
                            && versionFormatString.split("_")[0].length() == 2
                            && versionFormatString.split("_")[1].length() == 3) {
                        isValidVersionFormat = true;
                        return true;
                    }
                }
                isValidVersionFormat = false;
                return false;
            }

            /**
             * Restores the same state as the constructor, version included. It logs under the
             * softdevice wording.
             */
            @Override
            public void resetSoftware() {
                Log.d(TAG, "Reset Softdevice software info");
                setSoftwareName(SOFTWARE_NAME);
                setIsUpdateAvailable(false);
                setVersion(null);
                setDownloadStatus(false);
                setIsUpdateHasMeetError(false);
                setIsZipExtracted(false);
                setBinFileName(null);
                setDatFileName(null);
                setShouldSendResetCommandAfterCompletion(SEND_RESET_COMMAND_AFTER_UPDATE);
                setSoftwareVersionPriority(SOFTWARE_UPDATE_PRIORITY);
                setFileType(MIME_TYPE);
                setFileMIMEType(FILE_MIME_TYPE);
            }
        }
    }
}
