/*
 * Runs the upload chain and, when an attempt fails, decides whether to try again. Each pass
 * reports the result to the context's callback. It returns on success, on a null result, on
 * cancellation or on a non-retryable error. For a retryable error, the error's step picks the
 * recovery: a token error clears the cached tokens, and an upload error deletes the file's block
 * records and cache entry. Each recovery returns null only while the context still allows retries,
 * and a null recovery result raises the retry count, waits for the network and reruns the chain.
 */
package app.upload.interceptor;

import com.renvozo.puff.PuffBean;
import com.renvozo.puff.PuffContext;
import com.renvozo.puff.PuffManager;
import com.renvozo.puff.PuffModels;
import com.renvozo.puff.PuffModels.UploadResult;
import com.renvozo.puff.PuffOption;
import com.renvozo.puff.interceptor.PuffCommand;

import java.io.File;

import app.cache.Cache;
import app.cache.KeyGenerator;
import app.upload.db.BlockDao;
import token.TokenCache;
import net.NetworkUtil;
import logging.Logger2;

/**
 * @desc 上传失败后的重试拦截器
 */
public class RetryInterceptor implements UploadInterceptor {

    @Override
    public UploadResult intercept(UploadChain chain) {

        // Copied before the first attempt so every retry can start from a fresh copy of the chain
        // as it stood on entry; newChain itself is never proceeded.
        UploadChain newChain = chain.copy();

        PuffContext puffContext = chain.getContext();
        PuffBean bean = puffContext.getBean();
        UploadResult response = chain.proceed(puffContext);



        do {
            // The callback gets every attempt's result, including failed ones that are retried
            // later, and onCancel fires before the cancellation check below returns.
            puffContext.getCallback().onResult(response);
            if (puffContext.isCancelled()) {
                puffContext.getCallback().onCancel();
            }
            // 记录 Error 日志，但不直接抛到外面
            if (response == null || response.error == null) {
            } else {
                Logger2.infoFormat("上传发生错误，错误信息: %s", response.error);
            }

            // 如果成功则直接退出
            if (response == null || response.isSuccess()) {
                return response;
            }

            // 任务取消，直接退出
            if(puffContext.isCancelled()) {
                return response;
            }

            // 不存在错误或错误不可重试，那么直接返回
            if ((response.error == null || !response.error.retryable)) {
                Logger2.info("未知错误，不重试，必须 break 出去，否则就死循环了 ! response=" + response);
                return response;
            }

            // Token 环节有问题需要重新刷新
            if ("token".equals(response.error.step)) {
                // Both helpers return null to mean "cleaned up, retry" and hand back the response
                // when no retry is allowed; an error with any other step leaves response
                // unchanged, so it is returned just below.
                response = handleTokenError(puffContext, response);
            } else if ("upload".equals(response.error.step)) {
                // 上传环节有问题
                response = fallbackToCloud(puffContext, response);
            }

            // 已经是最终错误，不再需要重试
            if (null != response) {
                return response;
            } else {
                puffContext.increaseRetryCount();
                PuffOption.ReadyHandler readyHandler = bean.getPuffOption().readyHandler;
                if (null == readyHandler) {
                    // Without a configured handler, the default waits up to about 2 seconds for
                    // connectivity.
                    readyHandler = new NetworkWaitHandler();
                }
                Logger2.info("重试前的网络等待...");
                readyHandler.onReady();

                Logger2.infoFormat("上传重试,重试次数第%d次,文件[%s]", puffContext.getRetryCount(), bean.getFilePath());
                // Runs on the shared context, so the raised retry count and any reset tokens carry
                // over; the loop then checks this new result from the top.
                response = newChain.copy().proceed(chain.getContext());
            }

        }while (null != response && !puffContext.isCancelled());

        return response;
    }

    @Override
    public void preload(UploadChain chain, PuffCommand command) {
    }

    @Override
    public UploadResult onError(Throwable tr) {
        return null;
    }

    /**
     * Token 出现异常, 则清空缓存;
     * 返回结果说明:
     * 1. 达到重试次数. 返回响应结果;
     * 2. Token发生错误. 清空Token缓存，下次重试会重新获得Token列表;
     */
    private PuffModels.UploadResult handleTokenError(PuffContext puffContext, PuffModels.UploadResult response) {
        if (!puffContext.canRetry()) {
            Logger2.info("重试超过次数，直接返回响应结果!");
            return response;
        } else {
            PuffBean bean = puffContext.getBean();
            Logger2.infoFormat("检查到 Token 环节有异常发生，我们清空缓存重试! 错误信息: %s", response.error);
            // The removal is keyed by the bean's module, file type and suffix, not by the file
            // itself.
            TokenCache.getInstance().remove(bean.getModule(), bean.getPuffFileType(), bean.getFileSuffix());
            puffContext.resetTokens();
        }
        return null;
    }


    private PuffModels.UploadResult fallbackToCloud(PuffContext puffContext, PuffModels.UploadResult response) {
        PuffModels.TokenInfo tokenInfo = puffContext.getTokenInfo();

        // Cache cleanup runs only when the context has recorded an upload error and can still
        // retry. Otherwise the response is final.
        if (puffContext.getUploadError() != null && puffContext.canRetry()) {
            Logger2.info("检查到上传环节异常，走云灾备!");
            // The key comes from the failing token's key and the file path, the same inputs
            // TokenSortInterceptor uses to score tokens, so a later sort stops treating this token
            // as cached.
            KeyGenerator keyGenerator = tokenInfo.hostConfig.getKeyGenerator();
            Cache cache = tokenInfo.hostConfig.getCache();

            // If the host has no key generator or cache, nothing is deleted, but null is still
            // returned, so a retry happens anyway.
            if (keyGenerator != null && cache != null) {
                String cacheKey = keyGenerator.generateKey(tokenInfo.tokenKey, new File(puffContext.getBean().getFilePath()));
                // 删除对应的 Block 记录
                BlockDao.deleteBlocks(PuffManager.getAppContext(), cacheKey);
                // 删除缓存中的数据
                cache.delete(cacheKey);
            }
        } else {
            return response;
        }
        return null;
    }

    /**
     * 网络等待处理，重试前最多等待约 2 秒让网络恢复
     */
    protected static class NetworkWaitHandler implements PuffOption.ReadyHandler {
        @Override
        public void onReady() {
            // Returns at once when already connected, so a connected device retries without delay.
            if (NetworkUtil.isNetworkConnected()) {
                return;
            }

            boolean isConnect = false;
            int count = 4;
            // Checks up to 4 times, 500 ms apart, so the wait is about 2 seconds at most. An
            // interrupted sleep keeps the interrupt and ends the wait.
            for (int i = 0; i < count; i++) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Logger2.printThrowable(e);
                    Thread.currentThread().interrupt();
                    return;
                } catch (Throwable ignore) {
                    Logger2.printThrowable(ignore);
                }
                isConnect = NetworkUtil.isNetworkConnected();
                if (isConnect) {
                    return;
                }
            }
        }
    }
}
