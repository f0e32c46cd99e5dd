/*
 * Holds the fixed SDK version string that UploadReportUtils reports as sdk_version.
 */
package com.renvozo.puff;

public class VersionInfo {
    public static final String VERSION_CODE = "1.0.6";

    public static String getVersion() {
        return VERSION_CODE;
    }
}
