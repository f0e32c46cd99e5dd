package com.renvozo.mtuploader;

import com.renvozo.mtuploader.bean.MtUploadBean;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * MtUploader's record of its uploads. A bean is pending while it waits to be sent to the service
 * (before the service is bound, or to restart a cancelled upload once the service has ended it),
 * uploading once sent, and finished when it was cancelled here while the service still runs it.
 * getState gives 0 for an unknown bean, 1 for a pending or uploading one, 2 for a cancelled one
 * with a restart waiting, 3 for a cancelled one. MtUploader holds its lock around every call.
 */
class UploadCache {

    private final HashMap<MtUploadBean, MtUploadBean> pending = new HashMap<>();
    private final HashMap<MtUploadBean, MtUploadBean> uploading = new HashMap<>();
    private final Set<MtUploadBean> finished = new HashSet<>();

    int getState(MtUploadBean bean) {
        if (finished.contains(bean)) {
            return pending.containsKey(bean) ? 2 : 3;
        }
        if (pending.containsKey(bean) || uploading.containsKey(bean)) {
            return 1;
        }
        return 0;
    }

    boolean isFinished(MtUploadBean bean) {
        return finished.contains(bean);
    }

    boolean isUploading(MtUploadBean bean) {
        return pending.containsKey(bean) || uploading.containsKey(bean);
    }

    HashMap<MtUploadBean, MtUploadBean> getPending() {
        return pending;
    }

    HashMap<MtUploadBean, MtUploadBean> getUploadingMap() {
        return uploading;
    }

    void addPending(MtUploadBean bean) {
        pending.put(bean, bean);
    }

    void markUploading(MtUploadBean bean) {
        uploading.put(bean, bean);
    }

    /** The bean, with its callback, that the given lookup key stands for. */
    MtUploadBean takePending(MtUploadBean bean) {
        MtUploadBean found = pending.get(bean);
        return found != null ? found : uploading.get(bean);
    }

    /** Takes out the restart that waits behind a cancelled upload. */
    MtUploadBean takeUploading(MtUploadBean bean) {
        return pending.remove(bean);
    }

    /** Drops a cancelled bean: a sent one stays known as finished until the service ends it. */
    void remove(MtUploadBean bean) {
        if (bean == null) {
            return;
        }
        pending.remove(bean);
        if (uploading.containsKey(bean)) {
            finished.add(bean);
        }
    }

    /**
     * The service has ended the upload: forgets it and returns the bean whose callback fires (state
     * 1), the restart to send now (state 2), or null for a cancelled upload (state 3).
     */
    MtUploadBean moveToState(MtUploadBean bean, int state) {
        finished.remove(bean);
        MtUploadBean ended = uploading.remove(bean);
        switch (state) {
            case 1:
                MtUploadBean queued = pending.remove(bean);
                return ended != null ? ended : queued;
            case 2:
                return pending.remove(bean);
            default:
                return null;
        }
    }

    void clear() {
        pending.clear();
        uploading.clear();
        finished.clear();
    }
}
