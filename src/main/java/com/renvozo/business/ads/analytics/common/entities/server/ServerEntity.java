package com.renvozo.business.ads.analytics.common.entities.server;

import com.renvozo.business.ads.analytics.common.entities.BaseEntity;

import app.analytics2.DeviceInfo;
import ads.analytics.StatisticsImpl;
import token.TokenUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 *表示向服务器发送的对象的基类
 *
 */

public abstract class ServerEntity extends BaseEntity {
    private static final long serialVersionUID = 4776810074966049122L;
    /**
     * The base constructor runs before this body. app_key, app_version and os_type below hold
     * whatever BaseEntity left in them.
     */
    public ServerEntity() {
        device_id = DeviceInfo.getDeviceId4(StatisticsImpl.getAppContext(),"");
        // log_id must be assigned before the token is built, because it is one of the token
        // inputs. Each entity gets a new random id.
        log_id = UUID.randomUUID().toString();
        // Milliseconds since the epoch, as a decimal string.
        log_time = String.valueOf(System.currentTimeMillis());


        Map<String, String> tokenElements = new HashMap<>();
        tokenElements.put("app_key", app_key);
        tokenElements.put("app_version", app_version);
        tokenElements.put("os_type", os_type);
        tokenElements.put("log_id", log_id);
        // The token is computed once here. Replacing log_id or app fields later through setString
        // leaves the token unchanged unless "token" is also set.
        token = TokenUtils.generateToken(tokenElements);
    }
    public String device_id;
    public int code;
    public String log_id;
    public String log_time;
    public String ad_join_id;
    public String ad_id;
    public String ad_idea_id;
    public String ad_owner_id;
    public float ad_score;
    public int ad_cost;
    public String ad_type;
    public String ad_entity_type;
    public String token;
    public String load_duration;
    public int sdk_code;
    public String sdk_msg;

    @Override
    public void setString(String key, String value) {
        // The base class sees every key first. Keys with no case below are ignored at this level.
        // Switching on a null String throws NullPointerException.
        super.setString(key, value);
        switch (key) {
            case "device_id":
                device_id = value;
                break;
            case "log_id":
                log_id = value;
                break;
            case "log_time":
                log_time = value;
                break;
            case "ad_join_id":
                ad_join_id = value;
                break;
            case "ad_id":
                ad_id = value;
                break;
            case "ad_idea_id":
                ad_idea_id = value;
                break;
            case "ad_owner_id":
                ad_owner_id = value;
                break;
            case "ad_type":
                ad_type = value;
                break;
            case "ad_entity_type":
                ad_entity_type = value;
                break;
            case "token":
                token = value;
                break;
            case "load_duration":
                load_duration = value;
                break;
        }
    }

    @Override
    public void setInteger(String key, int value) {
        // Only code and ad_cost are stored at this level. sdk_code and sdk_msg have no case in any
        // of these setters.
        super.setInteger(key, value);
        switch (key) {
            case "code":
                code = value;
                break;
            case "ad_cost":
                ad_cost = value;
        }
    }

    @Override
    public void setFloat(String key, float value) {
        super.setFloat(key, value);
        switch (key) {
            case "ad_score":
                ad_score = value;
                break;
        }
    }

    @Override
    public String toString() {
        return "ServerEntity{" +
                "load_duration='" + load_duration + '\'' +
                ", device_id='" + device_id + '\'' +
                ", code=" + code +
                ", log_id='" + log_id + '\'' +
                ", log_time='" + log_time + '\'' +
                ", ad_join_id='" + ad_join_id + '\'' +
                ", ad_id='" + ad_id + '\'' +
                ", ad_idea_id='" + ad_idea_id + '\'' +
                ", ad_owner_id='" + ad_owner_id + '\'' +
                ", ad_score=" + ad_score +
                ", ad_cost=" + ad_cost +
                ", ad_type='" + ad_type + '\'' +
                ", ad_entity_type='" + ad_entity_type + '\'' +
                ", token='" + token + '\'' +
                ", sdk_code=" + sdk_code +
                ", sdk_msg='" + sdk_msg + '\'' +
                "} " + super.toString();
    }
}
