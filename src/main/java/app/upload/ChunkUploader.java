/*
 * Uploads a file in fixed-size blocks on a thread pool and resumes from block records kept through
 * BlockDao under the file hash. When the host config asks for fewer than one thread, upload hands
 * off to StrategyUploader. Otherwise it either resubmits the stored blocks or splits the file and
 * records fresh ones, then waits in awaitResult until every block task has finished. Block tasks
 * share the aborted and cancelled flags, finishedCount and pendingResults with the waiting thread.
 * Once every block is recorded as uploaded, a MakeFileStep finishes the file. An abort wipes the
 * records and restarts all blocks, at most twice.
 */
package app.upload;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import app.download3.BlockInfo;
import app.upload.db.BlockDao;
import com.renvozo.puff.PuffBean;
import com.renvozo.puff.PuffManager;
import com.renvozo.puff.PuffModels.HostConfig;
import com.renvozo.puff.PuffModels.PuffError;
import com.renvozo.puff.PuffModels.TokenInfo;
import com.renvozo.puff.PuffModels.UploadResult;
import com.renvozo.puff.error.FileSizeException;
import com.renvozo.puff.uploader.library.dynamic.UploadException;
import device.puff.PuffStatistics;
import logging.Logger2;
import upload.BaseUploader;
import ds.UploadClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 按块上传
 */
public class ChunkUploader extends BaseUploader {

    private UploadClient callback;
    private HostConfig config;
    private final ExecutorService executor;

    public ChunkUploader(HostConfig config, UploadClient callback) {
        this.callback = callback;
        this.config = config;
        // The pool size is fixed here from config.getThreadNum(), while upload() reads h() from the host
        // config of each call to choose single or multiple mode.
        this.executor = Executors.newFixedThreadPool(Math.max(1, config.getThreadNum()));
    }

    /**
     * The block records for the current upload: loaded from BlockDao when resuming, and appended
     * to by scheduleChunks on a fresh split.
     */
    private List<BlockInfo> pendingChunks;
    /**
     * A task sets aborted when the session reports cancellation, and awaitResult then restarts the
     * upload. Both flags are cleared in upload's finally.
     */
    private volatile boolean aborted; // 中断标识
    /**
     * A task sets cancelled when the listener reports cancellation, and the upload then ends with
     * a userCancel result.
     */
    private volatile boolean cancelled; // 取消标识
    /**
     * Counts restarts after aborts within one upload and is set to 0 at the start of each upload.
     */
    private int retryCount = 0; // 重试次数
    /**
     * On a fresh split this equals the block size when the file divides evenly, else the
     * remainder.
     */
    private long lastChunkSize = 0; // 最后一块数据大小
    /**
     * Incremented once per block, either when its task ends or when a resumed record shows the
     * block already sent; awaitResult compares it with the block count.
     */
    private final AtomicInteger finishedCount = new AtomicInteger(0);
    /**
     * Failure results pushed by block tasks; awaitResult returns the most recent one when not
     * every block was uploaded.
     */
    private final Stack<UploadResult> pendingResults = new Stack<>();

    /**
     * 重置条数
     */
    private synchronized void reset2() {
        // Cleared before each pass so counts and failures from an earlier pass or restart are not
        // carried over.
        finishedCount.set(0);
        pendingResults.clear();
    }

    @Override
    public UploadClient getConfig() {
        return callback;
    }

