/*
 * A MutableLiveData of DownloadStatus that also keeps the last progress. Each status posted or set
 * copies its progress, except FAIL, which resets it to -1.
 */
package download;

import androidx.lifecycle.MutableLiveData;

/**
 * 下载LiveData，
 * 每一个下载会生成一个livedata，监听对应下载的进度或状态
 */
public class DownloadLiveData extends MutableLiveData<DownloadStatus> {

    private int progress = -1;

    @Override
    public void postValue(DownloadStatus status) {
        if (status.getStatus() == DownloadStatus.FAIL) {
            progress = -1;
        } else {
            progress = status.getProgress();
        }
        super.postValue(status);
    }

    /**
     * Lets cancelDownload reset progress without posting.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public void setValue(DownloadStatus status) {
        if (status.getStatus() == DownloadStatus.FAIL) {
            progress = -1;
        } else {
            progress = status.getProgress();

        }
        super.setValue(status);
    }
}
