/*
 * Selects an uploader for the token's host provider, stores it in the context for a later step,
 * records chunk size, file key and upload mode in the statistics, and proceeds. Uploaders are
 * created once per host config string and cached in a map shared by all callers of this instance.
 */
package app.upload.interceptor;

import androidx.annotation.Nullable;

import app.cache.FileCache;
import app.cache.FileKeyGenerator;
import com.renvozo.puff.PuffConfig;
import com.renvozo.puff.PuffContext;
import com.renvozo.puff.PuffManager;
import com.renvozo.puff.PuffModels.HostConfig;
import com.renvozo.puff.PuffModels.PuffError;
import com.renvozo.puff.PuffModels.TokenInfo;
import com.renvozo.puff.PuffModels.UploadResult;
import com.renvozo.puff.interceptor.PuffCommand;
import com.renvozo.puff.uploader.wrapper.DefaultUploader;
import com.renvozo.puff.uploader.wrapper.QiniuUploader;
import com.renvozo.puff.uploader.wrapper.Uploader;
import device.puff.PuffStatistics;

import java.io.File;
import java.util.HashMap;

public class UploaderInterceptor implements UploadInterceptor {

    /**
     * Copy-on-write: readers use the current map without locking, and a writer publishes a new map
     * through the volatile field.
     */
    private volatile HashMap<String, Uploader> uploaderCache = new HashMap<>();

    @Override
    public UploadResult onError(Throwable t) {
        PuffError puffError = new PuffError("upload", "Some error have occurred when we find uploader.", -20003);
        return new UploadResult(puffError);
    }

    @Override
    public void preload(UploadChain chain, PuffCommand command) {

    }

    @Override
    public UploadResult intercept(UploadChain chain) {
        PuffContext context = chain.getContext();
        TokenInfo tokenInfo = context.getTokenInfo();

        Uploader uploader = getUploader(tokenInfo, context.getManager().getConfig());
        // An unrecognised provider ends the chain here with error -20004 rather than proceeding.
        if (uploader == null) {
            PuffError error = new PuffError("upload", String.format("We can not find uploader for %s", tokenInfo), -20004);
            return new UploadResult(error);
        }
        context.setUploader(uploader);

        PuffStatistics statistics = context.getStatistics();
        statistics.chunkSize = tokenInfo.hostConfig.getChunkSize();
        statistics.fileKey = tokenInfo.fileKey;
        // Mode is 1 when the file exceeds the host's size limit, else 0; for example, 8 MB against
        // a 4 MB limit gives 1.
        statistics.mode = context.getBean().getFileSize() > tokenInfo.hostConfig.getFileSizeLimit() ? 1 : 0;
        return chain.proceed(chain.getContext());
    }

    private void prepareTarget(PuffConfig puffConfig, HostConfig hostConfig) {
        if (hostConfig.getCache() == null) {
            // Cache files go under cacheDir/PuffCaches/<provider>, created when missing.
            File folder = new File(new File(PuffManager.getContext().getCacheDir(), "PuffCaches"), hostConfig.provider);
            if (!folder.exists()) {
                folder.mkdirs();
                folder.mkdir();
            }
            hostConfig.setCache(new FileCache(folder.getAbsolutePath()));
        }
        if (hostConfig.getKeyGenerator() == null) {
            // Here the key generator is named by the provider alone.
            hostConfig.setKeyGenerator(new FileKeyGenerator(hostConfig.provider));
        }
    }

    @Nullable
    private Uploader createUploader(HostConfig hostConfig, PuffConfig puffConfig) {
        Uploader uploader;
        // Only two provider strings are recognised; any other returns null.
        switch (hostConfig.provider) {
            case "mtyun":
                uploader = new DefaultUploader();
                break;
            case "qiniu":
                uploader = new QiniuUploader();
                break;
            default:
                uploader = null;
                break;
        }

        if (uploader != null) {
            // getUploaderConfig returns null here; a subclass can override it to supply an init
            // callback.
            uploader.init(hostConfig, puffConfig, getUploaderConfig());
        }

        return uploader;
    }

    private String buildCacheKey(HostConfig config) {
        // Host configs with equal toString output share one uploader.
        return config.toString();
    }

    private Uploader getUploader(TokenInfo tokenInfo, PuffConfig puffConfig) {
        String key = buildCacheKey(tokenInfo.hostConfig);
        Uploader uploader = uploaderCache.get(key);
        if (uploader == null) {
            // Double-checked: the second lookup under the class lock stops two threads from both
            // creating an uploader for the same key.
            synchronized (UploaderInterceptor.class) {
                uploader = uploaderCache.get(key);
                if (uploader == null) {
                    prepareTarget(puffConfig, tokenInfo.hostConfig);
                    uploader = createUploader(tokenInfo.hostConfig, puffConfig);
                    if (uploader != null) {
                        // A failed creation caches nothing, so the next call tries again.
                        HashMap<String, Uploader> updated = new HashMap<>(uploaderCache);
                        updated.put(key, uploader);
                        uploaderCache = updated;
                    }
                }
            }
        }
        return uploader;
    }

    protected Uploader.InitCallback getUploaderConfig() {
        return null;
    }
}
