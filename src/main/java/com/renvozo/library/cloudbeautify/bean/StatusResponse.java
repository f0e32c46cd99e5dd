/*
 * Holds the state of a task reply parsed from a JSON string: status, progress, picture id, result
 * URL and hash.
 */
package com.renvozo.library.cloudbeautify.bean;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger2;

public class StatusResponse {

    //任务执行的状态，1 表示成功
    private int status = 0;

    //任务进度
    private  int nextInt = 0;

    //任务的唯一标识id
    private String picId;

    //优化后的图片下载url
    private String url;

    //图像hash值
    private String hash;

    public StatusResponse(int status, int nextInt, String picId, String url,String hash) {
        this.status = status;
        this.nextInt = nextInt;
        this.picId = picId;
        this.url = url;
        this.hash = hash;
    }


    public static StatusResponse parse(String response) {
        // Returns null for a null string, malformed JSON or a missing status, and logs the
        // failure. nextInt falls back to 0 and the strings fall back to empty.
        if (response == null) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            int status = jsonObject.getInt("status");
            int nextInt = jsonObject.optInt("nextInt", 0);
            String picId = jsonObject.optString("picId");
            String url = jsonObject.optString("url");
            String hash = jsonObject.optString("hash");
            return new StatusResponse(status,nextInt,picId,url,hash);
        } catch (JSONException e) {
            Logger2.error("status parse failed: " + response, e);
        }
        return null;
    }


    public String getHash() {
        return hash;
    }

    public int getNextInt() {
        return nextInt;
    }

    public String getPicId() {
        return picId;
    }

    public int getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }


    /**
     *
     * @return 是否获取到可用的url
     */
    public boolean isSuccess(){
        // Only status 1 counts as success; 0 and every other value do not.
        return status == 1;
    }


}
