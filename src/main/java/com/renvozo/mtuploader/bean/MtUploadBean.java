package com.renvozo.mtuploader.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvozo.mtuploader.UploadCallback;

import java.util.Objects;

import upload2.StatisticUploadBean;

/**
 * One upload of MtUploader: the file, the id the caller knows it by, the upload key (the app's
 * bucket) and the client that asked. It goes to the upload service as a parcel; the callback and
 * the statistics stay in this process. Two beans are the same upload when key, id and client
 * match.
 */
public class MtUploadBean implements Parcelable {
    private String id;
    private String uploadKey;
    private String clientId;
    private String file;
    private transient UploadCallback callback;
    private final transient StatisticUploadBean statisticUploadBean = new StatisticUploadBean();

    public MtUploadBean() {
    }

    protected MtUploadBean(Parcel in) {
        id = in.readString();
        uploadKey = in.readString();
        clientId = in.readString();
        file = in.readString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUploadKey() {
        return uploadKey;
    }

    public void setUploadKey(String uploadKey) {
        this.uploadKey = uploadKey;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public UploadCallback getCallback() {
        return callback;
    }

    public void setCallback(UploadCallback callback) {
        this.callback = callback;
    }

    public StatisticUploadBean getStatisticUploadBean() {
        return statisticUploadBean;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MtUploadBean)) {
            return false;
        }
        MtUploadBean other = (MtUploadBean) o;
        return Objects.equals(id, other.id) && Objects.equals(uploadKey, other.uploadKey)
                && Objects.equals(clientId, other.clientId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, uploadKey, clientId);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(uploadKey);
        dest.writeString(clientId);
        dest.writeString(file);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MtUploadBean> CREATOR = new Creator<MtUploadBean>() {
        @Override
        public MtUploadBean createFromParcel(Parcel in) {
            return new MtUploadBean(in);
        }

        @Override
        public MtUploadBean[] newArray(int size) {
            return new MtUploadBean[size];
        }
    };
}
