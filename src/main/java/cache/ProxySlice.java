/*
 * Manages one byte range of a cached resource, downloaded by a background reader thread from
 * currentOffset toward endOffset. Each chunk goes to the SourceListener sink, and the slice is
 * merged once the end is reached. Callers bracket their reads with acquireReader and
 * releaseReader, and readAt reports how many bytes are ready, starting the reader when needed.
 * attach must run before readAt, since the reader and the stop checks dereference source, sink and
 * sourceInfo. The reader pauses once it is 512000 bytes ahead of the furthest offset requested,
 * and readAt or stop wake it through readyCondition.
 */
package cache;

import com.danikula.videocache.DispatchClearException;
import com.danikula.videocache.DispatchRetryException;
import com.danikula.videocache.ProxyCacheException;

import java.io.EOFException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import source.ConnectionLimiter;
import download.cache.ContentSource;
import download.cache.DispatcherHolder;
import download.cache.HttpUrlSource;
import util.ChaosLog;

/**
 * 单片数据管理对象
 * 1、各个方法状态更新
 * 2、控制片段的下载及合并
 */
public class ProxySlice {

    private volatile Thread sourceThread;
    private ContentSource source;
    private SourceListener sink;
    private DispatcherHolder sourceInfo;

    /**
     * Highest offset passed to readAt so far; the read-ahead limit in isBufferFull is measured
     * from here.
     */
    private final AtomicInteger readStart = new AtomicInteger(0);

    /**
     * Set by handleError when the last counted error was a DispatchClearException; readAt then
     * throws that type after three failures.
     */
    private boolean needClearCache = false;

    /**
     * Incremented by acquireReader and decremented by releaseReader, header reads included; zero
     * or less means nobody is reading this slice.
     */
    private AtomicInteger activeReaders = new AtomicInteger(0);
    //等待读取线程数，不包括获取头信息的读取
    private AtomicInteger waitingCount = new AtomicInteger(0);

    /**
     * Time the last reader was released without a block guard, or -1 while readers are active or
     * after stop; the reader gives up after more than 1000 ms idle.
     */
    private volatile long idleSince = -1;

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition readyCondition = lock.newCondition();
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final AtomicInteger failCount = new AtomicInteger();
    private int pendingErrors = 0;

    /**
     * The slice covers startOffset up to endOffset (exclusive); currentOffset is the next byte to
     * download, so downloaded data ends just before it.
     */
    private final AtomicInteger startOffset = new AtomicInteger();
    private final AtomicInteger currentOffset = new AtomicInteger();
    private final AtomicInteger endOffset = new AtomicInteger();


    /**
     * endOffset stays 0 until setEndOffset is called, so meanwhile isComplete reports true and
     * isBufferFull reports false.
     */
    ProxySlice(int start, int current) {
        ChaosLog.debug("create new slice "+start +" "+current);
        startOffset.set(start);
        currentOffset.set(current);
    }

