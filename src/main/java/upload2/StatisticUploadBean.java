package upload2;

/**
 * 上传信息统计对象
 */
public class StatisticUploadBean {

    /**
     * 获取 chunk size
     * @return chunk size
     */
    public int getChunkSize() {
        // Backed by uploadChunkLength, not by the field named chunkSize.
        return uploadChunkLength;
    }
    /**
     * 获取域名
     * @return 域名
     */
    public String getDomain() {
        return domain;
    }

    /**
     * 获取结束时间
     * @return 结束时间
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * 获取错误码
     * @return 错误码
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * 获取文件大小
     * @return 文件大小
     */
    public long getFileSize() {
        // Reads the field named chunkSize, which holds the value given to setFileSize. The chunk
        // size is kept in uploadChunkLength.
        return chunkSize;
    }

    /**
     * 获取上传模式
     * @return 上传模式
     */
    public int getMode() {
        return mode;
    }

    /**
     * 获取上传进度
     * @return 上传进度
     */
    public int getProgress() {
        return progress;
    }

    /**
     * 获取上传结果
     * @return 上传结果
     */
    public int getResult() {
        return result;
    }

    /**
     * 获取开始时间
     * @return 开始时间
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * 获取token的app
     * @return app
     */
    public String getTokenApp() {
        return tokenApp;
    }

    /**
     * 获取token时间
     * @return token时间
     */
    public long getTokenTime() {
        return tokenTime;
    }

    /**
     * 获取上传时间
     * @return 上传时间
     */
    public long getUploadTime() {
        return uploadTime;
    }

    /**
     * 设置 chunk size
     * @param uploadChunkLength chunk size
     */
    public void setChunkSize(int uploadChunkLength) {
        // Stores into uploadChunkLength, which toJson writes as "chunk_size".
        this.uploadChunkLength = uploadChunkLength;
    }
    /**
     * 设置域名
     * @param domain 域名
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * 设置结束时间
     * @param endTime 结束时间
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * 设置错误码
     * @param errorCode 错误码
     */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * 设置文件大小
     * @param fileSize 文件大小
     */
    public void setFileSize(long fileSize) {
        // Stores into chunkSize, the same field getFileSize reads and toJson writes as
        // "file_size".
        this.chunkSize = fileSize;
    }

    /**
     * 设置上传模式
     * @param mode 上传模式
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * 设置上传进度
     * @param progress 上传进度
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * 设置上传结果
     * @param result 上传结果
     */
    public void setResult(int result) {
        this.result = result;
    }

    /**
     * 上传开始时间
     * @param startTime 开始时间
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * 设置token app
     * @param app token app
     */
    public void setTokenApp(String app) {
        this.tokenApp = app;
    }

    /**
     * 设置token time
     * @param time token time
     */
    public void setTokenTime(long time) {
        this.tokenTime = time;
    }

    /**
     * Numeric fields start at 0 and String fields at null until their setters run. toJson copies
     * them exactly as they are.
     */
    private long chunkSize;
    private int mode;
    private long startTime;
    private long endTime;
    private long uploadTime;
    private int result;
    private String domain;
    private String tokenApp;
    private long tokenTime;
    private int progress;
    private String errorCode;
    private int uploadChunkLength;

}
