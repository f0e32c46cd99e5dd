/*
 * Base for one step in a chain of upload steps. execute checks the session's cancel controller
 * before calling runStep, which returns the step's result and the next step to run.
 */
package app.upload;

import android.util.Pair;

import com.renvozo.puff.uploader.library.dynamic.UploadException;
import lombok.SneakyThrows;
import com.renvozo.puff.PuffModels.UploadResult;
import com.renvozo.puff.error.PuffErrors;

import ds.UploadClient;

public abstract class UploadStep {

    /**
     * 任务执行之前判断当前任务是否已被取消
     */
    @SneakyThrows
    public Pair<UploadResult, UploadStep> execute(final UploadSession session) {
        UploadClient.CancelableTask controller = session.getListener();
        // A null controller skips the check. @SneakyThrows lets the UploadException escape without
        // a throws clause, and callers catch it as an Exception.
        if (controller != null && controller.isCancelled()) {
            throw new UploadException(new Exception("user cancelled"), PuffErrors.createCancelledError());
        }
        return runStep(session);
    }

    /**
     * 每一步的上传过程。
     *
     * @param session 当前的上传过程。
     * @return 为Pair对象。第一项为步骤的处理结果；第二项为下一步操作
     */
    public abstract Pair<UploadResult, UploadStep> runStep(final UploadSession session);
}
