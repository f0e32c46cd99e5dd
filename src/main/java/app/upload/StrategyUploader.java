/*
 * Runs a chunked upload of one file. It builds an UploadSession, then either splits the file into
 * blocks or reloads the block records stored under the file's hash key. It runs steps in a loop,
 * each returning its result and the next step, until one returns null. On success the block
 * records and cache record are deleted, a throwable yields an error result unless an earlier one
 * is kept, and the file is always closed.
 */
package app.upload;

import android.util.Log;
import android.util.Pair;

import com.renvozo.puff.PuffBean;
import com.renvozo.puff.PuffManager;
import com.renvozo.puff.PuffModels.HostConfig;
import com.renvozo.puff.PuffModels.PuffError;
import com.renvozo.puff.PuffModels.TokenInfo;
import com.renvozo.puff.PuffModels.UploadResult;
import com.renvozo.puff.uploader.library.dynamic.UploadException;

import ds.UploadClient;
import app.upload.db.BlockDao;
import logging.Logger2;
import app.download3.BlockInfo;
import device.puff.PuffStatistics;
import upload.BaseUploader;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 分片上传的实现
 */
class StrategyUploader extends BaseUploader {

    /**
     * Despite its name this is the upload client handed to every step, not the UploadSession.
     */
    private UploadClient session;

    StrategyUploader(UploadClient uploader) {
        this.session = uploader;
    }

    @Override
    public UploadClient getConfig() {
        return session;
    }

    @Override
    public UploadResult upload(HostConfig config,
                      PuffBean bean, PuffStatistics recorder,
                      TokenInfo uploadToken,
                      UploadClient.CancelableTask listener,
                      UploadClient.UploadCallback callback) {
        UploadSession session = new UploadSession(bean, recorder, uploadToken, this, listener, callback);

        UploadResult result = null;
        try {
            final long allFileSize = bean.getFileSize();
            int startIndex = 0;

            List<BlockInfo> cacheBlocks = BlockDao.queryBlocks(PuffManager.getContext(), session.computeFileHash());
            List<BlockInfo> blocks = new ArrayList<>();

            if (cacheBlocks == null || cacheBlocks.isEmpty()) {
                final long lastBlockSize;
                int blockCount;
                // 首先计算相关的文件信息
                if (allFileSize % config.getBlockSize() == 0) {
                    // 如果整除，就不产生多余的空块
                    blockCount = (int) (allFileSize / config.getBlockSize());
                    // With 4 MB blocks, a 10 MB file gives 3 blocks with a 2 MB last block, and an
                    // 8 MB file gives 2 full blocks. A 0-byte file gives none, so blocks.get(0)
                    // below throws and the catch builds the error result.
                    lastBlockSize = config.getBlockSize();
                } else {
                    // 如果不整除，产生不完整的UploadBlock
                    blockCount = (int) (allFileSize / config.getBlockSize()) + 1;
                    lastBlockSize = allFileSize % config.getBlockSize();
                }

                session.setBlockCount(blockCount);
                // 切割文件
                for (int i = 0; i < blockCount; i++) {
                    long chunkSize = i == blockCount - 1 ? lastBlockSize : config.getBlockSize();
                    // This step only supplies the offset (i times the block size) and the size for
                    // the record; it is never run.
                    MakeBlockStep step = new MakeBlockStep(this.session, chunkSize, i, i * config.getBlockSize());

                    BlockInfo info = new BlockInfo();
                    info.tag = session.getBean().getFilePath();
                    info.blockIndex = i;
                    info.offset = step.offset;
                    info.blockSize = step.chunkSize;
                    // The file hash stored in url is how queryBlocks finds these records on a
                    // later attempt.
                    info.url = session.computeFileHash();
                    BlockDao.insertBlock(PuffManager.getContext(), info);

                    session.setBlockOffset(info.blockIndex, info.offset);
                    session.setBlockSize(info.blockIndex, info.blockSize);
                    blocks.add(info);
                }
            } else {
                session.setBlockCount(cacheBlocks.size());

                // 从数据库中获取读取
                boolean startFound = false;
                for (BlockInfo info : cacheBlocks) {
                    // Sent counts are not restored, so a resumed block is read again from its
                    // start.
                    session.setBlockOffset(info.blockIndex, info.offset);
                    session.setBlockSize(info.blockIndex, info.blockSize);
                    // Blocks with retryCount 1 count as done and add their size to the written
                    // bytes. The first other block is where uploading restarts, and if all are
                    // done startIndex stays 0.
                    if (info.retryCount == 1) {
                        session.getBean().addWriteBytes(info.blockSize);
                    } else if (!startFound) {
                        startIndex = info.blockIndex;
                        startFound = true;
                    }
                    blocks.add(info);
                }
            }

            long firstBlockSize = blocks.get(0).blockSize;
            Logger2.debug("firstBlockSize " + firstBlockSize);

            UploadStep step = new FirstBlockStep(this.session, firstBlockSize, startIndex, 0);
            while (step != null) {
                Pair<UploadResult, UploadStep> pair = step.execute(session);
                result = pair.first;
                // result ends as the result of the last step that ran.
                step = pair.second;
            }

            if (result.isSuccess()) {
                // 删除上传记录
                BlockDao.deleteBlocksSafely(PuffManager.getContext(), session.computeFileHash());
                session.deleteRecord();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            if (t instanceof UploadException) {
                // An UploadException carries its own result and wrapped cause.
                result = ((UploadException) t).getResponse();
                t = ((UploadException) t).getThrowable();
            }

            // A result from an earlier step is kept. Only when none exists is a -999 error built
            // from the stack trace.
            if (result == null) {
                PuffError error = new PuffError("upload", Log.getStackTraceString(t), -999);
                result = new UploadResult(error);
            }
        } finally {
            session.closeFile();
        }
        return result;
    }

    // 针对数据库缓存跳转的操作
    private static class FirstBlockStep extends ChunkUploadStep {

        public FirstBlockStep(UploadClient uploader, long chunkSize, int blockIndex, int offset) {
            super(uploader, chunkSize, blockIndex, offset);
        }

        @Override
        public Pair<UploadResult, UploadStep> runStep(UploadSession session) {
            // Makes no request and returns a null result. It goes to the final file step when the
            // restored written bytes already complete the upload, otherwise to mkblk for the start
            // block at offset 0.
            UploadStep step;
            if (session.getBean().isUploadComplete()) {
                step = new MakeFileStep(uploader);
            } else {
                step = new MakeBlockStep(uploader, chunkSize, blockIndex, 0);
            }
            return new Pair<>(null, step);
        }
    }
}
