/*
 * Exposes an upload configuration and receives one bean's information with its upload key and
 * token.
 */
package com.renvozo.mtuploader;

import com.renvozo.mtuploader.bean.MtUploadBean;

import storage.UploadConfiguration;

public interface UploadReporter {

    UploadConfiguration getUploadConfig();

    void reportInfo(
        MtUploadBean bean,
        String uploadKey,
        String token);

}
