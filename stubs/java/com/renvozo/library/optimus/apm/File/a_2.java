package com.renvozo.library.optimus.apm.File;

import com.renvozo.mtuploader.bean.MtUploadRequestTokenBean;

/**
 * Stand-in for the outside APM SDK's upload file entry (the APM service is not rebuilt): the form
 * key and the file, whether it is zipped before sending, how many trailing bytes are kept (0 = all),
 * the caller's tag and the upload token request.
 */
public class a_2 {
    private final String key;
    private final java.io.File file;
    private boolean zip;
    private long trimSize;
    private String tag;
    private MtUploadRequestTokenBean tokenRequest;

    public a_2(String key, java.io.File file) {
        this.key = key;
        this.file = file;
    }

    /** The file. */
    public java.io.File a() {
        return file;
    }

    /** The trailing bytes kept, 0 for the whole file. */
    public long c() {
        return trimSize;
    }

    /** The form key. */
    public String d() {
        return key;
    }

    /** The tag the caller gave, null without one. */
    public String e() {
        return tag;
    }

    /** Whether the file is zipped before sending. */
    public boolean g() {
        return zip;
    }

    public void h(boolean zip) {
        this.zip = zip;
    }

    public void i(MtUploadRequestTokenBean tokenRequest) {
        this.tokenRequest = tokenRequest;
    }

    public void j(String tag) {
        this.tag = tag;
    }
}
