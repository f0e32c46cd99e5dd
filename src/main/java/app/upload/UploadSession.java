/*
 * Holds the state that all steps of one chunked upload share. That covers the host key in use, the
 * token and bean, a lazily opened file, a chunk-size controller and per-block maps of offset,
 * size, confirmed bytes and last slice CRC. readBlock seeks by block offset plus sent count, asks
 * the controller for the slice size and records the slice CRC, which handleResponse compares with
 * the server's. StrategyUploader fills offsets and sizes before any step runs and calls closeFile
 * at the end.
 */
package app.upload;

import android.text.TextUtils;

import androidx.collection.SparseArrayCompat;

import com.renvozo.puff.PuffBean;
import com.renvozo.puff.PuffOption;
import com.renvozo.puff.PuffModels.TokenInfo;
import com.renvozo.puff.PuffModels.UploadResult;
import com.renvozo.puff.error.PuffErrors;
import com.renvozo.puff.uploader.library.dynamic.UploadException;

import device.puff.PuffStatistics;
import ds.UploadClient;
import upload.BaseUploader;
import util2.CrcUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Description: 表示一个上传会话
 */
public class UploadSession {

    private volatile boolean cancelled;
    private volatile SparseArrayCompat<Long> blockOffsets = new SparseArrayCompat<>();
    /**
     * CRC of the slice most recently read for each block, overwritten by every readBlock.
     */
    private volatile SparseArrayCompat<Long> blockCrcs = new SparseArrayCompat<>();
    /**
     * Bytes confirmed by the server per block; unset entries read as 0.
     */
    private volatile SparseArrayCompat<Long> blockSentBytes = new SparseArrayCompat<>();
    /**
     * Unset entries read as -1 through getBlockSize.
     */
    private volatile SparseArrayCompat<Long> blockSizes = new SparseArrayCompat<>();

    private RandomAccessFile file;
    private PuffBean bean;
    private PuffStatistics recorder;
    private TokenInfo config;
    private final BaseUploader strategy;
    private UploadClient.UploadCallback callback;
    private UploadClient.CancelableTask listener;
    private ChunkSizeController speedController;
    private String key;
    /**
     * Stays 1 until the uploader sets the real count.
     */
    private int blockCount = 1;
    private final String fileHash;
    private boolean fromBackup = false;

