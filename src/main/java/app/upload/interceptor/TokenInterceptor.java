/*
 * Obtains upload tokens before the next step runs: for a request with no token info yet, it takes
 * a cached token for the file's module, type and suffix, or fetches a batch when none is cached,
 * then sets up cache folders and key generators for each host and checks the file against the
 * token's size limit. The tokenCache singleton is shared state, locked while a token is looked up
 * or fetched. preload tops the cache up ahead of uploads, and onError turns failures into a
 * PuffError whose retry flag depends on the cause.
 */
package app.upload.interceptor;

import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Base64;

import app.cache.FileCache;
import app.cache.FileKeyGenerator;
import logging.Logger2;
import token.TokenCache;
import com.renvozo.puff.PuffBean;
import com.renvozo.puff.PuffContext;
import com.renvozo.puff.PuffManager;
import com.renvozo.puff.PuffModels.HostConfig;
import com.renvozo.puff.PuffModels.PuffError;
import com.renvozo.puff.PuffModels.TokenInfo;
import com.renvozo.puff.PuffModels.UploadResult;
import com.renvozo.puff.error.FileSizeException;
import com.renvozo.puff.error.HttpException;
import com.renvozo.puff.error.PuffErrors;
import com.renvozo.puff.error.TokenException;
import com.renvozo.puff.interceptor.PuffCommand;
import device.puff.FileUtils;
import device.puff.PuffStatistics;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONObject;

public class TokenInterceptor implements UploadInterceptor {
    private final TokenCache tokenCache;

    public TokenInterceptor() {
        tokenCache = TokenCache.getInstance();
    }

