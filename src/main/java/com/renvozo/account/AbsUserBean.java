package com.renvozo.account;

import android.os.Parcelable;

import com.renvozo.mtcommunity.common.bean.impl.ExposableBean;

import java.io.Serializable;

/**
 * A signed-in user as the account layer sees it: the name, avatar, birthday and invitation flag
 * that every user bean of the app supplies; lists of users report their exposure like other beans.
 */
public abstract class AbsUserBean extends ExposableBean implements Parcelable, Serializable {

    public abstract String getScreen_name();

    public abstract String getAvatar_url();

    public abstract long getBirthday();

    public abstract int getIs_invited();
}
