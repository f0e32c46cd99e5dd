/*
 * Holds one download's parameter bean, URL and file size, all fixed at construction, plus a status
 * integer that starts at 0 and is the only field that changes afterwards.
 */
package rewardvideo.download;

import com.renvozo.business.ads.rewardvideoad.rewardvideo.mtdownload.bean.ParamBean;

public class DownloadTaskInfo {

    private ParamBean param;
    private String url;
    private long fileSize;
    /**
     * setStatus accepts any int; no check or meaning is applied here.
     */
    private int status = 0;

    public DownloadTaskInfo(ParamBean param, String url, long fileSize) {
        this.param = param;
        this.url = url;
        this.fileSize = fileSize;
    }

    public long getFileSize() {
        return fileSize;
    }

    public ParamBean getParam() {
        return param;
    }

    public String getUrl() {
        return url;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
