/*
 * Plain data holder for one block of a split download: its index, size, offset, source address,
 * plus tag, md5 and retry count fields.
 */
package app.download3;

/**
 * 文件块信息
 */
public class BlockInfo {
    /**
     * 文件块的分割的索引，从0开始
     */
    public int blockIndex;
    /**
     * 文件块的大小
     */
    public long blockSize;

    /**
     * 文件块的偏移量
     */
    public long offset;

    /**
     * 文件块下载的地址
     */
    public String url;

    public String tag;

    public String md5;
    public int retryCount;

    /**
     * Prints only blockIndex, blockSize and offset; url, tag, md5 and retryCount are left out of
     * the text.
     */
    @Override
    public String toString() {
        return "{" +
                "blockIndex:" + blockIndex +
                ",blockSize:" + blockSize +
                ",offset:" + offset +
                "}";
    }
}
