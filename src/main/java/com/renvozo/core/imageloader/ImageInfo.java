package com.renvozo.core.imageloader;

/** What MteImageLoader knows of an image file: the formats it writes. */
public class ImageInfo {
    public enum ImageFormat { JPEG, PNG }
}