    public UploadSession(PuffBean bean, PuffStatistics recorder,
                         TokenInfo config, BaseUploader strategy,
                         UploadClient.CancelableTask listener, UploadClient.UploadCallback callback) {
        this.bean = bean;
        this.recorder = recorder;
        this.config = config;
        this.strategy = strategy;
        this.callback = new ProgressForwarder(this, callback);
        this.listener = listener;
        // fileHash is still null here, so computeFileHash runs the key generator. Later calls
        // return this cached value.
        fileHash = computeFileHash();
        // Needs recorder already assigned, since setKey adds the host to its domain list.
        setKey(config.hostConfig.url);

        // A new controller per session, so each upload starts at the base slice size.
        this.speedController = new ChunkSizeController(config.hostConfig, getFileSize());
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public synchronized void addBlockSent(int index, long sent) {
        // Totals never go below 0: 100 sent plus -300 stores 0.
        blockSentBytes.put(index, Math.max(0, getBlockSent(index) + sent));
    }

    public void deleteRecord() {
        if (config.hostConfig.getCache() != null) {
            config.hostConfig.getCache().delete(fileHash);
        }
    }

    public synchronized long getBlockSent(int blockIndex) {
        return blockSentBytes.get(blockIndex, 0L);
    }

    public synchronized long getBlockOffset(int blockIndex) {
        return blockOffsets.get(blockIndex, 0L);
    }

    public synchronized long getBlockSize(int blockIndex) {
        return blockSizes.get(blockIndex, -1L);
    }

    public UploadClient.UploadCallback getCallback() {
        return callback;
    }

    public UploadClient.CancelableTask getListener() {
        return listener;
    }

    /**
     * 根据分片index返回其当前的CRC
     * @param blockIndex 上传的分片index
     * @return 这个文件分片index的CRC
     */
    public long getBlockCrc(int blockIndex) {
        return blockCrcs.get(blockIndex, 0L);
    }

    public ChunkSizeController getSpeedController() {
        return speedController;
    }

    public long getFileSize() {
        return bean.getFileSize();
    }

    /**
     * Description: 根据给定的参数构造一个UploadRequest，包括PuffBean、PuffOption和token的信息
     */
    public UploadClient.UploadRequest buildRequest(byte[] data) {
        PuffOption option = bean.getPuffOption();
        UploadClient.UploadRequest file = new UploadClient.UploadRequest(null, data, bean.getFileSize());
        file.statistics = recorder;

        file.mimeType = option.mimeType;
        if (TextUtils.isEmpty(file.mimeType)) {
            file.mimeType = "application/octet-stream";
        }

        file.headers.put("Authorization", "UpToken " + config.token);
        file.headers.putAll(option.getExtraHeaders());

        return file;
    }

    public PuffBean getBean() {
        return bean;
    }

    /**
     * 生成文件上传记录的键
     * @return 此文件上传记录的键
     */
    public String computeFileHash() {
        // Once set, the cached hash is returned; before that each call runs the key generator
        // again.
        if (!TextUtils.isEmpty(fileHash)) {
            return fileHash;
        }
        return config.hostConfig.getKeyGenerator().generateKey(config.key, new File(bean.getFilePath()));
    }

    public String getKey() {
        return key;
    }

    public TokenInfo getToken() {
        return config;
    }

    public int getBlockCount() {
        return blockCount;
    }

    public BaseUploader getStrategy() {
        return strategy;
    }

    public boolean isFromBackup() {
        return fromBackup;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * 读取一个文件分片的所有数据
     * @param blockIndex 分片序号
     * @param chunkSize 分片大小
     * @return 返回这个序号的分片的数据
     * @throws UploadException 读取错误时抛出
     */
    public synchronized byte[] readBlock(int blockIndex, long chunkSize) {
        // Synchronized so the seek and the read on the shared file handle stay paired.
        try {
            // Opened read-only on first use and kept open until closeFile.
            if (file == null) {
                file = new RandomAccessFile(bean.getFilePath(), "r");
            }

            // 分片的起止位置
            long offset = getBlockOffset(blockIndex);

            // 上一次存储的断点位置
            long sent = getBlockSent(blockIndex);

            // 下一次的分片大小
            int nextSize = getSpeedController().getNextChunkSize(sent, (int) (chunkSize - sent));

            // 分片的实际大小（最后一个分片不是整个分片大小，而是剩余大小）
            byte[] dataBytes = new byte[nextSize];
            // Example: block offset 4194304 with 524288 sent seeks to 4718592. The controller is
            // offered 4194304 - 524288 = 3670016 bytes of a 4 MB block.
            try {
                // 挪动文件指针到指定的位置
                file.seek(offset + sent);

                // 从起始位置开始读取数据
                int actual = file.read(dataBytes, 0, nextSize);
                // A short read trims the array, so the CRC and the request body cover only the
                // bytes read.
                if (actual > 0) {
                    byte[] temp = new byte[actual];
                    System.arraycopy(dataBytes, 0, temp, 0, actual);
                    dataBytes = temp;
                    nextSize = actual;
                }
            } catch (IOException e) {
                UploadResult r = PuffErrors.createFileError(e.getMessage());
                // StrategyUploader unwraps this exception into the result it returns.
                throw new UploadException(e, r);
            }
            // 计算crc并覆盖
            blockCrcs.put(blockIndex, CrcUtil.crc32(dataBytes, 0, nextSize));
            return dataBytes;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public void closeFile() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Cleared even when close fails, so the next readBlock reopens the file.
                file = null;
            }
        }
    }

    public synchronized void setBlockSize(int blockIndex, long size) {
        blockSizes.put(blockIndex, size);
    }

    public void setFromBackup(boolean fromBackup) {
        this.fromBackup = fromBackup;
    }

    public synchronized void setBlockOffset(int blockIndex, long offset) {
        blockOffsets.put(blockIndex, offset);
    }

    public void setKey(String key) {
        this.key = key;
        // Every call, including the switch to a backup host, appends to the statistics domain
        // list.
        this.recorder.domainList.add(key);
    }

    public void setBlockCount(int count) {
        this.blockCount = count;
    }

    // 不声明受检异常地重新抛出
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