    /**
     * Wakes the reader thread blocked in waitForData so it re-checks its wait conditions.
     */
    private void notifyWaiters() {
        lock.lock();
        try {
            readyCondition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * A stopped thread that is still running is left to finish, and no new one starts until it has,
     * so two threads never append to this slice at once. The stop conditions are checked again after
     * the join because state may change while waiting.
     */
    private void ensureReaderThread() {
        // No thread is started after three failures, past the cache threshold, with a full buffer,
        // or when no reader is registered.
        if (shouldStopReading()) {
            return;
        }
        Thread running = sourceThread;
        if (stopped.get() && running != null) {
            if (running.isAlive()) {
                return;
            }
            try {
                sourceThread.join();
            } catch (Exception ignorer) {
            }
            sourceThread = null;
            if (shouldStopReading()) {
                return;
            }
        }
        if (sourceThread == null) {
            stopped.set(false);
            // The thread name takes the readStart value at the moment the thread is created.
            sourceThread = new Thread(readerTask, "SourceReader-" + readStart.get());
            sourceThread.start();
        }
    }

    private Runnable readerTask = new Runnable() {
        @Override
        public void run() {
            // Without network the failure is counted as a connection failure and the thread ends
            // before taking a ConnectionLimiter slot.
            HttpUrlSource activeSource = (HttpUrlSource) source;
            if (!activeSource.isAvailable()) {
                if (activeSource.getMonitor() != null) {
                    activeSource.getMonitor().onNoNetwork();
                }
                handleError(null, false);
                stopReading();
                sourceThread = null;
                ChaosLog.warn("No network. set source thread = null");
                return;
            }
            // One ConnectionLimiter slot is held while downloading, given back while paused on a
            // full buffer and taken again on resume; isDownloading tracks this so the count stays
            // balanced when the loop exits.
            ConnectionLimiter.getInstance().adjust(1);
            pendingErrors = 0;
            boolean isDownloading = true;//是否仍占用下载连接计数
            while (!stopped.get()) {
                readSlice();
                // shouldStop(true) ends the loop as soon as no readers remain, without waiting for
                // the idle timeout.
                if (stopped.get() || completeIfReached() || shouldStop(true) || sourceInfo.exceedsThreshold(currentOffset.get())) {
                    break;
                }
                if(isDownloading && isBufferFull()){
                    ConnectionLimiter.getInstance().adjust(-1);
                    isDownloading = false;
                }
                waitForData();
                if (!isDownloading && !stopped.get()) {
                    ConnectionLimiter.getInstance().adjust(1);
                    isDownloading = true;
                }
            }
            sourceThread = null;
            idleSince = -1;
            if(isDownloading) {
                ConnectionLimiter.getInstance().adjust(-1);
            }
            // The sink hears about completion only when the download reached endOffset, not when
            // the loop ended for another reason.
            if(currentOffset.get() >= endOffset.get()){
                try {
                    sink.onSliceComplete();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        /**
         * @return 有效下载字节数
         */
        private int readSlice() {
            if (stopped.get()) {
                return 0;
            }
            // Each pass opens its own connection on a copy of the shared source, closed in the
            // finally block.
            HttpUrlSource localSource = new HttpUrlSource((HttpUrlSource) source);
            localSource.setListener(sink);
            int readerDownloadSize = 0;
            try {
                sink.beforeDownload();
                // minChunk is the size requested from openStream; the read loop itself is bounded
                // by endOffset.
                int minChunk = sourceInfo.getBufferSize();
                int start = currentOffset.get();
                ChaosLog.debug("download one slice.start:" + start);
                localSource.openStream(start, minChunk);
                int readBufSize = 8192;
                byte[] buffer = new byte[readBufSize];
                while (!stopped.get()) {
                    int pos = currentOffset.get();
                    int remaining = endOffset.get() - pos;
                    // The read size is clamped to the bytes left in the slice, e.g. 3000 bytes
                    // left gives a 3000-byte read; once shrunk it stays small for the rest of this
                    // pass.
                    if (remaining < readBufSize) {
                        readBufSize = remaining;
                    }
                    if (readBufSize <= 0) {
                        break;
                    }
                    int read = localSource.read(pos, buffer, readBufSize);
                    if (read == -1 || stopped.get()) {
                        break;
                    }
                    // An empty read clears the failure count and tries again.
                    if (read == 0) {
                        failCount.set(0);
                        continue;
                    }
                    // When the sink refuses a chunk, currentOffset is not advanced, so the next
                    // read asks for the same position; a closed sink ends the pass.
                    if (!sink.append(ProxySlice.this, pos, buffer, read)) {
                        if (sink.isClosed()) {
                            ChaosLog.warn("cache.append fail.file was closed.");
                            break;
                        }
                        continue;
                    }
                    // The offset advances only after the sink accepted the bytes, so currentOffset
                    // never runs ahead of appended data.
                    int newpos = currentOffset.addAndGet(read);
                    if (newpos < 0) {
                        ChaosLog.warn("error: end pos error " + newpos);
                    }
                    failCount.set(0);
                    readerDownloadSize += read;
                    if (completeIfReached() || shouldStop(false)) {
                        stopReading();
                        break;
                    }
                }
                ChaosLog.debug("download one slice.downloadSize:" + readerDownloadSize + ", expect download size:" + minChunk);
                // A pass that was not stopped but downloaded nothing reports an EOF to the source
                // and stops the thread.
                if (!stopped.get() && readerDownloadSize == 0) {
                    //未成功读取数据，主动结束
                    localSource.reportError(new EOFException(), currentOffset.get(), 1);
                    stopReading();
                }

            } catch (Throwable error) {
                // handleError returns false only for DispatchRetryException, in which case the
                // outer loop starts another pass.
                if (handleError(error, localSource.isAvailable())) {
                    stopReading();
                }
            } finally {
                try {
                    localSource.close();
                } catch (ProxyCacheException e) {
                    e.printStackTrace();
                }
            }
            return readerDownloadSize;
        }

        private void stopReading() {
            stopped.set(true);
        }
    };


    /**
     * Waits in 500 ms steps while the buffer is full and the reader is neither stopped nor idle
     * too long; readAt raising readStart or stop signals the condition.
     */
    private void waitForData() {
        if (stopped.get()) {
            return;
        }
        lock.lock();
        try {
            while (!stopped.get() && isBufferFull() && !shouldStop(false)) {
                readyCondition.await(500, TimeUnit.MILLISECONDS);
            }
        } catch (Exception ignored) {
        } finally {
            lock.unlock();
        }
    }

    /**
     * Clamps an overshoot back to endOffset before merging; synchronized against readAt, which
     * reads the same offsets.
     */
    private synchronized boolean completeIfReached() {
        if (currentOffset.get() >= endOffset.get()) {
            ChaosLog.debug("checkComplete and merge slices.(end:" + currentOffset.get() + ",limit:" + endOffset.get() + ")");
            currentOffset.set(endOffset.get());
            sink.mergeSlice(this);
            return true;
        }
        return false;
    }

    /**
     * With isBlockGuard set, having no readers stops at once; otherwise it stops only after more
     * than 1000 ms with no readers.
     */
    private boolean shouldStop(boolean isBlockGuard) {
        if (stopped.get()) {
            return true;
        }

        if (activeReaders.get() <= 0) {
            if (isBlockGuard) {
                return true;
            }
            return idleSince > 0 && (System.currentTimeMillis() - idleSince) > 1000;
        }
        return false;
    }

    /**
     * isGetHeaders must match the value given to acquireReader so waitingCount stays balanced.
     * Releasing the last reader stops the slice under a block guard; otherwise it starts the idle
     * timer.
     */
    public void releaseReader(boolean isBlockGuard, boolean isGetHeaders) {
        if (!isGetHeaders) {
            waitingCount.decrementAndGet();
        }
        if (activeReaders.decrementAndGet() <= 0) {
            if (isBlockGuard) {
                stop();
            } else if (!stopped.get()) {
                idleSince = System.currentTimeMillis();
            }
        }
    }

    public void acquireReader(boolean isGetHeaders) {
        activeReaders.incrementAndGet();
        if (!isGetHeaders) {
            waitingCount.incrementAndGet();
        }
        idleSince = -1;
    }

    /**
     * False while endOffset is unset; otherwise full when 512000 bytes ahead of readStart
     * (readStart 1000000, current 1512000) or when the end is reached.
     */
    private boolean isBufferFull() {
        return endOffset.get()>0&& (currentOffset.get() - readStart.get() >= 512000 || currentOffset.get() >= endOffset.get());
    }

    private boolean shouldStopReading() {
        if (failCount.get() >= 3) {
            return true;
        }
        if (sourceInfo.exceedsThreshold(currentOffset.get())) {
            return true;
        }
        if (isBufferFull()) {
            return true;
        }
        return activeReaders.get() <= 0;
    }

    /**
     * @return true 是否停止下载
     */
    private boolean handleError(Throwable error, boolean isConnectSuccess) {
        if (error != null) {
            if (error instanceof DispatchRetryException) {
                return false;
            }
            needClearCache = error instanceof DispatchClearException;
        }
        if (isConnectSuccess) {//连接成功，失败，累加
            failCount.getAndIncrement();
        } else {//连接失败
            if (pendingErrors >= 0) {
                failCount.getAndIncrement();
                pendingErrors = 0;
            } else {
                if (startOffset.get() == 0 && currentOffset.get() == 0) {
                    failCount.getAndIncrement();
                } else {
                    pendingErrors++;
                }

            }
        }
        return true;
    }

    /**
     * Returns the bytes available from offset: length, a partial count, 0 meaning not ready yet,
     * -1 when offset is past this slice's end but before the content's end, or -2 past the
     * content's end; throws after three failures.
     */
    public synchronized int readAt(int offset, int length) throws ProxyCacheException {

        if (offset > readStart.get()) {
            readStart.set(offset);
            notifyWaiters();
        }

        //优先读取已下载缓存，防止阻塞
        if (waitingCount.get()<=0 && offset + length <= currentOffset.get()) {
            return length;
        }

        //超过最大缓存值，不再缓存
        if (sourceInfo.exceedsThreshold(currentOffset.get())) {
            //读取目前已缓存部分
            if (offset + length > currentOffset.get() && offset < currentOffset.get()) {
                return currentOffset.get() - offset;
            }
        }

        ensureReaderThread();

        //已经下载的数据，无需等待
        if (offset + length <= currentOffset.get()) {
            return length;
        }
        if (isComplete()) {
            if(offset<currentOffset.get()){
                return currentOffset.get() - offset;//尝试读取完成的缓存。
            }
            //offset>=currentOffset.get()
            if(endOffset.get()!= source.getContentLength()) {
                return -1;// 命中其他切片
            }else{
                return -2;//读取结束
            }
        }
        //异常退出，考虑读取部分数据
        if(stopped.get() && offset < currentOffset.get()){
            return currentOffset.get() - offset;
        }
        if (failCount.get() >= 3) {
            sink.onReadError();
            if (needClearCache) {
                throw new DispatchClearException("Error reading source " + failCount + " times and " +
                        "isNeedClearCache=true");
            } else {
                throw new ProxyCacheException("Error reading source " + failCount + " times");
            }
        }
        return 0;
    }

    public boolean isComplete() {
        return currentOffset.get() >= endOffset.get();
    }

    void setEndOffset(int end) {
        endOffset.set(end);
    }

    void setStartOffset(int start) {
        startOffset.set(start);
    }

    /**
     * Stopping twice has no further effect; waiters are woken so a paused reader sees the flag.
     */
    public void stop() {
        if (stopped.get()) {
            return;
        }
        idleSince = -1;
        stopped.set(true);
        notifyWaiters();
    }

    public boolean isStopped() {
        return stopped.get();
    }

    public int getCurrentOffset() {
        return currentOffset.get();
    }

    /**
     * Returns the live counter, so holders can read or change the end offset directly.
     */
    public AtomicInteger getEndOffsetRef() {
        return endOffset;
    }

    public int getStartOffset() {
        return startOffset.get();
    }


    @Override
    public String toString() {
        return hashCode() + ":source=" + source;
    }

    /**
     * The source must be an HttpUrlSource, since it is cast here and in the reader thread.
     */
    public void attach(ContentSource contentSource, SourceListener sinker) {
        source = contentSource;
        sink = sinker;
        sourceInfo = ((HttpUrlSource) source).getConfig();
    }
}