    @Override
    public UploadResult upload(HostConfig hostConfig, PuffBean bean, PuffStatistics statistics, TokenInfo uploadToken, UploadClient.CancelableTask controller, UploadClient.UploadCallback callback) {

        // 标记上传方式
        if (statistics != null) {
            // Mode 2 is set even when the upload then falls back to single mode below.
            statistics.mode = 2;
        }
        Logger2.info("Config:ThreadNumber=" + hostConfig.getThreadNum());
        Logger2.info("Config:blockSize=" + hostConfig.getBlockSize());
        Logger2.info("Config:ChunkSize=" + hostConfig.getChunkSize());
        Logger2.info("Config:ConnectTimeOut=" + hostConfig.getConnectTimeout());
        Logger2.info("Config:ReadWriteTimeOut=" + hostConfig.getResponseTimeout());
        int threadNumber = hostConfig.getThreadNum();
        // Zero or negative thread counts hand the whole upload to StrategyUploader with this
        // uploader's UploadClient.
        if (threadNumber < 1) {
            Logger2.info(">>>> Single Upload Mode <<<<");
            return new StrategyUploader(this.callback).upload(hostConfig, bean, statistics, uploadToken, controller, callback);
        } else {
            Logger2.info(">>>> Multiple Upload Mode ! <<<< ");
        }
        // statistics.retries is filled with the thread count.
        if (statistics != null)
            statistics.retries = hostConfig.getThreadNum();

        UploadSession session = new UploadSession(bean, statistics, uploadToken, this, controller, callback);
        session.setFromBackup(true);
        UploadResult result;
        try {
            reset2();
            retryCount = 0;
            // Stored block records are looked up by the file hash; a null result is treated as no
            // records.
            pendingChunks = BlockDao.queryBlocks(PuffManager.getContext(), session.computeFileHash());
            if (pendingChunks == null)
                pendingChunks = new ArrayList<>();
            if (!pendingChunks.isEmpty()) {
                Exception exception = null;
                String filePath = bean.getFilePath();
                boolean shouldReset = false;
                // The loop stops at the first zero-sized record or the first failed file check. A
                // zero-sized record discards every record and starts fresh, while an empty path,
                // missing file or empty file throws and becomes an error result below.
                for (BlockInfo blockInfo : pendingChunks) {
                    if (blockInfo.blockSize == 0) {
                        shouldReset = true;
                        break;
                    }
                    if (TextUtils.isEmpty(filePath)) {
                        shouldReset = false;
                        exception = new FileNotFoundException("FileNotFoundException ! path is empty string !");
                        break;
                    }
                    File file = new File(filePath);
                    if (!file.exists()) {
                        shouldReset = false;
                        exception = new FileNotFoundException("FileNotFoundException ! path is " + filePath);
                        break;
                    }
                    if (file.length() == 0) {
                        shouldReset = false;
                        exception = new FileSizeException("FileSizeException ! path is " + filePath);
                        break;
                    }
                }
                if (shouldReset) {
                    pendingChunks.clear();
                    BlockDao.deleteBlocks(PuffManager.getContext(), session.computeFileHash());
                }
                if (exception != null)
                    throw exception;
            }

            if (!pendingChunks.isEmpty()) {
                for (BlockInfo blockInfo : pendingChunks) {
                    session.setBlockOffset(blockInfo.blockIndex, blockInfo.offset);
                    session.setBlockSize(blockInfo.blockIndex, blockInfo.blockSize);
                    // retryCount 1 marks a block already fully sent, so it is counted as finished
                    // without being resubmitted; the others restart from their stored offset and
                    // size.
                    if (blockInfo.retryCount != 1) {
                        ChunkUploadStep chunk = new MakeBlockStep(this.callback, blockInfo.blockSize, blockInfo.blockIndex, blockInfo.offset);
                        submitChunk(session, chunk, blockInfo);
                    } else {
                        finishedCount.addAndGet(1);
                    }
                }
                // Block size comes from the first record; lastChunkSize is the last record's size
                // when there is more than one record, else 0.
                hostConfig.setBlockSize(pendingChunks.get(0).blockSize);
                if (pendingChunks.size() > 1) {
                    lastChunkSize = pendingChunks.get(pendingChunks.size() - 1).blockSize;
                } else {
                    lastChunkSize = 0;
                }
                // The count is set after the tasks are submitted; awaitResult reads it only after
                // this line.
                session.setBlockCount(pendingChunks.size()); // 计算块总数
            } else {
                // Fresh upload: the file is split using the constructor's config block size, not
                // the hostConfig argument.
                long totalSize = session.getFileSize();
                if (totalSize <= 0)
                    throw new FileSizeException("FileSizeException ! The upload file size is " + totalSize);

                long blockSize = config.getBlockSize();
                if (blockSize <= 0) {
                    blockSize = 4194304L;
                }
                int blockCount;
                // E.g. 10485760 bytes with the 4194304 default gives 3 blocks with a last block of
                // 2097152; 8388608 bytes gives 2 full blocks.
                if (totalSize % blockSize == 0) {
                    blockCount = (int) (totalSize / blockSize);
                    lastChunkSize = blockSize;
                } else {
                    blockCount = (int) (totalSize / blockSize) + 1;
                    lastChunkSize = totalSize % blockSize;
                }
                session.setBlockCount(blockCount); // 计算块总数
                scheduleChunks(session);
            }

            result = awaitResult(session);

            // Records are removed only when result.isSuccess() holds; otherwise they stay for a later
            // resume.
            if (result != null && result.isSuccess())
                session.deleteRecord();
        } catch (Throwable e) {
            // Any throwable, including the file checks above, becomes an error result with code
            // -999 and the stack trace.
            e.printStackTrace();
            PuffError puffError = new PuffError("upload", Log.getStackTraceString(e), -999);
            result = new UploadResult(puffError);
        } finally {
            // A cancel replaces whatever result was produced, even a success. The flags are then
            // cleared so the uploader can run again, and the session file is closed.
            if (cancelled) {
                if (statistics != null) {
                    statistics.markCancelled();
                }
                PuffError cancelError = new PuffError("userCancel", "User Canceled", -999);
                result = new UploadResult(cancelError);
            }
            cancelled = false;
            aborted = false;
            session.closeFile();
        }
        return result;
    }

