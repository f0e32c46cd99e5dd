/*
 * Adapts the size of each upload request to measured throughput. readBlock asks getNextChunkSize
 * how many bytes to read, and after the request the step reports size and elapsed time to
 * onChunkUploaded. That call moves a step counter which sets the current size at 512 KB plus 256
 * KB per step. The first report, and the first after a reset, adds two steps, and a speed drop of
 * 30% or more resets everything. Later growth is judged against the last and first stored samples.
 */
package app.upload;

import android.util.Pair;

import com.renvozo.puff.PuffModels.HostConfig;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

import logging.Logger2;

/**
 * Description: 控制文件分片大小
 */
public class ChunkSizeController {

    private final long fileSize;
    private final HostConfig config;
    private AtomicInteger stepCount = new AtomicInteger(0);
    /**
     * Pairs of (request size in bytes, speed in KB/s). A pair is stored on the first report, and
     * when a full-size request's size differs from the last pair.
     */
    private LinkedList<Pair<Long, Long>> samples = new LinkedList<>();

    private int baseChunkKb = 512; // 默认为512KB

    public ChunkSizeController(HostConfig config, long fileSize) {
        this.config = config;
        this.fileSize = fileSize;
    }

    private long computeSpeed(long chunkSize, long duration) {
        // Bytes per millisecond scaled to KB per second: 524288 bytes in 1000 ms gives
        // 524288*1000/1024/1000 = 512. A zero duration yields 0 instead of dividing.
        return duration > 0 ? chunkSize * 1000 / 1024 / duration : 0;
    }

    private int getBaseChunkSize() {
        return baseChunkKb * 1024;
    }

    /**
     * 速度正常回归
     */
    private void reset() {
        stepCount.set(0);
        samples.clear();
        Logger2.debug("分片参数回归初始值。");
    }

    /**
     * 获取当前的分片大小
     */
    private int getCurrentChunkSize() {
        // After the first report stepCount is 2, so the size is 524288 + 2*262144 = 1048576 bytes.
        return getBaseChunkSize() + (stepCount.get() * 256 * 1024);
    }

    /**
     * 快速启动阶段，双倍递增
     */
    private void accelerate() {
        stepCount.getAndAdd(2);
        Logger2.debug("处于快速启动阶段，双倍递增分片。");
    }

    /**
     * 慢启动阶段，增加一个step
     */
    private void increaseSlowly() {
        stepCount.getAndIncrement();
        Logger2.debug("处于慢启动阶段，单倍递增分片。");
    }

    /**
     * 稳定阶段，什么也不干
     */
    private void holdSteady() {
        Logger2.debug("处于稳定阶段。");
    }

    /**
     * 根据当前状态获取下一个分片的大小
     *
     * @param transferred 断点位置
     * @param chunkSize   原始分片大小
     * @return 新的切片大小
     */
    public int getNextChunkSize(long transferred, int chunkSize) {
        int rest = chunkSize;
        int size = getCurrentChunkSize();
        if (size > rest) {
            size = rest;
        }

        rest -= size;
        // A leftover smaller than the base size is sent with this request, not alone. With 900 KB
        // left and a 512 KB size, the 388 KB tail is added and 900 KB is returned.
        if (rest > 0 && rest < getBaseChunkSize()) {
            size += rest;
        }

        // This last clamp can make the result smaller than both the rest and the current size.
        long remaining = fileSize - transferred;
        if (remaining < size) {
            size = (int) remaining;
        }

        return size;
    }

    /**
     * 根据返回值快速调整速度
     *
     * @param size     分片大小
     * @param timemilis 耗时
     * @param success  结果是否成功
     */
    public void onChunkUploaded(long size, long timemilis, boolean success) {
        // 当前上传速度, 单位KB
        long speed = computeSpeed(size, timemilis);
        Logger2.debugFormat("speed:%d KB/s, chunkSize: [%d]KB, timemillis: %d, success: %s",
                speed, size / 1024, timemilis, success);

        if (samples.size() == 0) {
            samples.add(new Pair<>(size, speed));
            accelerate();
        } else {
            int chunkSize = getCurrentChunkSize();
            Logger2.debugFormat("normal chunk size: [%d]KB", chunkSize / 1024);

            // 如果当前的大小不足，已经是下一个步骤了
            if (size != chunkSize) {
                // Requests shortened by the folding or clamping in getNextChunkSize leave the
                // counter and samples untouched.
                return;
            }

            Pair<Long, Long> last = samples.getLast(); // 上一次请求时的speed和size
            Pair<Long, Long> first = samples.getFirst(); // 第一次请求时的speed和size
            long deltaSpeed;

            // 如果当前的速度慢，然后计算下降的幅度
            long preSpeed = last.second;
            if (speed < preSpeed) {
                deltaSpeed = preSpeed - speed;
                double ratio = (double) deltaSpeed / preSpeed;
                Logger2.debugFormat("当前速度: %d, 上次速度: %d, 下降比例: %.3f", speed, preSpeed, ratio);
                // 如果大于这个幅度，则速度恢复初始值
                if (ratio >= 0.3) {
                    // A drop from 1000 KB/s to 650 KB/s gives 0.35, so the next request starts
                    // again at 512 KB. Smaller drops change nothing.
                    reset();
                }
                return;
            }
            deltaSpeed = speed - preSpeed;

            long preSize = last.first;
            // At an unchanged size only a gain of at least 10% adds a step. No sample is stored,
            // so the older speed stays the reference.
            if (preSize == size) {
                // 如果增长的幅度大于一定数值，则加速爬坡
                double ratio = (double) deltaSpeed / preSpeed;
                if (ratio >= 0.1) {
                    increaseSlowly();
                }
                return;
            }

            // 每次保存最新的
            samples.add(new Pair<>(size, speed));

            // 上一次老分片大小和新分片大小的差值
            long deltaSize = size - preSize;
            // 首次的分片大小
            long diffSize = first.first;

            // 首次的速度
            long diffSpeed = first.second;
            // 依据首次和本次的切片大小差值和速度的差值决定最终是否加速
            double tanValue = (double) deltaSpeed / diffSpeed / ((double) deltaSize / diffSize);

            Logger2.debugFormat("Current tanValue = %.3f", tanValue);
            // Example: first and last sample (512 KB, 500 KB/s), now (1 MB, 600). That gives
            // (100/500)/(524288/524288) = 0.2, which adds one step. Above 1.0 adds two steps, and
            // 0.09 or less keeps the size.
            if (tanValue > 1.0) { // 超过正切值，加速
                accelerate();
            } else if (tanValue <= 0.09) { // 维持不变
                holdSteady();
            } else { // 依次递增
                increaseSlowly();
            }
        }
    }

}
