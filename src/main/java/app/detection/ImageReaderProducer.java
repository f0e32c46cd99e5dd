/*
 * Receives RGBA images from an ImageReader, whose surface is wrapped as an EGL window surface.
 * Each image is converted into a grayscale byte array, the shared RenderFrame is filled in, and
 * the Detector runs on it. createImageReader sizes the reader and clears inited, so start must
 * follow it before onImageAvailable processes frames instead of dropping them. Each accepted Image
 * is wrapped in an ImageHolder, tracked by the ReaderHolder and stored as the frame payload.
 * recycleBuffer later returns the gray array to the pool and closes that image, and a released
 * ReaderHolder closes its reader once no images remain. The callback gets the latest result, or
 * null while frames are dropped.
 */
package app.detection;

import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.RequiresApi;

import com.renvozo.library.camera.util.CameraLog;
import com.renvozo.library.camera.util.l_2;
import com.renvozo.library.camera.util.ObjectPool;
import com.renvozo.library.camera.yuvutil.YuvUtils;
import com.renvozo.library.renderarch.arch.data.TimeConsumingCollector;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import app.egl.BaseEglSurface;
import app.egl.EglDisplay;
import app.egl.WindowSurface;
import app.frame.TextureInfo.Size;
import lifecycle.TimeLineValue;
import listeners.DetectionCallback;
import listeners.ErrorListener;
import renderframe.ArrayInfo;
import renderframe.BufferInfo;
import renderframe.RenderFrame;
import trace.Tracer;

