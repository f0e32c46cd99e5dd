/*
 * Maps a USER table row, keyed by USER_ID, and the matching JSON user object onto one entity whose
 * fields are read through plain getters.
 */
package com.renvozo.meitupic.meltenor.core.baseentities.tables;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import db.meta.ColumnMeta;
import db.meta.TableMeta;

@Keep
@TableMeta(version = 47, name = "USER", simpleName = "U", isMainTable = true)
public class UserEntity {

    public static final String COLUMN_USER_ID = "USER_ID";
    public static final String COLUMN_NICK_NAME = "NICK_NAME";
    /**
     * Unlike the two upper-case names above, these column names are lower case and match their
     * JSON keys.
     */
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_AVATAR = "avatar";

    @ColumnMeta(columnName = UserEntity.COLUMN_USER_ID, primaryKey = true, interfaceName = "uid")
    @SerializedName("uid")
    private Long id;

    @ColumnMeta(columnName = UserEntity.COLUMN_NICK_NAME, interfaceName = "nickname")
    @SerializedName("nickname")
    private String nickname;

    @ColumnMeta(columnName = UserEntity.COLUMN_DESCRIPTION, interfaceName = "description")
    @SerializedName("description")
    private String description;

    @ColumnMeta(columnName = UserEntity.COLUMN_AVATAR, interfaceName = "avatar")
    @SerializedName("avatar")
    private String avatarUrl;

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the boxed id, so it is null when none was set.
     */
    public Long getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

}
