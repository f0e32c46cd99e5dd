package com.renvozo.mtuploader.bean;

/**
 * What an upload asks its token with: the server that hands out the upload tokens.
 */
public class MtUploadRequestTokenBean {
    private String requestServer;

    public void setRequestServer(String requestServer) {
        this.requestServer = requestServer;
    }
}
