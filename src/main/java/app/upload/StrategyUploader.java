package app.upload;

import android.util.Log;
import android.util.Pair;

import com.renvozo.puff.PuffBean;
import com.renvozo.puff.a_2.d_2;
import com.renvozo.puff.a_2.e_2;
import com.renvozo.puff.a_2.f_2;
import com.renvozo.puff.uploader.library.dynamic.UploadException;

import app.upload.ChunkUploader;
import app.upload.db.BlockDao;
import logging.Logger2;
import app.download3.BlockInfo;
import statistics.UploadStatistics;
import upload.BaseUploader;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 分片上传的实现
 */
class StrategyUploader extends BaseUploader {

    /**
     * This is the transport client, distinct from the per-call UploadSession.
     */
    private ChunkUploader session;

    StrategyUploader(ChunkUploader uploader) {
        this.session = uploader;
    }

    @Override
    public ChunkUploader getConfig() {
        return session;
    }

    @Override
    public d_2 upload(e_2 config,
                      PuffBean bean, UploadStatistics recorder,
                      f_2 uploadToken,
                      ChunkUploader.CancelableTask listener,
                      ChunkUploader.UploadCallback callback) {
        UploadSession session = new UploadSession(bean, recorder, uploadToken, this, listener, callback);

        d_2 result = null;
        try {
            final long allFileSize = bean.getFileSize();
            int startIndex = 0;

            // Records are keyed by the file hash. A null or empty result means no earlier attempt,
            // so the blocks are cut afresh.
            List<BlockInfo> cacheBlocks = BlockDao.queryBlocks(com.renvozo.puff.c_2.a(), session.computeFileHash());
            List<BlockInfo> blocks = new ArrayList<>();

            if (cacheBlocks == null || cacheBlocks.isEmpty()) {
                final long lastBlockSize;
                int blockCount;
                // 首先计算相关的文件信息
                if (allFileSize % config.a() == 0) {
                    // 如果整除，就不产生多余的空块
                    blockCount = (int) (allFileSize / config.a());
                    lastBlockSize = config.a();
                } else {
                    // 如果不整除，产生不完整的UploadBlock
                    blockCount = (int) (allFileSize / config.a()) + 1;
                    // For example, 10 MB with 4 MB blocks gives 3 blocks, the last of 2 MB. 8 MB
                    // gives 2 full blocks and no empty one.
                    lastBlockSize = allFileSize % config.a();
                }

                session.setBlockCount(blockCount);
                // 切割文件
                for (int i = 0; i < blockCount; i++) {
                    long chunkSize = i == blockCount - 1 ? lastBlockSize : config.a();
                    MakeBlockStep step = new MakeBlockStep(this.session, chunkSize, i, i * config.a());

                    BlockInfo info = new BlockInfo();
                    info.tag = session.getBean().getFilePath();
                    info.blockIndex = i;
                    info.offset = step.offset;
                    info.blockSize = step.chunkSize;
                    info.url = session.computeFileHash();
                    // Each block is stored before anything is sent, so an interrupted upload can
                    // resume from these rows.
                    BlockDao.insertBlock(com.renvozo.puff.c_2.a(), info);

                    session.setBlockOffset(info.blockIndex, info.offset);
                    session.setBlockSize(info.blockIndex, info.blockSize);
                    blocks.add(info);
                }
            } else {
                session.setBlockCount(cacheBlocks.size());

                // 从数据库中获取读取
                boolean startFound = false;
                for (BlockInfo info : cacheBlocks) {
                    session.setBlockOffset(info.blockIndex, info.offset);
                    session.setBlockSize(info.blockIndex, info.blockSize);
                    // A row with retryCount 1 counts as already uploaded, and its size is added to
                    // the written bytes. Upload resumes at the first row not so marked.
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

            // FirstBlockStep goes straight to mkfile if all bytes are already counted, else to
            // mkblk at startIndex.
            UploadStep step = new FirstBlockStep(this.session, firstBlockSize, startIndex, 0);
            // Each step returns its response and the next step. The loop ends on a null next step,
            // and result holds the last response.
            while (step != null) {
                Pair<d_2, UploadStep> pair = step.execute(session);
                result = pair.first;
                step = pair.second;
            }

            // Records are removed only on success, so a failed upload can resume.
            if (result.a()) {
                // 删除上传记录
                BlockDao.deleteBlocksSafely(com.renvozo.puff.c_2.a(), session.computeFileHash());
                session.deleteRecord();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            // An UploadException supplies its own response. Its inner throwable is used only for
            // the trace when that response is null.
            if (t instanceof UploadException) {
                result = ((UploadException) t).getResponse();
                t = ((UploadException) t).getThrowable();
            }

            if (result == null) {
                com.renvozo.puff.a_2.c_2 error = new com.renvozo.puff.a_2.c_2("upload", Log.getStackTraceString(t), -999);
                result = new d_2(error);
            }
        } finally {
            // Runs on every path, releasing the file opened by readBlock.
            session.closeFile();
        }
        return result;
    }

    // 针对数据库缓存跳转的操作
    private static class FirstBlockStep extends ChunkUploadStep {

        public FirstBlockStep(ChunkUploader uploader, long chunkSize, int blockIndex, int offset) {
            super(uploader, chunkSize, blockIndex, offset);
        }

        @Override
        public Pair<d_2, UploadStep> runStep(UploadSession session) {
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
