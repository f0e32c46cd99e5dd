/*
 * Material whose extra fields come from an optional config.json in its content directory, parsed
 * into duration settings. initExtraFieldsIfNeed decides readiness, caches success in mIsFullyInit,
 * and swaps the shared default config for the parsed one. The path getters append fixed names
 * directly to the content directory.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import files.FileUtils;
import json.JsonUtils;

public class VideoGaltaRenEntity extends MaterialEntity {

    private static final String CONFIG_NAME = "config.json";
    public static final String THUMBNAIL_NAME = "thumbnail";
    public static final String AR_CONFIGURATION_PLIST_PATH = "ar/configuration.plist";
    /**
     * Shared default with all three durations at 3000, returned by getConfig until a config file
     * parses.
     */
    private static final DurationConfig DUMMY_CONFIG = new DurationConfig();

    /**
     * Fields keep their 3000 defaults when the JSON lacks a key, since Gson builds the object
     * through its no-argument constructor; maxDuration is parsed but has no getter.
     */
    public static class DurationConfig {
        @SerializedName("defaultTime")
        private long defaultTime = 3000;

        @SerializedName("minDuration")
        private long minDuration = 3000;

        @SerializedName("maxDuration")
        private long maxDuration = 3000;

        public long getDefaultTime() {
            return defaultTime;
        }

        public long getMinDuration() {
            return minDuration;
        }
    }

    private DurationConfig mConfig = DUMMY_CONFIG ;
    private boolean mIsFullyInit = false;

    public DurationConfig getConfig(){
        return mConfig;
    }

    @Override
    public boolean initExtraFieldsIfNeed() {
        // An online material that is not yet downloaded (status 2) has no files to read, so it
        // stays uninitialized.
        if(isOnline() && getDownloadStatus() != 2){
            return false;
        }

        String dirPath = getContentDir();
        if(TextUtils.isEmpty(dirPath)){
            return false;
        }

        if(isFullyInitialized()){
            return true;
        }

        String configPath = getConfigPath();
        boolean configExist = FileUtils.isFileExist(configPath);
        try{
            if(configExist){
                String text = readJson(configPath);
                DurationConfig parsed = JsonUtils.getGson().fromJson(text, DurationConfig.class);
                // An empty file reads as empty text, which Gson turns into null, so this returns
                // false without marking the entity initialized.
                if(parsed == null){
                    return false;
                }
                mConfig = parsed;
            }
            // Offline materials are ready even without a config and keep the defaults; an online
            // one without config.json returns false and is checked again on the next call.
            if(!isOnline() || configExist){
                mIsFullyInit = true;
                return true;
            }else{
                return false;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isFullyInitialized() {
        return mIsFullyInit;
    }


    public String getConfigPath(){
        return getContentDir() + CONFIG_NAME;
    }

    public String getArConfigurationPlistPath(){
        return getContentDir() + AR_CONFIGURATION_PLIST_PATH;
    }

    @Override
    public String getThumbnailPath() {
        return getContentDir() + THUMBNAIL_NAME;
    }

    /**
     * Appends a newline after each line; a read error is printed and whatever was read so far,
     * possibly nothing, is returned, and an opened reader is closed in the finally block.
     */
    private static String readJson(String fileName) {
        StringBuilder result = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(fileName), 8192);
            String tempString;
            while ((tempString = bufferedReader.readLine()) != null) {
                result.append(tempString).append("\n");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result.toString();
    }
}
