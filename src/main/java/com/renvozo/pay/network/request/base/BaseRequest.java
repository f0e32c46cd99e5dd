/*
 * Builds a request's parameter map by reflection from public fields marked with Submit, keyed by
 * field name, then lets CommonParamsManager append the shared device and app parameters.
 */
package com.renvozo.pay.network.request.base;

import com.renvozo.pay.network.annotation.Submit;
import com.renvozo.pay.network.request.params.CommonParamsManager;

import java.lang.reflect.Field;
import java.util.HashMap;

import pay2.IapPayer;

public class BaseRequest {
    public BaseRequest() {
    }

    public HashMap<String, String> generateParams() {
        HashMap<String, String> params = new HashMap<>();
        try {
            Class clazz = this.getClass();
            for (Field field : clazz.getFields()) {
                if (field.isAnnotationPresent(Submit.class)) {
                    // Each marked field must hold a String; any other type throws here, and the
                    // whole method then returns null.
                    params.put(field.getName(), (String) field.get(this));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        CommonParamsManager.getInstance().addCommonParams(IapPayer.context, params);
        return params;
    }
}
