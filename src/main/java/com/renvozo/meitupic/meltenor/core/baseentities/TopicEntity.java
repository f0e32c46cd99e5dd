/*
 * Holds three share-topic strings and fills them from the query parameters of a scheme string,
 * with topicMeipai decorated using the app's default share text. processTopicScheme changes this
 * object and returns it, so calls can be chained. It also travels as a Parcel, written and read in
 * the order topicSina, topicQzone, topicMeipai, which both sides must keep identical.
 */
package com.renvozo.meitupic.meltenor.core.baseentities;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;

import java.io.Serializable;

public class TopicEntity implements Serializable, Parcelable{
    private String topicMeipai;
    private String topicQzone;
    private String topicSina;

    private static final String TOPIC_MEIPAI = "meipai";
    private static final String TOPIC_QZONE = "tencent";
    private static final String TOPIC_SINA = "sina";


    public TopicEntity() {
    }

    public String getTopicMeipai() {
        return topicMeipai;
    }

    public String getTopicQzone() {
        return topicQzone;
    }

    public String getTopicSina() {
        return topicSina;
    }

    /**
     * Null or empty input returns the object unchanged; otherwise all three fields are
     * overwritten, each becoming null when its key is absent from the query.
     */
    public TopicEntity processTopicScheme(String scheme) {
        if(TextUtils.isEmpty(scheme))
            return this;
        Uri uri = Uri.parse(scheme);

        if (uri != null) {
            topicSina = uri.getQueryParameter(TOPIC_SINA); //新浪topic
            topicQzone = uri.getQueryParameter(TOPIC_QZONE);//空间
            topicMeipai = uri.getQueryParameter(TOPIC_MEIPAI); //美拍
            if(!TextUtils.isEmpty(topicMeipai)) {
                // A non-empty value is wrapped in '#' and prefixed with the default share text, so
                // a parameter value abc becomes that text followed by #abc#.
                topicMeipai = BaseApplication.getApplication().getString(R.string.share_default_text)+ '#' +topicMeipai+'#';
            }
        }
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.topicSina);
        dest.writeString(this.topicQzone);
        dest.writeString(this.topicMeipai);

    }

    public TopicEntity(Parcel in) {
        this.topicSina = in.readString();
        this.topicQzone = in.readString();
        this.topicMeipai = in.readString();
    }

    public static final Parcelable.Creator<TopicEntity> CREATOR = new Parcelable.Creator<TopicEntity>() {
        @Override
        public TopicEntity createFromParcel(Parcel source) {
            return new TopicEntity(source);
        }

        @Override
        public TopicEntity[] newArray(int size) {
            return new TopicEntity[size];
        }
    };
}