    /**
     * Polls every 500 ms until finishedCount equals the block count, printing any interruption and
     * going on. After that, a cancel gives a cancel result, an abort triggers a restart, and
     * otherwise it tries to make the file.
     */
    private UploadResult awaitResult(UploadSession session) {
        // 等待所有块上传完成
        while (finishedCount.get() != session.getBlockCount()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // 判断是否需要毁灭重试
        if (cancelled) {
            PuffError error = new PuffError("userCancel", "Upload canceled", -999);
            return new UploadResult(error);
        }
        if (aborted) {
            // 毁灭记录
            BlockDao.deleteBlocks(PuffManager.getContext(), session.computeFileHash());
            // Before a restart the records are deleted, the session's cancel flag is cleared and
            // the bean is reset.
            session.setCancelled(false);
            session.getBean().reset();
            // Aborts with retryCount 0 and 1 restart every block and wait again recursively; a
            // third abort returns "Backup limited".
            if (retryCount++ < 2) {
                aborted = false;
                reset2();
                scheduleChunks(session);
                return awaitResult(session);
            } else {
                PuffError error = new PuffError("upload", "Backup limited", -999);
                return new UploadResult(error);
            }
        }

        // 执行Make File
        UploadResult result = null;
        // The file is made only when BlockDao counts every block as uploaded, and the records are
        // deleted only after that succeeds.
        if (BlockDao.countUploaded(PuffManager.getContext(), session.computeFileHash()) == session.getBlockCount()) {
            result = new MakeFileStep(callback).runStep(session).first;
            if (result != null && result.isSuccess())
                BlockDao.deleteBlocksSafely(PuffManager.getContext(), session.computeFileHash());
        } else if (!pendingResults.isEmpty()) {
            // Otherwise the last pushed failure is returned, or null when none was recorded.
            result = pendingResults.pop();
        }
        return result;
    }

    private void scheduleChunks(UploadSession session) {
        // For each index it builds a MakeBlockStep at offset index × full size, stores a BlockInfo
        // tagged with the file path and keyed by the file hash, records offset and size on the
        // session, then submits it.
        int count = session.getBlockCount();
        long blockSize;
        long fullSize = config.getBlockSize();
        if (fullSize <= 0) {
            fullSize = 4194304L;
        }
        for (int blockIndex = 0; blockIndex < count; blockIndex++) {

            // Every block but the last uses config.getBlockSize() (4194304 when not positive) as its size; the last uses lastChunkSize.
            if (blockIndex == count - 1) // 最后一块
                blockSize = lastChunkSize;
            else
                blockSize = fullSize;

            // E.g. block 2 with a 4194304 full size starts at offset 8388608.
            ChunkUploadStep chunk = new MakeBlockStep(this.callback, blockSize, blockIndex, blockIndex * fullSize);
            BlockInfo blockInfo = new BlockInfo();
            blockInfo.tag = session.getBean().getFilePath();
            blockInfo.blockIndex = blockIndex;
            blockInfo.offset = chunk.offset;
            blockInfo.blockSize = chunk.chunkSize;
            blockInfo.url = session.computeFileHash();
            BlockDao.insertBlock(PuffManager.getContext(), blockInfo);
            session.setBlockOffset(blockInfo.blockIndex, blockInfo.offset);
            session.setBlockSize(blockInfo.blockIndex, blockInfo.blockSize);
            pendingChunks.add(blockInfo);
            submitChunk(session, chunk, blockInfo);
        }
    }

    private void submitChunk(final UploadSession session, final UploadStep chunkStep, final BlockInfo chunkInfo) {
        // Each task runs one block's step chain and checks the shared flags first so later blocks
        // stop after an abort or cancel.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (aborted || cancelled)
                        return;
                    // Session cancellation maps to aborted, which restarts the upload; listener
                    // cancellation maps to cancelled, which ends it.
                    if (session.isCancelled()) {
                        aborted = true;
                        return;
                    }
                    if (session.getListener().isCancelled()) {
                        cancelled = true;
                        return;
                    }

                    // 取消了或者暂停了，不再上传
                    // 执行上传Block或MKBlk的动作
                    UploadStep chunk = chunkStep;
                    Pair<UploadResult, UploadStep> result = null;
                    // Steps run until one returns no next step or a flag is set by any task.
                    while (chunk != null && !aborted && !cancelled) {
                        result = chunk.execute(session);
                        chunk = result.second;
                    }
                    // On success the record gets retryCount 1 only when the sent bytes reach the
                    // block size, so a resume can skip it; otherwise it gets 0.
                    if (result != null && result.first != null && result.first.isSuccess()) {
                        if (session.getBlockSent(chunkInfo.blockIndex) >= session.getBlockSize(chunkInfo.blockIndex)) {
                            chunkInfo.retryCount = 1;
                        } else {
                            chunkInfo.retryCount = 0;
                        }
                        BlockDao.updateBlock(PuffManager.getContext(), chunkInfo);
                    } else if (result != null && result.first != null) {
                        // Failures are kept for awaitResult; a null result leaves nothing behind.
                        pendingResults.push(result.first);
                    }
                } catch (Exception e) {
                    // An UploadException carries its own response; other exceptions, or a null
                    // response, are wrapped as a -999 error.
                    UploadResult failed = e instanceof UploadException ? ((UploadException) e).getResponse() : null;
                    pendingResults.push(failed != null ? failed : new UploadResult(new PuffError("upload", Log.getStackTraceString(e), -999)));
                } finally {
                    // 无论成功与否都计入已结束的块数
                    synchronized (finishedCount) {
                        // Runs for early returns and exceptions too, including a cancel thrown by
                        // UploadStep.execute that lands in the catch, so each submitted
                        // block is counted exactly once.
                        finishedCount.addAndGet(1);
                    }
                }
            }
        });
    }

}