@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public class ImageReaderProducer implements ImageReader.OnImageAvailableListener, FrameProducer {
    /**
     * Upper bound on the reader height; computeSize scales taller frames down to it.
     */
    private final int targetSize = 640;
    /**
     * Reader and gray array dimensions once createImageReader has run; until then these defaults
     * are used.
     */
    private int width = 480, height = 640;
    private ReaderHolder readerHolder;
    /**
     * Input frame height divided by reader height, or 1 when no scaling happened.
     */
    private float scaleFactor;
    private Surface surface;
    private WindowSurface display;
    private int imageFormat;
    private Detector detector = null;
    private RenderFrame frame = null;
    /**
     * Set from isFlipV in start; it selects a 180 offset instead of 90 in the capacity formula of
     * processFrame.
     */
    private boolean rotated;
    private int rotation = 90;
    private int deviceRotation = 90;
    private volatile boolean stopped;
    private TimeConsumingCollector collector;
    private DetectionCallback callback = null;
    /**
     * Last detection result, kept between frames and sent again by paths that skip processing.
     */
    private volatile TimeLineValue result;
    /**
     * Gray arrays for reuse; an array whose length differs from bufferSize is replaced rather than
     * reused.
     */
    private ObjectPool<byte[]> bufferPool = new ObjectPool<>(4);
    /**
     * One byte per pixel, width times height, for the gray image.
     */
    private int bufferSize = 0;
    /**
     * Bytes per row of plane 0, padding included, taken from the latest image.
     */
    private int rowStride = 0;
    private ErrorListener listener;
    /**
     * Set only on an UnsupportedOperationException when a listener exists; the finally block then
     * releases and clears it.
     */
    private boolean failed = false;
    private boolean inited = false;
    /**
     * The full unit rectangle. It is copied into frame.bounds and passed to every callback, and
     * this class never changes it.
     */
    private final RectF cropRect = new RectF(0, 0, 1, 1);

    public ImageReaderProducer(int imageFormat) {
        scaleFactor = 1;
        this.imageFormat = imageFormat;
    }

    /**
     * Rounds odd sizes up, e.g. 481 becomes 482, while 480 stays.
     */
    private int alignEven(int size) {
        return size % 2 != 0 ? size + 1 : size;
    }

    /**
     * Caps the height at 640 and keeps the aspect ratio, setting scaleFactor as a side effect.
     * Example: 1080x1920 gives scale 3.0, width 360 and height 640. 720x1280 gives 360x640 with
     * scale 2. 300x500 stays 300x500 with scale 1. A height of exactly 640 takes the scaling
     * branch with scale 1.0.
     */
    private Size computeSize(int frameWidth, int frameHeight) {
        int size = frameHeight;
        Size realSize = new Size();
        if (size < targetSize) {
            realSize.width = alignEven(frameWidth);
            realSize.height = alignEven(frameHeight);
            scaleFactor = 1;
        } else {
            float scale = size / (float) targetSize;
            realSize.width = alignEven((int) (frameWidth / scale));
            realSize.height = targetSize;
            scaleFactor = scale;
        }

        return realSize;
    }

    /**
     * Marks the frame ready even when there is no detector; in that case the result becomes null.
     */
    private void processFrame(ByteBuffer buffer) {
        BufferInfo texture = frame.textureData;
        frame.ready = true;
        TimeLineValue img = null;
        if (detector != null) {
            byte[] img0 = bufferPool.acquire();
            if (img0 == null || img0.length != bufferSize) {
                img0 = new byte[bufferSize];
            }
            Tracer.begin("MTArgbToGray");
            TimeConsumingCollector c = collector;
            if (c != null) {
                c.f("primary_rgba_to_gray");
            }
            // Writes width times height gray bytes into img0, reading rows rowStride bytes apart
            // from the RGBA buffer.
            YuvUtils.rgbaBufferToGrayArray(buffer, rowStride, img0, width, height);
            if (c != null) {
                c.a("primary_rgba_to_gray");
            }
            Tracer.end();
            ArrayInfo arrayData = frame.planeData;
            arrayData.array = img0;
            // The locals shadow the fields but hold the same values. Width and height travel in
            // offset and length here, and in offset and stride on texture below.
            int width = arrayData.offset = this.width;
            int height = arrayData.length = this.height;
            frame.format = deviceRotation;

            arrayData.locked = true;
            // Worked values: deviceRotation 90 with rotated false gives (0 + 360) % 360 = 0.
            // deviceRotation 0 with rotated true gives (-180 + 360) % 360 = 180.
            arrayData.capacity = ((deviceRotation - (rotated ? 180 : 90)) + 360) % 360;
            texture.buffer = buffer;
            texture.offset = width;
            texture.stride = height;
            texture.mode = l_2.b(texture.capacity = arrayData.capacity);

            frame.textureData.length = rowStride;
            frame.planeData.mode = frame.textureData.mode;
            frame.rotation = rotation;
            frame.timeCollector = this.collector;
            frame.bounds.set(cropRect);
            // Checked after the frame is filled but before detect. Returning here leaves result
            // unchanged, so the caller sends the previous result.
            if (stopped) {
                if (CameraLog.isEnabled()) {
                    CameraLog.debug("ImageReaderProducer", "onImageAvailable processDetectData onData begin, return .the curr state is stopping");
                }
                return;
            }
            img = detector.detect(frame);
            if (img != null) {
                img.rotation = rotation;
            }
        }
        result = img;
    }

    /**
     * Closes the reader even while images are out and stops tracking them. Their later
     * recycleImage calls find nothing and only log, without closing the image.
     */
    private void closeReader() {
        if (readerHolder != null) {
            readerHolder.forceClose();
            readerHolder = null;
        }
    }

    @Override
    public void pause() {
        stopped = true;
    }

    /**
     * Clearing stopped here is what lets frames flow again after pause. frame.dirty takes the
     * mirror flag and frame.format takes the device orientation.
     */
    @Override
    public void start(Detector detector, RenderFrame frame, Size renderSize, Size textureSize, boolean isOES, int rotation, int deviceOrientation, RectF bounds, boolean isMirror, boolean isFlipV) {
        this.detector = detector;
        this.frame = frame;
        this.rotation = rotation;
        deviceRotation = deviceOrientation;
        inited = true;
        stopped = false;
        this.frame.format = deviceRotation;
        this.frame.rotation = this.rotation;
        this.frame.dirty = isMirror;
        this.rotated = isFlipV;
    }

    @Override
    public void release() {
        closeReader();
        if (display != null) {
            display.releaseSurface();
            display = null;
        }

    }

    @Override
    public void setCallback(DetectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setCollector(TimeConsumingCollector collector) {
        this.collector = collector;
    }

    /**
     * The constructor's imageFormat value goes in as ImageReader's maxImages argument. A previous
     * holder is released gently, so its reader closes once its outstanding images come back. For a
     * 720x1280 input, bufferSize becomes 360 × 640 = 230400. Frame callbacks run on the given
     * handler's thread.
     */
    public BaseEglSurface createImageReader(EglDisplay parent, Handler handler, int width, int height) {
        inited = false;
        Size paramSize = computeSize(width, height);
        ImageReader reader = ImageReader.newInstance(this.width = paramSize.width, this.height = paramSize.height, PixelFormat.RGBA_8888, imageFormat);
        if (readerHolder != null) {
            readerHolder.release();
        }
        readerHolder = new ReaderHolder(reader);
        surface = reader.getSurface();
        reader.setOnImageAvailableListener(this, handler);
        bufferSize = this.width * this.height;
        if (CameraLog.isEnabled()) {
            CameraLog.debug("ImageReaderProducer", "image reader width,height:" + this.width + "," + this.height);
        }
        display = new WindowSurface(parent, surface, false);
        return display;
    }


    /**
     * Returns the gray array to the pool and resets the ArrayInfo. If the handle is an
     * ImageHolder, its owner closes the image, which may also close a released reader.
     */
    public void recycleBuffer(ArrayInfo buffer, Object handle) {
        byte[] imageData = buffer.array;
        if (imageData != null) {
            bufferPool.release(imageData);
        }
        buffer.reset();
        if (handle instanceof ImageHolder) {
            ImageHolder holder = (ImageHolder) handle;
            holder.owner.recycleImage(holder);
        }
    }

    public void setListener(ErrorListener listener) {
        this.listener = listener;
    }

    //包内访问权限
    float getScale() {
        return scaleFactor;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Image.Plane[] planes = null;
        try {
            Tracer.begin("MTReader");
            TimeConsumingCollector c = collector;
            if (c != null) {
                c.a("primary_imr_image_available");
            }
            // While dropping frames the image is still acquired and closed, so the reader's
            // limited image slots are freed. callback is used without a null check, so it must be
            // set before frames arrive.
            if (stopped || !inited) {
                try {
                    Image skipped = reader.acquireNextImage();
                    if (skipped != null) {
                        skipped.close();
                    }
                } catch (RuntimeException e) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.errorWithCause("ImageReaderProducer", "acquireNextImage skip error:" + e.toString(), e);
                    }
                }
                callback.onResult(null, cropRect);
                if (CameraLog.isEnabled()) {
                    CameraLog.error("ImageReaderProducer", "onImageAvailable begin，" + " return .the curr state is stopping " + "mIsInited：" + inited + " mIsStop:" + stopped);
                }
            } else {
                Image image = null;
                try {
                    if (c != null) {
                        c.f("primary_acquire_next_image");
                    }
                    image = reader.acquireNextImage();
                    if (c != null) {
                        c.a("primary_acquire_next_image");
                    }
                    // Tracked before being stored as payload, so recycleImage can find and close
                    // it later.
                    ImageHolder holder = new ImageHolder(readerHolder, image);
                    readerHolder.track(holder);
                    frame.payload = holder;
                } catch (IllegalStateException e) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.errorWithCause("ImageReaderProducer", "acquireNextImage IllegalStateException:" + e.toString(), e);
                    }
                } catch (UnsupportedOperationException e) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.errorWithCause("ImageReaderProducer", "acquireNextImage UnsupportedOperationException:" + e.toString(), e);
                    }
                    // With a listener, failed is set and the finally block calls release() once,
                    // then clears failed.
                    if (listener != null) {
                        listener.onError(e);
                        callback.onResult(result, cropRect);
                        failed = true;
                        return;
                    }
                }
                // Sends the previous result again, so listeners still get one callback per frame.
                if (image == null) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.error("ImageReaderProducer", "onImageAvailable image is null");
                    }
                    callback.onResult(result, cropRect);
                } else {
                    try {
                        planes = image.getPlanes();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }

                    if (planes == null) {
                        if (CameraLog.isEnabled()) {
                            CameraLog.error("ImageReaderProducer", "onImageAvailable planes is null");
                        }
                        callback.onResult(result, cropRect);
                    } else {
                        // An RGBA_8888 image has a single plane, so plane 0 holds every pixel.
                        rowStride = planes[0].getRowStride();
                        ByteBuffer buffer = planes[0].getBuffer();
                        // A second stop check, because pause can arrive between acquiring the
                        // image and processing it.
                        if (stopped) {
                            callback.onResult(result, cropRect);
                            if (CameraLog.isEnabled()) {
                                CameraLog.error("ImageReaderProducer", "onImageAvailable processDetectData begin, return .the curr state is stopping");
                            }
                        } else {
                            processFrame(buffer);
                            callback.onResult(result, cropRect);
                        }
                    }
                }
            }
        } finally {
            // Runs on the early return too, so the failure path releases the reader and the EGL
            // surface exactly once.
            if (failed) {
                release();
                failed = false;
            }
            Tracer.end();
        }
    }

    /**
     * Every method is synchronized on the holder, so tracking, recycling and closing share one
     * view of pendingImages. release closes the reader lazily, while forceClose closes it at once.
     */
    private static class ReaderHolder {
        private boolean released;
        private ImageReader reader;
        private Set<ImageHolder> pendingImages = new HashSet<>();

        private ReaderHolder(ImageReader reader) {
            this.reader = reader;
        }

        /**
         * Closes now if no images are out; otherwise the recycleImage call that removes the last
         * one closes the reader.
         */
        private synchronized void release() {
            released = true;
            closeIfIdle();
        }

        private synchronized void track(ImageHolder holder) {
            pendingImages.add(holder);
        }

        /**
         * Does not set released; it drops tracking and closes the reader right away.
         */
        private synchronized void forceClose() {
            if (!pendingImages.isEmpty()) {
                CameraLog.debug("ImageReaderProducer", "forceClose mUnClosedImage is not empty!");
                pendingImages.clear();
            }
            if (reader != null) {
                reader.close();
                reader = null;
            }
        }

        /**
         * Closes only images it still tracks; a holder dropped by forceClose is just logged. It
         * then checks whether a released reader can now close.
         */
        private synchronized void recycleImage(ImageHolder holder) {
            boolean removed = pendingImages.remove(holder);
            if (removed) {
                if (holder.image != null) {
                    try {
                        holder.image.close();
                    } catch (Exception e) {
                        if (CameraLog.isEnabled()) {
                            CameraLog.errorWithCause("ImageReaderProducer", "close image error!" + e.getMessage(), e);
                        }
                    }
                }
            } else {
                CameraLog.debug("ImageReaderProducer", "recycleImage cancel,the object is no longer in the mUnClosedImage cache");
            }
            closeIfIdle();
        }

        /**
         * Both conditions are needed: a live reader keeps running with no images out, and a
         * released one waits for the last image.
         */
        private synchronized void closeIfIdle() {
            if (released && pendingImages.isEmpty()) {
                CameraLog.debug("ImageReaderProducer", "recycle all image, close imageReader");
                if (reader != null) {
                    reader.close();
                    reader = null;
                }
            }
        }
    }

    /**
     * Has no equals or hashCode, so pendingImages tracks holders by identity.
     */
    private static class ImageHolder {
        private final ReaderHolder owner;
        private Image image;

        private ImageHolder(ReaderHolder owner, Image image) {
            this.owner = owner;
            this.image = image;
        }
    }
}
