/*
 * Final upload step: it calls the uploader that an earlier step stored in the context and returns
 * its result without proceeding further along the chain.
 */
package app.upload.interceptor;

import com.renvozo.puff.PuffModels.PuffError;
import com.renvozo.puff.PuffModels.UploadResult;
import com.renvozo.puff.error.UploadException;
import com.renvozo.puff.interceptor.PuffCommand;
import com.renvozo.puff.uploader.wrapper.Uploader;

public class DefaultUploadInterceptor implements UploadInterceptor {

    @Override
    public UploadResult onError(Throwable throwable) {
        // Each failure maps to code -4001 with step "upload"; the message carries the throwable's
        // toString.
        PuffError error = new PuffError("upload", "Some error have occurred when we upload. msg: " + throwable.toString(), -4001);
        return new UploadResult(error);
    }

    @Override
    public UploadResult intercept(UploadChain chain) {
        try {
            Uploader uploader = chain.getContext().getUploader();
            if (uploader == null) {
                // A missing uploader becomes an exception, which the chain turns into this class's
                // onError result.
                throw new UploadException("uploader is null");
            }
            return uploader.upload(chain.getContext());
        } catch (Throwable t) {
            // Checked throwables pass through unwrapped, so onError receives the original
            // throwable.
            throw rethrow(t);
        }
    }

    @Override
    public void preload(UploadChain chain, PuffCommand command) {
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
