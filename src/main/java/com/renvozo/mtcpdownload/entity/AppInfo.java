/*
 * Holds one app download's request fields (URL, package, version, title) together with its live
 * state: status, percent, byte counts and speed. setBytes is the single place where byte counts
 * turn into the percent, and the two string getters derive display text from the same bytes and
 * speed. The parcel constructor and writeToParcel carry all fields in one fixed order, with a 0/1
 * flag in front of the optional map. Changing either side means changing the other.
 */
package com.renvozo.mtcpdownload.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** One app download: what is fetched, its status and progress; it rides in the notification's intents. */
public class AppInfo implements Parcelable {
    /**
     * The codes follow a download's life in order; DownloadManager.install treats any value from
     * STATUS_DOWNLOADED up as a complete file.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_CONNECTING = 1;
    public static final int STATUS_CONNECT_ERROR = 2;
    public static final int STATUS_DOWNLOADING = 3;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_DOWNLOAD_ERROR = 5;
    public static final int STATUS_DOWNLOADED = 6;
    public static final int STATUS_INSTALLED = 7;

    private String url;
    private String packageName;
    private int versionCode;
    private String title;
    private String name;
    private int status;
    /**
     * A percent from 0 to 100, set by setBytes or restored from saved tasks.
     */
    private int progress;
    private long downloadedBytes;
    /**
     * May be -1 while a transfer runs with an unknown length.
     */
    private long totalBytes;
    /** Bytes per second of the running download. */
    private long speed;
    private Map<String, String> extraMap;

    /**
     * Set only when read from a parcel; it stays 0 otherwise.
     */
    private int extrStatus;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    /** A finer state of the download that the status alone doesn't tell (0 when none is known). */
    public int getExtrStatus() {
        return extrStatus;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public Map<String, String> getExtraMap() {
        return extraMap;
    }

    public void setExtraMap(Map<String, String> extraMap) {
        this.extraMap = extraMap;
    }

    public void setBytes(long downloaded, long total, long speed) {
        this.downloadedBytes = downloaded;
        this.totalBytes = total;
        this.speed = speed;
        // Computed in long arithmetic, so large files do not overflow before the division. For
        // example 2,500,000 of 10,000,000 bytes gives 25; a total of 0 or less gives 0.
        this.progress = total > 0 ? (int) (downloaded * 100 / total) : 0;
    }

    /** "downloaded/total" in MB, as "3.2M/10.0M". */
    public String getDownloadPerSize() {
        // 1048576 is bytes per MB, so 3,355,443 bytes prints as "3.2M".
        return String.format(Locale.US, "%.1fM/%.1fM", downloadedBytes / 1048576f, totalBytes / 1048576f);
    }

    /** Time left at the current speed, as "mm:ss", or "--:--" when unknown. */
    public String getRemainingTime() {
        if (speed <= 0 || totalBytes <= 0) {
            return "--:--";
        }
        // For example 6,000,000 bytes left at 50,000 B/s gives 120 s, shown as "02:00". Minutes
        // are not capped, so over an hour reads as "75:00".
        long seconds = (totalBytes - downloadedBytes) / speed;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public AppInfo() {
    }

    /**
     * Must read in exactly the order writeToParcel writes.
     */
    protected AppInfo(Parcel in) {
        url = in.readString();
        packageName = in.readString();
        versionCode = in.readInt();
        title = in.readString();
        name = in.readString();
        status = in.readInt();
        progress = in.readInt();
        downloadedBytes = in.readLong();
        totalBytes = in.readLong();
        speed = in.readLong();
        extrStatus = in.readInt();
        // A flag of 1 means a map follows; otherwise extraMap stays null, so null and empty maps
        // both survive the round trip unchanged.
        if (in.readInt() == 1) {
            extraMap = new HashMap<>();
            in.readMap(extraMap, String.class.getClassLoader());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(packageName);
        dest.writeInt(versionCode);
        dest.writeString(title);
        dest.writeString(name);
        dest.writeInt(status);
        dest.writeInt(progress);
        dest.writeLong(downloadedBytes);
        dest.writeLong(totalBytes);
        dest.writeLong(speed);
        dest.writeInt(extrStatus);
        // The flag lets the reader tell a missing map from an empty one.
        dest.writeInt(extraMap == null ? 0 : 1);
        if (extraMap != null) {
            dest.writeMap(extraMap);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android rebuilds AppInfo objects from intents through this field.
     */
    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };
}
