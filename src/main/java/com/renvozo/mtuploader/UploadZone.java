package com.renvozo.mtuploader;

import com.qiniu.android.storage.KeyGenerator;
import com.renvozo.mtuploader.bean.MtUploadBean;

import java.io.File;

/**
 * Names the resume records of one upload cloud ("meitu", "qiniu"): a chunked upload keeps its
 * progress in the recorder under the zone's name and the file's path, so that it resumes after a
 * break and its record can be cleared by bean.
 */
public class UploadZone implements KeyGenerator {

    private final String name;

    public UploadZone(String name) {
        this.name = name;
    }

    /** The record key of the bean's file in the zone of that name. */
    public static String create(String name, MtUploadBean bean) {
        return name + ":" + new File(bean.getFile()).getAbsolutePath();
    }

    @Override
    public String gen(String key, File file) {
        return name + ":" + file.getAbsolutePath();
    }
}
