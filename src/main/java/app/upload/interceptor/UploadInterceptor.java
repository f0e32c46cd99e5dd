/*
 * Contract for one upload step: intercept either returns a result or calls proceed on the chain,
 * onError converts that step's failure into a result, and preload handles command requests.
 */
package app.upload.interceptor;

import com.renvozo.puff.PuffContext;
import com.renvozo.puff.PuffModels.UploadResult;
import com.renvozo.puff.interceptor.PuffCommand;

public interface UploadInterceptor {

    UploadResult onError(Throwable t);

    UploadResult intercept(UploadChain chain);

    void preload(UploadChain chain, PuffCommand command);

    interface UploadChain {
        UploadResult proceed(PuffContext context);

        PuffContext getContext();

        UploadChain copy();
    }
}
