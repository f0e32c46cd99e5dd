/*
 * Immutable pair of a version name and a numeric version code, stored under the shorter field
 * names name and code.
 */
package app.auth.model;

public class VersionInfo {

    public final String name;
    public final int code;

    public VersionInfo(String versionName, int versionCode) {
        this.name = versionName;
        this.code = versionCode;
    }
}
