/*
 * Sends one slice of a block per run and returns the result paired with the next step, or null to
 * stop. uploadChunk has the session read the slice, sized by the chunk-size controller, and
 * reports the timing back to it. handleResponse may resend the same step on a backup host, or
 * resend it when the context or CRC is rejected. Otherwise it moves on through nextStep, which
 * reads the per-block sent counters kept in the session.
 */
package app.upload;

import android.text.TextUtils;
import android.util.Pair;

import com.renvozo.puff.PuffOption;
import com.renvozo.puff.PuffManager;
import com.renvozo.puff.PuffModels.HostConfig;
import com.renvozo.puff.PuffModels.UploadResult;
import com.renvozo.puff.error.PuffErrors;

import ds.UploadClient;
import app.upload.db.BlockDao;
import logging.Logger2;
import net.NetworkUtil;
import upload.BaseUploader;

import java.util.Locale;

public class ChunkUploadStep extends UploadStep {

    protected final UploadClient uploader;
    protected int blockIndex;
    /**
     * Size of the whole block, not of one request; readBlock picks the request size.
     */
    protected long chunkSize;
    /**
     * A block-relative position used only in the bput path. The bytes read start at the session's
     * block offset plus its sent count.
     */
    protected long offset;

    public ChunkUploadStep(UploadClient uploader, long chunkSize, int blockIndex, long offset) {
        this.uploader = uploader;
        this.chunkSize = chunkSize;
        this.blockIndex = blockIndex;
        this.offset = offset;
    }

    /**
     * True only when a backup URL is set and the session is not already using it. A session
     * therefore switches to the backup at most once.
     */
    private boolean isBackupNeeded(UploadSession session) {
        HostConfig config = session.getToken().hostConfig;
        boolean result = !TextUtils.isEmpty(config.backupUrl);
        result = result && !config.backupUrl.equals(session.getKey());
        return result;
    }

    private Pair<UploadResult, Long> uploadChunk(UploadSession session) {
        // 从数据库中获取读取
        String context = BlockDao.queryContext(PuffManager.getContext(), blockIndex, session.computeFileHash());
        // The stored context of the block's previous slice goes into the path, for example
        // /bput/<ctx>/1048576 at offset 1 MB.
        String requestUrl = String.format(Locale.ENGLISH, "/bput/%s/%d", context, offset);
        byte[] bytes = session.readBlock(getBlockIndex(), chunkSize);
        String finalUrl = String.format("%s%s", session.getKey(), requestUrl);

        long start = System.currentTimeMillis();
        UploadResult response = uploader.upload(finalUrl, session.buildRequest(bytes),
                session.getListener(), session.getCallback());

        long end = System.currentTimeMillis();
        boolean success = response != null && response.isSuccess();
        session.getSpeedController().onChunkUploaded(bytes.length, end - start, success);
        return new Pair<>(response, (long) bytes.length);
    }

    @Override
    public Pair<UploadResult, UploadStep> runStep(UploadSession session) {
        return handleResponse(session, uploadChunk(session));
    }

    /**
     * Description: 处理上传分片的返回结果
     */
    protected Pair<UploadResult, UploadStep> handleResponse(
            UploadSession session, Pair<UploadResult, Long> result) {
        try {
            PuffOption option = session.getBean().getPuffOption();
            if (!result.first.isSuccess()) {
                // 无网络等待, 优先等待网络的返回
                if (PuffErrors.isNetworkError(result.first.statusCode) && !NetworkUtil.isNetworkConnected()) {
                    PuffOption.ReadyHandler handler = option.readyHandler;
                    if (handler == null) {
                        // The default handler is stored back on the option, so later failures
                        // reuse it.
                        handler = new BaseUploader.NetworkWaitHandler();
                        option.readyHandler = handler;
                    }

                    handler.onReady();

                    if (!NetworkUtil.isNetworkConnected()) {
                        return new Pair<>(result.first, null);
                    }
                }

                BaseUploader strategy = session.getStrategy();
                if (!isBackupNeeded(session) || !strategy.shouldRetry(result.first, session.getListener(),
                        session.getToken().hostConfig)) {
                    // 不进行重试直接返回
                    return new Pair<>(result.first, null);
                } else {
                    Logger2.debugFormat("Go server backup upload for response [%s]", result.first);
                    // setKey also records the backup host in the statistics domain list. Returning
                    // this resends the same slice there.
                    session.setKey(session.getToken().hostConfig.backupUrl);
                    return new Pair<>(result.first, this);
                }
            }

            // 上传分片成功返回
            String context = result.first.response.getString("ctx");
            // The CRC from the response is compared with the one readBlock stored for the slice
            // just read.
            long localCrc = result.first.response.getLong("crc32");
            long remoteCrc = session.getBlockCrc(getBlockIndex());
            // The slice is accepted only when the context is present and the CRCs match.
            if (context != null && localCrc == remoteCrc) {
                BlockDao.updateContexts(PuffManager.getContext(), blockIndex, session.computeFileHash(), context);
                // Both counters are updated before nextStep, which uses them to choose between
                // continuing this block, the next block and the final file step. The stored
                // context is replaced first, so the next bput chains from this slice.
                session.getBean().addWriteBytes(result.second);
                session.addBlockSent(blockIndex, result.second);
                return new Pair<>(result.first, nextStep(session, result));
            }

            Logger2.info(blockIndex + " response => " + result.first.response);
            Logger2.info(blockIndex + " 重新上传");
            // On a missing context or a CRC mismatch, the same slice is resent with no change
            // to the counters.
            return new Pair<>(result.first, this);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public int getBlockIndex() {
        return blockIndex;
    }

    protected long getChunkSize() {
        return chunkSize;
    }

    /**
     * Description: 获取下一步，如果获取不到则返回null
     */
    protected UploadStep nextStep(UploadSession session, Pair<UploadResult, Long> r) {
        UploadStep step = null;
        if (session.isFromBackup()) {
            // 检查当前block是否已经全部上传完
            long sent = session.getBlockSent(blockIndex);
            // Backup branch: a new step follows only while the block has unsent bytes and
            // blockOffset + sent differs from the block size. It never starts another block or the
            // final file step.
            if (chunkSize > sent) {
                // 当前block还没有全部上传完，继续上传
                long offset = session.getBlockOffset(blockIndex) + sent;

                if (offset != chunkSize) {
                    step = new ChunkUploadStep(uploader, chunkSize, blockIndex, sent);
                }
            }
        } else if (session.getBean().isUploadComplete()) {
            // 上传完成
            step = new MakeFileStep(uploader);
        } else {
            // 上传未完成
            long sent = session.getBlockSent(blockIndex);

            // With 4 MB blocks, sent 1 MB continues this block at offset 1048576. Sent 4 MB starts
            // block index+1 with mkblk at offset 0.
            if (sent >= chunkSize) {
                // 当前block已经全部上传完毕
                long nextBlockSize = session.getBlockSize(blockIndex + 1);
                step = new MakeBlockStep(uploader, nextBlockSize, blockIndex + 1, 0);
            } else {
                // 当前block还没有全部上传完，继续上传
                step = new ChunkUploadStep(uploader, chunkSize, blockIndex, sent);
            }
        }

        return step;
    }

    // 不声明受检异常地重新抛出
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original throwable propagates unchanged. The caller's throw only satisfies the compiler.
        throw (T) thrown;
    }
}