    @Override
    public synchronized UploadResult intercept(UploadChain chain) {
        try {
            PuffContext context = chain.getContext();
            // A context that already has token info skips straight to the next step.
            if (chain.getContext().getTokenInfo() == null) {
                PuffStatistics statistics = chain.getContext().getStatistics();
                statistics.tokenStartTimeMillis = System.currentTimeMillis();
                TokenCache.CachedToken token;
                synchronized (tokenCache) {
                    token = getToken(context);
                }
                statistics.tokenEndTimeMillis = System.currentTimeMillis();
                // A null token means neither the cache nor a fresh fetch yielded one for this
                // request.
                if (token == null) {
                    PuffBean bean = context.getBean();
                    throw new TokenException(String.format("Tokens == null! suffix: %s, filePath: %s",
                            bean.getFileSuffix(), bean.getFilePath()));
                }
                Logger2.debugFormat("获得可用 token: %s", token.toString());
                prepareFiles(context.getBean().getModule(), token.tokens);
                // Token info is read back only after the tokens are set; a null result there is
                // treated as a token failure.
                chain.getContext().setTokens(token.tokens);
                TokenInfo tokenInfo = chain.getContext().getTokenInfo();
                if (tokenInfo == null) {
                    throw new TokenException();
                }
                validateFile(context.getBean(), tokenInfo);
            }
            return chain.proceed(chain.getContext());
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public UploadResult onError(Throwable t) {
        PuffError puffError = new PuffError();
        puffError.step = "token";
        // Code -999 applies unless the cause below supplies one.
        puffError.code = -999;

        // Errors are classified by the innermost cause, not by the wrapper that reached this
        // method.
        Throwable cause = FileUtils.getRootCause(t);
        String message = cause.getClass().getSimpleName() + ": " + cause.getMessage();
        if (cause instanceof HttpException) {
            HttpException httpException = ((HttpException) cause);
            puffError.code = httpException.getResponseCode();
            puffError.message = String.format("response(%s),url(%s)", httpException.getResponseMessage(), httpException.getUrl());

            // Client errors such as 403 are marked not retryable; 5xx codes keep the default retry
            // flag.
            if (puffError.code >= 400 && puffError.code < 500) {
                puffError.retryable = false;
            }

        } else {
            puffError.code = PuffErrors.toErrorCode(cause);
        }

        // When no message was set above, the cause's class name and message fill it; an existing
        // message containing err_msg instead turns retry off.
        if (TextUtils.isEmpty(puffError.message)) {
            puffError.message = message;
        } else {
            if (puffError.retryable && puffError.message.contains("err_msg")) {
                puffError.retryable = false;
            }
        }
        return new UploadResult(puffError);
    }

    @Override
    public void preload(UploadChain chain, PuffCommand command) {
        // Counts tokens cached for this module, file type and suffix.
        int size = tokenCache.count(command.getModule(), command.getPuffFileType(), command.getFileSuffix());
        if (size > 0) {
            TokenCache.CachedToken token = tokenCache.find(command.getModule(), command.getPuffFileType(), command.getFileSuffix(), false);
            // If the token found has expired, the cached tokens for this module, type and suffix
            // are removed and the count restarts at zero.
            if (token != null && token.expireTimeMillis < System.currentTimeMillis()) {
                tokenCache.remove(command.getModule(), command.getPuffFileType(), command.getFileSuffix());
                size = 0;
            }
        }

        int max = chain.getContext().getConfig().maxCacheTokenSize;
        // Example: with maxCacheTokenSize 5 and 2 cached, more is 3 and the request below asks for
        // 4; with 5 or more cached, nothing is fetched.
        int more = size < max ? max - size : 0;
        String key = command.getModule() + "-" + command.getPuffFileType();
        if (more > 0) {
            try {
                Logger2.debugFormat("[%s]执行 Token 预加载，需要补充请求的数量: %d", key, more);
                requestToken(chain.getContext(), more + 1);
            } catch (Throwable t) {
                Logger2.error(t);
            }
        } else {
            Logger2.debugFormat("[%s]执行 Token 预加载,不过由于数量充足，不再请求。", key);
        }
    }

    private TokenCache.CachedToken getToken(PuffContext context) {
        PuffBean bean = context.getBean();
        TokenCache.CachedToken token = tokenCache.get(bean.getModule(),
                bean.getPuffFileType(),
                bean.getFileSuffix(),
                context.getConfig().isTestServer);
        // On a miss a full batch of maxCacheTokenSize tokens is fetched, so later uploads of the
        // same kind can be served from the cache.
        if (token == null) {
            Logger2.debugFormat("本地查无 %s 的 token 缓存,需要的文件后缀为 %s, 发起 token 请求!", bean, bean.getFileSuffix());
            token = requestToken(context, context.getConfig().maxCacheTokenSize);
        }
        return token;
    }

    private void prepareFiles(String module, TokenInfo[] tokens) {
        for (TokenInfo tokenInfo : tokens) {
            HostConfig hostConfig = tokenInfo.hostConfig;
            // An existing cache or key generator is kept; a missing cache gets a folder under
            // cacheDir/PuffCaches/<provider>.
            if (hostConfig.getCache() == null) {
                File folder = new File(new File(PuffManager.getContext().getCacheDir(), "PuffCaches"), hostConfig.provider);
                if (!folder.exists()) {
                    folder.mkdirs();
                    folder.mkdir();
                }
                hostConfig.setCache(new FileCache(folder.getAbsolutePath()));
            }
            if (hostConfig.getKeyGenerator() == null) {
                // Keys are named by module and provider joined with a hyphen.
                hostConfig.setKeyGenerator(new FileKeyGenerator(module + "-" + hostConfig.provider));
            }
        }
    }

    protected void validateFile(PuffBean bean, TokenInfo tokenInfo) {
        try {
            // An empty path skips the existence check, but the size check below still applies.
            if (!TextUtils.isEmpty(bean.getFilePath()) && !new File(bean.getFilePath()).exists()) {
                throw new FileNotFoundException("Upload File is not exists ! file path is:" + bean.getFilePath());
            }
            long size = bean.getFileSize();
            if (size <= 0) {
                throw new FileSizeException("upload file size(" + size + ") , file path is:" + bean.getFilePath());
            }

            if (!TextUtils.isEmpty(tokenInfo.token)) {
                JSONObject object = null;
                try {
                    // A token without ':' is decoded whole. Any decode or JSON failure is only
                    // logged, and the limit check is then skipped.
                    String string = tokenInfo.token.substring(tokenInfo.token.lastIndexOf(":") + 1);
                    String json = new String(Base64.decode(string, Base64.URL_SAFE));
                    object = new JSONObject(json);
                } catch (Throwable t) {
                    Logger2.error(t);
                }

                if (object != null) {
                    // A payload without fsizeLimit yields Long.MAX_VALUE, so no file can exceed
                    // it; for example, a limit of 1048576 with a 2000000-byte file throws.
                    long fileSizeLimit = object.optLong("fsizeLimit", Long.MAX_VALUE);
                    Logger2.debugFormat("Token 限制的文件大小: %d", fileSizeLimit);
                    if (size > fileSizeLimit) {
                        throw new FileSizeException("file size large than limit " + Formatter.formatFileSize(PuffManager.getContext(), fileSizeLimit));
                    }
                }
            }

        } catch (Throwable t) {
            // Checked exceptions such as FileNotFoundException leave unwrapped and reach the
            // caller as themselves.
            throw rethrow(t);
        }
    }

    protected TokenCache.CachedToken requestToken(PuffContext context, int requestTokenMax) {
        List<TokenCache.CachedToken> tokens = fetchTokens(context, requestTokenMax);
        PuffBean bean = context.getBean();
        // All fetched tokens are cached under module and type, then the lookup repeats with the
        // suffix and server flag, so a null return means that lookup found nothing.
        tokenCache.put(bean.getModule(), bean.getPuffFileType(), tokens);
        return tokenCache.get(bean.getModule(), bean.getPuffFileType(), bean.getFileSuffix(), context.getConfig().isTestServer);
    }

    /**
     * 请求 token.
     *
     * @param uploadContext   上传参数封装
     * @param requestTokenMax 请求 Token 的数量
     */
    protected List<TokenCache.CachedToken> fetchTokens(PuffContext uploadContext, int requestTokenMax) {
        throw null;
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
