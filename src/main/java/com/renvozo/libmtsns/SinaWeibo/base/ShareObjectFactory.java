/*
 * Static helpers that build Weibo SDK share objects from plain inputs. Each method creates a fresh
 * object, copies its arguments into public fields, and returns it. The webpage and music builders
 * also take a new id from IdGenerator and turn a null title or description into an empty string.
 */
package com.renvozo.libmtsns.SinaWeibo.base;

import android.graphics.Bitmap;
import android.net.Uri;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoSourceObject;
import com.sina.weibo.sdk.api.WebpageObject;

import java.io.File;

import idgen.IdGenerator;

/**
 * 构建各类微博分享对象（文本、图片、视频、网页、音乐）
 */

public class ShareObjectFactory {

    public static TextObject createTextObject(String text) {
        TextObject textObject = new TextObject();
        textObject.text = text;
        return textObject;
    }

    /**
     * 构建一个 图片 分享
     */
    public static ImageObject createImageFromPath(String url) {
        ImageObject imageObject = new ImageObject();
        imageObject.imagePath = url;
        return imageObject;
    }

    /**
     * Passes the bitmap to the SDK's setImageObject instead of storing a path.
     */
    public static ImageObject createImageFromBitmap(Bitmap bitmap) {
        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(bitmap);
        return imageObject;
    }

    public static VideoSourceObject createVideoObject(String videoPath) {
        VideoSourceObject videoSourceObject = new VideoSourceObject();
        Uri videoUri = Uri.fromFile(new File(videoPath));
        videoSourceObject.videoPath = videoUri;
        return videoSourceObject;
    }

    /**
     * The bitmap and url are stored as given; only title and content get empty-string defaults.
     */
    public static WebpageObject createWebpageObject(String title, String content, String url, Bitmap bitmap) {
        WebpageObject webpageObject = new WebpageObject();
        webpageObject.identify = IdGenerator.generate();
        webpageObject.setThumbImage(bitmap);
        webpageObject.actionUrl = url;
        if (title != null) {
            webpageObject.title = title;
        } else {
            webpageObject.title = "";
        }
        if (content != null) {
            webpageObject.description = content;
        } else {
            webpageObject.description = "";
        }
        return webpageObject;
    }

    /**
     * The single url fills both dataUrl and dataHdUrl. time is stored directly as duration, with
     * no unit conversion.
     */
    public static MusicObject createMusicObject(String actionUrl, String url, int time, Bitmap bitmap, String title, String content) {
        MusicObject musicObject = new MusicObject();
        musicObject.identify = IdGenerator.generate();
        musicObject.setThumbImage(bitmap);
        musicObject.actionUrl = actionUrl;
        musicObject.dataUrl = url;
        musicObject.dataHdUrl = url;
        musicObject.duration = time;
        if (title != null) {
            musicObject.title = title;
        } else {
            musicObject.title = "";
        }

        if (content != null) {
            musicObject.description = content;
        } else {
            musicObject.description = "";
        }
        return musicObject;
    }


}
