/*
 * Drives one upload through an ordered list of interceptors, each step running when the one before
 * calls proceed; the index marks the next step, so a chain object advances as it is used and copy
 * creates a second cursor at the same position. A request whose bean is a command instead sends
 * preload to every interceptor and returns the command response.
 */
package app.upload.interceptor;

import logging.Logger2;
import com.renvozo.puff.PuffContext;
import com.renvozo.puff.PuffModels.UploadResult;
import com.renvozo.puff.interceptor.PuffCommand;

import java.util.List;

public class UploadChainImpl implements UploadInterceptor.UploadChain {

    private final PuffContext context;
    private int index = 0;
    private final List<UploadInterceptor> interceptors;

    public UploadChainImpl(List<UploadInterceptor> interceptors, PuffContext context) {
        this.context = context;
        this.interceptors = interceptors;
    }

    @Override
    public UploadResult proceed(PuffContext context) {
        // Proceeding past the last interceptor is a programming error, not a result.
        if (interceptors.size() <= index) {
            throw new AssertionError();
        }

        if (context.getBean() instanceof PuffCommand) {
            return dispatchCommand(context);
        } else {
            return proceedNext(context);
        }
    }

    private UploadResult dispatchCommand(PuffContext context) {
        PuffCommand command = (PuffCommand) context.getBean();
        for (UploadInterceptor interceptor : interceptors) {
            interceptor.preload(this, command);
        }
        return PuffCommand.createCommandResponse();
    }

    private UploadResult proceedNext(PuffContext context) {
        // The index advances before intercept runs, so a nested proceed call from that interceptor
        // reaches the next one.
        UploadInterceptor interceptor = interceptors.get(index++);
        String filePath = context.getBean().getFilePath();
        UploadResult result = null;
        if (interceptor != null) {
            Logger2.debugFormat("【%s】执行环节: %s", filePath, interceptor.getClass().getSimpleName());
            try {
                result = interceptor.intercept(this);
            } catch (Throwable t) {
                // 异常交由该拦截器的 onError 转换为结果
                Logger2.warnThrowable(t);
                result = interceptor.onError(t);
            }
        }
        // A null entry in the list yields a null result.
        return result;
    }

    @Override
    public PuffContext getContext() {
        return context;
    }

    @Override
    public UploadInterceptor.UploadChain copy() {
        UploadChainImpl chain = new UploadChainImpl(interceptors, context);
        chain.setIndex(index);
        return chain;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
