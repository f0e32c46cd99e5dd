/*
 * Reorders the context's tokens before the first token is tried, putting first the tokens whose
 * host cache already holds data for this file, then passes control down the chain. A token scores
 * 1 if its host's key generator and cache yield non-empty bytes for the file, and 0 otherwise. The
 * sort is stable, so tokens with equal scores keep their original order.
 */
package app.upload.interceptor;

import com.renvozo.puff.PuffBean;
import com.renvozo.puff.PuffContext;
import com.renvozo.puff.PuffModels;
import com.renvozo.puff.interceptor.PuffCommand;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

import app.cache.Cache;
import app.cache.KeyGenerator;
import logging.Logger2;

/**
 * @desc Token 排序，命中本地缓存的 Token 排在前面
 */
public class TokenSortInterceptor implements UploadInterceptor {

    @Override
    public PuffModels.UploadResult intercept(UploadChain chain) {
        PuffContext puffContext = chain.getContext();
        PuffBean bean = puffContext.getBean();

        PuffModels.TokenInfo[] localTokens = puffContext.getTokens();
        // 仅当执行第一个 Token 时才需要
        if (puffContext.getTokenIndex() == 0) {
            LinkedList<PuffModels.TokenInfo> tokenList = new LinkedList<>(Arrays.asList(localTokens));
            Collections.sort(tokenList, new CacheComparator(bean));
            // Example: tokens [A, B, C] where only C has cached data score 0, 0, 1 and become [C,
            // A, B]; toArray writes them back into the same array because the sizes match.
            tokenList.toArray(localTokens);
            puffContext.setTokens(localTokens);

            Logger2.infoFormat("Token 重排序结果: %s", Arrays.toString(localTokens));
        }

        return chain.proceed(puffContext);
    }

    @Override
    public void preload(UploadChain chain, PuffCommand command) {
        // do nothing
    }

    @Override
    public PuffModels.UploadResult onError(Throwable e) {
        // The exception message becomes an error tagged with step "upload" and code -999, the step
        // that RetryInterceptor routes to its cache cleanup when the error is retryable.
        PuffModels.PuffError puffError = new PuffModels.PuffError("upload", e.getMessage(), -999);
        return new PuffModels.UploadResult(puffError);
    }


    /**
     * @desc 按 Token 是否命中本地缓存打分比较
     */
    private class CacheComparator implements Comparator<PuffModels.TokenInfo> {

        /**
         * Remembers each token's score so its cache lookup runs once per sort instead of on every
         * comparison.
         */
        private HashMap<PuffModels.TokenInfo, Integer> scoreCache = new HashMap<>();

        private final PuffBean bean;

        public CacheComparator(PuffBean bean) {
            this.bean = bean;
        }


        private int getCachedScore(PuffModels.TokenInfo key) {
            Integer value = scoreCache.get(key);
            if (value == null) {
                value = computeCacheScore(key);
                scoreCache.put(key, value);
            }
            return value;
        }

        private int computeCacheScore(PuffModels.TokenInfo value) {
            PuffModels.HostConfig hostConfig = value.hostConfig;
            if (hostConfig != null) {
                KeyGenerator keyGenerator = hostConfig.getKeyGenerator();
                Cache cache = hostConfig.getCache();

                if (keyGenerator != null && cache != null) {
                    File file = new File(bean.getFilePath());
                    String cacheKey = keyGenerator.generateKey(value.tokenKey, file);
                    byte[] byteArray = cache.get(cacheKey);
                    if (byteArray != null && byteArray.length > 0) {
                        return 1;
                    }
                }
            }
            return 0;
        }

        /**
         * @desc 比较二者的缓存命中得分
         */
        @Override
        public int compare(PuffModels.TokenInfo o1, PuffModels.TokenInfo o2) {
            int score1 = getCachedScore(o1);
            int score2 = getCachedScore(o2);

            // 都没有或者都有缓存，就先不排序了
            if (score1 == score2) {
                return 0;
            }

            // 排序的结果就是分高的放前面
            return score2 - score1;
        }
    }
}
