package com.renvozo.toolcollection.videoeditor.subscription.db;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * The member state kept on the device: 0 not a member, 1 monthly, 2 yearly.
 */
public class VipStateModel {
    private static final String PREFS = "vip_state";
    private static final String KEY_STATE = "state";

    private final SharedPreferences prefs;
    private final MutableLiveData<Integer> state = new MutableLiveData<>();

    public VipStateModel(Application application) {
        prefs = application.getSharedPreferences(PREFS, Application.MODE_PRIVATE);
        state.setValue(prefs.getInt(KEY_STATE, 0));
    }

    public LiveData<Integer> getVipStateLive() {
        return state;
    }

    public void setVipStateNoVip() {
        save(0);
    }

    public void setVipStateMonth() {
        save(1);
    }

    public void setVipStateYear() {
        save(2);
    }

    /** Only a change is stored and told, so observers that write the state back settle. */
    private void save(int value) {
        if (prefs.getInt(KEY_STATE, 0) == value && Integer.valueOf(value).equals(state.getValue())) {
            return;
        }
        prefs.edit().putInt(KEY_STATE, value).apply();
        state.postValue(value);
    }
}
