/*
 * Holds the fields of an upload reply read from a JSON object; only the type and cpg_url values
 * are exposed through getters.
 */
package com.renvozo.library.cloudbeautify.bean;

import org.json.JSONObject;

public class UploadInfo {

    /**
     * 数据
     */
    private String data;
    /**
     * 文件 etag
     */
    private String etag;
    /**
     * 文件大小
     */
    private String fsize;

    /**
     * 文件MIME类型
     */
    private String mimeType;
    /**
     * secret
     */
    private String secret;

    /**
     * 签名
     */
    private String sig;
    private String sigTime;
    /**
     * 存储地址
     */
    private String storage;

    /**
     * 文件类型
     */
    private String type;

    private String cpgUrl;


    @Override
    public String toString(){
        return "";
    }

    public static UploadInfo fromJson(JSONObject jsonObject){
        // A null input gives null.
        if (jsonObject == null){
            return null;
        }

        UploadInfo result = new UploadInfo();
        // Each field reads the key of the same name, except cpgUrl, which reads cpg_url; a missing
        // key leaves an empty string rather than null.
        result.data = jsonObject.optString("data");
        result.etag = jsonObject.optString("etag");
        result.fsize = jsonObject.optString("fsize");
        result.mimeType = jsonObject.optString("mimeType");
        result.secret = jsonObject.optString("secret");
        result.sig = jsonObject.optString("sig");
        result.sigTime = jsonObject.optString("sigTime");
        result.storage = jsonObject.optString("storage");
        result.type=jsonObject.optString("type");
        result.cpgUrl = jsonObject.optString("cpg_url");
        return result;
    }

    public String getCpgUrl(){
        return cpgUrl;
    }

    public String getType() {
        return type;
    }
}
