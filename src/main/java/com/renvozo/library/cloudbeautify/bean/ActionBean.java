/*
 * Holds the identifiers of one picture action, derives per-event copies that carry a user id, a
 * data type and optional extra fields, and turns a valid copy into a JSON object. isDirty is the
 * gate: getJsonObject returns null for any bean it rejects. The bean can also travel through a
 * Parcel, where writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.renvozo.library.cloudbeautify.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger2;

public class ActionBean implements Parcelable {

    public static final String DATA_TYPE_SAVE = "save";
    public static final String DATA_TYPE_SHARE = "share";


    private String mUid;
    private final String mPicId;
    private final String mGroupId;
    private final String mEffectId;
    private String mDataType;
    private JSONObject mFields;

    public ActionBean(String picId, String groupId, String effectId) {
        mPicId = picId;
        mGroupId = groupId;
        mEffectId = effectId;
    }

    public ActionBean getApmAction(String uid, String dataType) {
        return getApmAction(uid, dataType, null);
    }

    public ActionBean getApmAction(String uid, String dataType, JSONObject fields) {
        // The three ids are reused and the other fields are set only on the new bean, so this
        // instance is left unchanged and can serve as a template for many events.
        ActionBean result = new ActionBean(mPicId, mGroupId, mEffectId);
        result.mUid = uid;
        result.mDataType = dataType;
        result.mFields = fields;
        return result;
    }

    /**
     * 将存储的数据转换为json对象，数据不合法时返回 null
     *
     * @return json对象
     */
    public JSONObject getJsonObject() {
        if (isDirty()) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("picId", mPicId);

            // uid, groupId and effectId are added only when non-empty, while picId and data_type
            // are always written, because isDirty has already rejected empty values for them.
            if (!TextUtils.isEmpty(mUid)) {
                jsonObject.put("uid", mUid);
            }
            jsonObject.put("data_type", mDataType);

            if (!TextUtils.isEmpty(mGroupId)) {
                jsonObject.put("groupId", mGroupId);
            }
            if (!TextUtils.isEmpty(mEffectId)) {
                jsonObject.put("effectId", mEffectId);
            }

            // fields is attached only when it holds at least one key.
            if (mFields != null && mFields.length() != 0) {
                jsonObject.put("fields", mFields);
            }
        } catch (JSONException e) {
            Logger2.log("StatisticUserAction build Json failed." + e);
        }

        return jsonObject;
    }

    public boolean isDirty() {
        // Returns true for an empty picId or dataType, or for any dataType other than exactly save
        // or share; the comparison is case-sensitive, so Save is dirty.
        if (TextUtils.isEmpty(mPicId) || TextUtils.isEmpty(mDataType)) {
            return true;
        } else {
            // 检测非法的入参数据
            return !(mDataType.equals(DATA_TYPE_SAVE) || mDataType.equals(DATA_TYPE_SHARE));
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPicId);
        dest.writeString(mGroupId);
        dest.writeString(mEffectId);
        dest.writeString(mUid);
        dest.writeString(mDataType);
    }

    protected ActionBean(Parcel in) {
        this.mPicId = in.readString();
        this.mGroupId = in.readString();
        this.mEffectId = in.readString();
        this.mUid = in.readString();
        this.mDataType = in.readString();
    }

    public static final Parcelable.Creator<ActionBean> CREATOR = new Parcelable.Creator<ActionBean>() {
        @Override
        public ActionBean createFromParcel(Parcel source) {
            return new ActionBean(source);
        }

        @Override
        public ActionBean[] newArray(int size) {
            return new ActionBean[size];
        }
    };
}
