/*
 * Models one rectangular patch of a patched world: its boundary, position, size, padding, margins
 * and neighbor flags, its background (color, texture file or asset, photo, or video), and the
 * drawables painted over it. Layout code changes the boundary by clipping, extending, insetting,
 * moving and anchor-based positioning, and each of these paths keeps position,
 * intrinsicWidth/intrinsicHeight and boundary in step. Background resources are loaded by
 * loadManagedBitmapAndDrawables or its NativeBitmap variant and freed by
 * releaseManagedBitmapAndDrawables, which spares the delegated bitmap. A video background gets a
 * ProcessItem and cover frame when loaded, and a PuzzleVideoView only when initVideoView is
 * called. Patches are made by VisualPatchBuilder, by the copy constructor, or from a Parcel.
 */
package com.renvozo.meitupic.meltenor.core.frame.patchedworld;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.core.imageloader.MteImageLoader;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.image_process.ProcessItem;
import com.renvozo.image_process.VideoPuzzleModel;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.codingUtil.AspectRatioUtil;
import com.renvozo.library.uxkit.util.codingUtil.EssenceDigest;
import com.renvozo.library.uxkit.util.codingUtil.EssenceEvaluable;
import com.renvozo.library.uxkit.util.codingUtil.FieldDimensions;
import com.renvozo.library.uxkit.util.codingUtil.MatrixController;
import com.renvozo.library.uxkit.util.codingUtil.MatrixUtils;
import com.renvozo.library.uxkit.util.codingUtil.MethodDimension;
import com.renvozo.media.tools.editor.MVEditorTool;
import com.renvozo.mtplayer.widget.MTVideoView;

import app.bitmap.BitmapUtil;
import logging.Logger2;
import ui.BitmapUtils;
import app.effect.CoverFrameUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 虚拟世界中的视觉区域
 */
@EssenceEvaluable(dimensions = {"image_hue", "content"},
        customizedDigestDimensions = "content")
public class VisualPatch implements Parcelable, Cloneable {

    // Values stored in backgroundType. The builder defaults to TYPE_BACKGROUND_IMAGE, while a
    // patch field left unset would read as TYPE_BACKGROUND_COLOR (0).
    public static final int TYPE_BACKGROUND_COLOR = 0;
    public static final int TYPE_BACKGROUND_IMAGE = 1;
    public static final int TYPE_BACKGROUND_PHOTO = 2;
    // Values for positionType. Only POSITION_TYPE_RELATIVE makes resolvePositionByAnchorOrMargins
    // recompute the position; absolute patches keep whatever position they were given.
    public static final int POSITION_TYPE_ABSOLUTE = 0;
    public static final int POSITION_TYPE_RELATIVE = 1;

    // anchorType values. resolvePositionByAnchorOrMargins compares anchorType against the literals
    // 0 to 4, so these constants must keep these exact numbers.
    public static final int ANCHOR_LEFT_TOP = 0;
    public static final int ANCHOR_RIGHT_TOP = 1;
    public static final int ANCHOR_LEFT_BOTTOM = 2;
    public static final int ANCHOR_RIGHT_BOTTOM = 3; //右下角
    public static final int ANCHOR_MARGINS = 4;

    // Passed to setRenderViewType in initVideoView, and only for patches that are not
    // PosterPhotoPatch.
    public static final int VIDEO_RENDER_VIEW_TYPE = 1;
    private static final int ALIGN_OPPOSITE = -1;
    public static final String TAG = "VisualPatch";
    private static final int INVADED_INDICATE_COLOR = Color.rgb(0xff, 0x35, 0x78);
    private static final long mPeriod = 300;

    // Rebuilds a patch through the protected Parcel constructor, so the read order there must stay
    // identical to the write order in writeToParcel.
    public static final Creator<VisualPatch> CREATOR = new Creator<VisualPatch>() {
        @Override
        public VisualPatch createFromParcel(Parcel in) {
            return new VisualPatch(in);
        }

        @Override
        public VisualPatch[] newArray(int size) {
            return new VisualPatch[size];
        }
    };

    private transient PatchedWorldRenderer alterableSidesIndicatorDrawable;
    // A bitmap owned by other code. It is held weakly so this patch does not keep it alive, and
    // recycleManagedBitmap refuses to recycle it when asked.
    private transient WeakReference<Bitmap> delegatedImageRef;
    // Created by startProgressListener; it re-posts itself every 300 ms on mHandler until it finds
    // mVideoView or mVideoInfo null.
    private Runnable mScheduleRunnable;
    private Bitmap mVideoCover;
    // Set by addVideoInfo or setVideoInfo. isVideoPatch, getVideoPath and initVideoView read this
    // object, not backgroundVideoPath, so a video path alone does not make the patch a video patch
    // until loading has run.
    private ProcessItem mVideoInfo;
    private PuzzleVideoView mVideoView;
    // The "content" and "image_hue" dimension names group fields for the class-level
    // EssenceEvaluable annotation; "content" is the dimension whose digest comes from
    // getContentEssenceDigest.
    @FieldDimensions(dimensions = "content")
    private int backgroundColor;
    @FieldDimensions(dimensions = "content")
    private int backgroundType;
    @FieldDimensions(dimensions = "image_hue")
    private long backgroundFilterMaterialId = -1L;
    @FieldDimensions(dimensions = "content")
    private boolean isBackgroundTiledRepeatXY;
    private LayerPolicy layerPolicy = LayerPolicy.FOLLOW_SEQUENCE;
    // Top-left of boundary in world coordinates. It is public and mutated in place by moves,
    // insets and anchoring, so any holder of this Point sees every change.
    public Point position = new Point(0, 0);
    // This initializer only applies briefly; every constructor replaces suggestedPosition with an
    // object from its source.
    protected Point suggestedPosition = new Point(position);
    // Scratch rect filled and returned by resolveBoundInOtherWorld; each call overwrites it, so a
    // caller that keeps the result must copy it.
    private transient Rect reusableBoundaryInOther = new Rect();
    // Width and height that mirror boundary.width() and boundary.height() after every layout
    // operation; the plain setters change only these ints and leave boundary as it is.
    protected int intrinsicWidth;
    protected int intrinsicHeight;
    protected boolean hasIndent;
    protected boolean[] neighborDistribution = new boolean[4]; //相邻Patch的分布，依次为左、上、右、下
    private boolean movable;
    // When false, clipIntrinsicBound, the extendOrCut methods and recuperativeInset leave the
    // patch untouched.
    private boolean boundaryAlterable = true;
    private boolean delegateTouchEventOutsideContent;
    private boolean contentTransformableOnlyWhenSelected;
    private boolean contentTranslatable; //图片是否可平移
    private boolean contentScalable; //图片是否可缩放
    private boolean contentRotatable; //图片是否可旋转
    private boolean autoMagnetizePatchToSuggestedPosition;
    private boolean activated;
    private boolean saveAccordingToQuality;
    // Guarded by its own monitor in add, draw, getPatchInfo and release, since drawing and
    // releasing can touch it from different threads.
    private final transient List<BasePatchDrawable> nonBackgroundPatchDrawables = new ArrayList<>();
    // Built with this patch, so the background drawable reads its geometry and background settings
    // from the live patch.
    private transient BackgroundPatchDrawable backgroundPatchDrawable = new BackgroundPatchDrawable(this);
    private transient BorderDrawable patchOutlineDrawable;
    private transient BorderDrawable patchInvadedDrawable;
    private boolean drawOutlineWhenSelected = true;
    private boolean delegateOutlineDraw;
    // Both content matrices are RotationTrackingMatrix so that rotate calls update a running
    // rotation total alongside the matrix.
    private transient Matrix intrinsicContentMatrix = new RotationTrackingMatrix();
    private transient Matrix contentMatrixOnScreen = new RotationTrackingMatrix();
    private boolean hasInitialContentTransform;
    private boolean keepViewportFilled;
    // Integer.MIN_VALUE is the default both here and in the builder.
    private int anchorPatchAddress = Integer.MIN_VALUE;
    private boolean anchorBottom;
    private int positionType = POSITION_TYPE_ABSOLUTE;
    private transient boolean mIsSelected;
    private transient boolean mIsDragging;
    private boolean absorbEnable;
    // Bound to the main looper, so the progress runnable posted from startProgressListener always
    // runs on the main thread.
    private Handler mHandler = new Handler(Looper.getMainLooper());
    protected int patchIndex;
    @FieldDimensions(dimensions = "content")
    private String backgroundTexturePath;
    @FieldDimensions(dimensions = "content")
    private String backgroundVideoPath;
    @FieldDimensions(dimensions = "image_hue")
    private String backgroundGaussBlurConfigPath;
    // Final, so it is only ever mutated in place; getIntrinsicBound hands out this same instance.
    protected final Rect boundary;
    // Starts equal to the initial boundary; limitBoundaryInRange copies new values in, and
    // checkIfBoundInsideLimitedRange tests against it.
    protected final Rect limitedBoundaryRange;
    // The four lastInset fields record the insets last applied by recuperativeInset so the next
    // call can undo them before applying new ones; they are also written to the Parcel.
    protected int lastInsetLeft; //上一次梳理布局缩小时，左侧的缩小宽度
    protected int lastInsetTop; //上一次梳理布局缩小时，上侧的缩小宽度
    protected int lastInsetRight; //上一次梳理布局缩小时，右侧的缩小宽度
    protected int lastInsetBottom; //上一次梳理布局缩小时，底侧的缩小宽度
    // Padding is subtracted from the intrinsic size by getContentWidth and getContentHeight;
    // nothing in this class moves the boundary for it.
    protected int paddingLeft; //距离Patch ContentArea的左侧边距
    protected int paddingTop; //距离Patch ContentArea的上侧边距
    protected int paddingRight; //距离Patch ContentArea的右侧边距
    protected int paddingBottom; //距离Patch ContentArea的底侧边距
    // World size, fixed at construction; used for distances to world edges, horizontal centering
    // in anchoring, and as the target size when decoding the background texture.
    private final int worldWidth;
    private final int worldHeight;
    private boolean representWithViewWhenVisualize;
    private int initialContentRotate;
    private float initialContentScale;
    private float initialContentTranslationBiasX;
    private float initialContentTranslationBiasY;
    private int anchorType; //锚点类型
    private int anchorOffsetX; //锚点的x偏移
    private int anchorOffsetY; //锚点的y偏移
    // Margins drive ANCHOR_MARGINS positioning and the parentless case of relative positioning.
    protected int marginLeft; //Patch相对于PatchedWorld的左侧边距
    protected int marginTop; //Patch相对于PatchedWorld的上侧边距
    protected int marginRight; //Patch相对于PatchedWorld的右侧边距
    protected int marginBottom; //Patch相对于PatchedWorld的底侧边距
    // Decoded texture drawable; null until a load succeeds, and cleared by addVideoInfo so a video
    // background takes precedence.
    private transient BitmapDrawable backgroundBitmapDrawable;
    // Set by setBackgroundImage; releaseManagedBitmapAndDrawables recycles it unless it is the
    // delegated bitmap.
    protected transient Bitmap backgroundPhoto;

    // Copies settings from another patch. The position and suggestedPosition Points, the
    // neighborDistribution array, the background photo and the background drawable are taken by
    // reference, so moving one patch in place moves the other's position too. Drawables, content
    // matrices and video state start fresh from the field initializers.
    public VisualPatch(VisualPatch patch) {
        patchIndex = patch.getPatchIndex();
        worldWidth = patch.worldWidth;
        worldHeight = patch.worldHeight;
        intrinsicWidth = patch.intrinsicWidth;
        intrinsicHeight = patch.intrinsicHeight;
        paddingLeft = patch.paddingLeft;
        paddingTop = patch.paddingTop;
        paddingRight = patch.paddingRight;
        paddingBottom = patch.paddingBottom;
        position = patch.position;
        suggestedPosition = patch.suggestedPosition;
        representWithViewWhenVisualize = patch.representWithViewWhenVisualize;
        movable = patch.movable;
        boundaryAlterable = patch.boundaryAlterable;

        contentTransformableOnlyWhenSelected = patch.contentTransformableOnlyWhenSelected;
        contentTranslatable = patch.contentTranslatable;
        contentScalable = patch.contentScalable;
        contentRotatable = patch.contentRotatable;
        initialContentRotate = patch.initialContentRotate;
        initialContentScale = patch.initialContentScale;
        initialContentTranslationBiasX = patch.initialContentTranslationBiasX;
        initialContentTranslationBiasY = patch.initialContentTranslationBiasY;
        hasInitialContentTransform = patch.hasInitialContentTransform;
        keepViewportFilled = patch.keepViewportFilled;
        autoMagnetizePatchToSuggestedPosition = patch.autoMagnetizePatchToSuggestedPosition;
        activated = patch.activated;
        saveAccordingToQuality = patch.saveAccordingToQuality;

        layerPolicy = patch.layerPolicy;
        backgroundTexturePath = patch.backgroundTexturePath;
        backgroundVideoPath = patch.backgroundVideoPath;
        isBackgroundTiledRepeatXY = patch.isBackgroundTiledRepeatXY;
        backgroundType = patch.backgroundType;
        backgroundFilterMaterialId = patch.backgroundFilterMaterialId;
        backgroundGaussBlurConfigPath = patch.backgroundGaussBlurConfigPath;
        backgroundColor = patch.backgroundColor;
        backgroundPhoto = patch.backgroundPhoto;
        backgroundBitmapDrawable = patch.backgroundBitmapDrawable;

        hasIndent = patch.hasIndent;
        neighborDistribution = patch.neighborDistribution;
        drawOutlineWhenSelected = patch.drawOutlineWhenSelected;

        anchorPatchAddress = patch.anchorPatchAddress;
        anchorType = patch.anchorType;
        positionType = patch.positionType;
        anchorOffsetX = patch.anchorOffsetX;
        anchorOffsetY = patch.anchorOffsetY;
        absorbEnable = patch.absorbEnable;
        // The boundary is rebuilt from position and size rather than copied. Example: position
        // (10, 20) with size 100x50 gives (10, 20, 110, 70), and limitedBoundaryRange starts as
        // the same rectangle.
        boundary = new Rect(position.x, position.y, position.x + intrinsicWidth, position.y + intrinsicHeight);
        limitedBoundaryRange = new Rect(boundary);
    }

    // Takes the builder's Point objects and neighbor array by reference, so two patches built from
    // one builder share their position and neighbor flags until one of them is given new objects.
    public VisualPatch(@NonNull VisualPatchBuilder patchBuilder) {
        patchIndex = patchBuilder.patchIndex;
        worldWidth = patchBuilder.worldWidth;
        worldHeight = patchBuilder.worldHeight;
        intrinsicWidth = patchBuilder.intrinsicWidth;
        intrinsicHeight = patchBuilder.intrinsicHeight;
        paddingLeft = patchBuilder.paddingLeft;
        paddingTop = patchBuilder.paddingTop;
        paddingRight = patchBuilder.paddingRight;
        paddingBottom = patchBuilder.paddingBottom;
        marginLeft = patchBuilder.marginLeft;
        marginTop = patchBuilder.marginTop;
        marginRight = patchBuilder.marginRight;
        marginBottom = patchBuilder.marginBottom;
        position = patchBuilder.position;
        suggestedPosition = patchBuilder.suggestedPosition;
        representWithViewWhenVisualize = patchBuilder.representWithViewWhenVisualize;
        movable = patchBuilder.movable;
        saveAccordingToQuality = patchBuilder.saveAccordingToQuality;
        boundaryAlterable = patchBuilder.boundaryAlterable;
        delegateTouchEventOutsideContent = patchBuilder.delegateTouchEventOutsideContent;

        contentTransformableOnlyWhenSelected = patchBuilder.contentTransformableOnlyWhenSelected;
        contentTranslatable = patchBuilder.contentTranslatable;
        contentScalable = patchBuilder.contentScalable;
        contentRotatable = patchBuilder.contentRotatable;
        initialContentRotate = patchBuilder.initialContentRotate;
        initialContentScale = patchBuilder.initialContentScale;
        initialContentTranslationBiasX = patchBuilder.initialContentTranslationBiasX;
        initialContentTranslationBiasY = patchBuilder.initialContentTranslationBiasY;
        hasInitialContentTransform = patchBuilder.hasInitialContentTransform;
        keepViewportFilled = patchBuilder.keepViewportFilled;
        autoMagnetizePatchToSuggestedPosition = patchBuilder.autoMagnetizePatchToSuggestedPosition;

        layerPolicy = patchBuilder.layerPolicy;
        backgroundTexturePath = patchBuilder.backgroundTexturePath;
        backgroundVideoPath = patchBuilder.backgroundVideoPath;
        isBackgroundTiledRepeatXY = patchBuilder.isBackgroundTiledRepeatXY;
        backgroundType = patchBuilder.backgroundType;
        backgroundFilterMaterialId = patchBuilder.backgroundFilterMaterialId;
        backgroundGaussBlurConfigPath = patchBuilder.backgroundGaussBlurConfigPath;
        backgroundColor = patchBuilder.backgroundColor;
        backgroundBitmapDrawable = patchBuilder.backgroundBitmapDrawable;

        hasIndent = patchBuilder.hasIndent;
        neighborDistribution = patchBuilder.neighborDistribution;

        anchorPatchAddress = patchBuilder.anchorPatchAddress;
        anchorType = patchBuilder.anchorType;
        positionType = patchBuilder.positionType;
        anchorOffsetX = patchBuilder.anchorOffsetX;
        anchorOffsetY = patchBuilder.anchorOffsetY;
        absorbEnable = patchBuilder.absorbEnable;
        // Same derivation as in the copy constructor: the boundary spans intrinsicWidth by
        // intrinsicHeight from position.
        boundary = new Rect(position.x, position.y, position.x + intrinsicWidth, position.y + intrinsicHeight);
        limitedBoundaryRange = new Rect(boundary);
    }

    // Reads fields in exactly the order writeToParcel writes them. Fields not read here, such as
    // margins, layerPolicy, keepViewportFilled and drawOutlineWhenSelected, keep their declaration
    // initializers, and all drawables and bitmaps must be loaded again.
    protected VisualPatch(Parcel in) {
        patchIndex = in.readInt();
        backgroundTexturePath = in.readString();
        backgroundVideoPath = in.readString();
        isBackgroundTiledRepeatXY = in.readByte() != 0;
        backgroundColor = in.readInt();
        backgroundType = in.readInt();
        backgroundFilterMaterialId = in.readLong();
        backgroundGaussBlurConfigPath = in.readString();

        // Point and Rect are read as Parcelables with their own class loaders; boundary and
        // limitedBoundaryRange, though final, are assigned the freshly read objects.
        position = in.readParcelable(Point.class.getClassLoader());
        suggestedPosition = in.readParcelable(Point.class.getClassLoader());
        boundary = in.readParcelable(Rect.class.getClassLoader());
        limitedBoundaryRange = in.readParcelable(Rect.class.getClassLoader());
        intrinsicWidth = in.readInt();
        intrinsicHeight = in.readInt();
        hasIndent = in.readByte() != 0;
        neighborDistribution = in.createBooleanArray();
        lastInsetLeft = in.readInt();
        lastInsetTop = in.readInt();
        lastInsetRight = in.readInt();
        lastInsetBottom = in.readInt();

        paddingLeft = in.readInt();
        paddingTop = in.readInt();
        paddingRight = in.readInt();
        paddingBottom = in.readInt();
        worldWidth = in.readInt();
        worldHeight = in.readInt();

        representWithViewWhenVisualize = in.readByte() != 0;
        movable = in.readByte() != 0;
        saveAccordingToQuality = in.readByte() != 0;
        boundaryAlterable = in.readByte() != 0;
        delegateTouchEventOutsideContent = in.readByte() != 0;
        contentTransformableOnlyWhenSelected = in.readByte() != 0;
        contentTranslatable = in.readByte() != 0;
        contentScalable = in.readByte() != 0;
        contentRotatable = in.readByte() != 0;
        initialContentRotate = in.readInt();
        initialContentScale = in.readFloat();
        initialContentTranslationBiasX = in.readFloat();
        initialContentTranslationBiasY = in.readFloat();
        hasInitialContentTransform = in.readByte() != 0;
        autoMagnetizePatchToSuggestedPosition = in.readByte() != 0;
        activated = in.readByte() != 0;
        anchorPatchAddress = in.readInt();
        anchorType = in.readInt();
        positionType = in.readInt();
        anchorOffsetX = in.readInt();
        anchorOffsetY = in.readInt();
        // absorbEnable is written as an int, not a byte, so it must be read with readInt to keep
        // the stream aligned.
        absorbEnable = in.readInt() == 1;
    }

    // Clears the texture drawable first so the video wins over any texture. If property extraction
    // returns null, mVideoInfo and the cover keep their previous values. Otherwise the ProcessItem
    // end value is the reported duration times 1000 (2.5 becomes 2500), and the cover is the frame
    // at time 0.
    private void addVideoInfo() {
        backgroundBitmapDrawable = null;
        //读取视频属性信息
        MVEditorTool.VideoPropertyInfo videoPropertyInfo = MVEditorTool.extractVideoPropertyInfo(BaseApplication.getApplication(), backgroundVideoPath);
        if (videoPropertyInfo != null) {
            mVideoInfo = new ProcessItem(backgroundVideoPath, 0, (long) (videoPropertyInfo.getDuration() * 1000), false, true);
            Bitmap coverFrame = CoverFrameUtils.getCoverFrame(backgroundVideoPath, 0);
            setVideoCover(coverFrame);
        }
    }

    // Loops on the main thread: each tick reads the current view and info, and returns without
    // re-posting when either is null, which ends the loop. releaseManagedBitmapAndDrawables nulls
    // both fields.
    private void startProgressListener() {
        mScheduleRunnable = () -> {
            MTVideoView videoView = mVideoView;
            ProcessItem videoInfo = mVideoInfo;
            if (videoView == null || videoInfo == null) {
                return;
            }
            boolean playing = videoView.isPlaying();
            float currentPosition = videoView.getCurrentPosition();
            long startTime = videoInfo.getStartTime();
            long endTime = videoInfo.getEndTime();
            // While playing, the video is sent back to the start time when the position falls
            // before startTime or beyond startTime plus endTime. Example: start 1000, end 4000
            // seeks back below 1000 or above 5000.
            if (playing && (currentPosition > startTime + endTime || currentPosition < startTime)) {
                videoView.seekTo(startTime);
            }

            mHandler.postDelayed(mScheduleRunnable, 300);
        };
        mHandler.postDelayed(mScheduleRunnable, 300);
    }

    /**
     * 将边界裁剪到外部限定范围之内
     *
     * @param externalSize 外部限定尺寸
     */
    public void clipIntrinsicBound(final Rect externalSize) {
        // A null limit leaves the patch unchanged.
        if (externalSize == null) {
            return;
        }
        if (boundaryAlterable) {
            // Each edge is clamped separately. Example: boundary (-10, 0, 300, 200) inside (0, 0,
            // 250, 250) becomes (0, 0, 250, 200), width 250. Position moves to the new
            // top-left.
            boundary.left = boundary.left < externalSize.left ? externalSize.left : boundary.left;
            boundary.top = boundary.top < externalSize.top ? externalSize.top : boundary.top;

            boundary.right = boundary.right > externalSize.right ? externalSize.right : boundary.right;
            boundary.bottom = boundary.bottom > externalSize.bottom ? externalSize.bottom : boundary.bottom;

            // Size and position are recomputed from the clamped rect so that all three stay
            // consistent; if the boundary lay wholly outside the limit, the clamped width can come
            // out negative.
            intrinsicWidth = boundary.width();
            intrinsicHeight = boundary.height();
            position.set(boundary.left, boundary.top);
        }
    }

    /**
     * @return 返回当前patch自身，可以用于进行方法链式调用
     */
    public VisualPatch addNonBackgroundPatchDrawable(@NonNull BasePatchDrawable patchDrawable) {
        // Locks the same list monitor that drawing and releasing use, so a drawable added mid-draw
        // cannot break the iteration.
        synchronized (nonBackgroundPatchDrawables) {
            nonBackgroundPatchDrawables.add(patchDrawable);
        }
        return this;
    }

    // Writes into result, and returns whatever AspectRatioUtil.fitInside computes for fitting this
    // patch's intrinsic size into the given image size.
    public float centeredMatchInTargetWorld(int patchedImageWidth, int patchedImageHeight, Rect result) {
        return AspectRatioUtil.fitInside(getIntrinsicWidth(), getIntrinsicHeight(), patchedImageWidth, patchedImageHeight, result);
    }

    /**
     * @param rect 判定描述容器的矩形包络盒
     * @return 描述rect内容是否包含于本包络盒内
     */
    public boolean checkIfBoundInsideLimitedRange(@NonNull Rect rect) {
        // Rect.contains is true when rect lies fully inside, with touching edges allowed; an empty
        // limited range contains nothing.
        return limitedBoundaryRange.contains(rect);
    }

    // Object.clone is shallow: the clone shares boundary, position, the drawable list, the
    // matrices and the bitmaps with the original.
    @Override
    protected Object clone() {
        try {
            return super.clone();
        } catch (Throwable throwable) {
            // The class implements Cloneable, so super.clone does not throw
            // CloneNotSupportedException in practice; sneakyThrow rethrows any throwable without
            // wrapping it.
            throw sneakyThrow(throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // These distances are measured from the boundary center and made absolute, so a center outside
    // the world still gives a positive number. Example: boundary (0, 0, 100, 200) with worldHeight
    // 1000 gives center y 100 and a bottom distance of 900.
    public int distanceToWorldBottom() {
        return Math.abs(getCenterPoint().y - worldHeight);
    }

    public int distanceToWorldLeft() {
        return Math.abs(getCenterPoint().x);
    }

    public int distanceToWorldRight() {
        return Math.abs(getCenterPoint().x - worldWidth);
    }

    public int distanceToWorldTop() {
        return Math.abs(getCenterPoint().y);
    }

    // Center-to-center distances along one axis, each computed from fresh getCenterPoint objects.
    public int distanceX(@NonNull VisualPatch patch) {
        return Math.abs(getCenterPoint().x - patch.getCenterPoint().x);
    }

    public int distanceY(@NonNull VisualPatch patch) {
        return Math.abs(getCenterPoint().y - patch.getCenterPoint().y);
    }

    // The background is drawn first and then the other drawables in insertion order, so the last
    // one added paints on top; the list lock is held for the whole pass.
    public void drawAsPatch(@NonNull Canvas canvas, Rect canvasBoundary, float canvasScale) {
        backgroundPatchDrawable.drawBitmapInRect(canvas, canvasBoundary, canvasScale);
        synchronized (nonBackgroundPatchDrawables) {
            for (BasePatchDrawable patchDrawable : nonBackgroundPatchDrawables) {
                patchDrawable.drawBitmapInRect(canvas, canvasBoundary, canvasScale);
            }
        }
    }

    /**
     * @return 延展后与延展前的高度之比，未延展时为1
     */
    public float extendOrCutOnBottom(int preExtendHeight) {
        int extendedWidth = 0;
        int extendedHeight = 0;

        extendedHeight += preExtendHeight;

        int originalHeight = intrinsicHeight;

        if (extendOrCutOnEnd(extendedWidth, extendedHeight)) {
            return 1.0f * intrinsicHeight / originalHeight;
        }
        return 1.0f;
    }

    // Keeps position fixed and moves only the right and bottom edges. It returns true only when
    // the boundary is alterable and at least one delta is nonzero. Nothing bounds the result, so a
    // cut larger than the size leaves a negative width or height.
    public boolean extendOrCutOnEnd(int horizontalExtendWidth, int verticalExtendHeight) {
        boolean extendSuccess = false;
        if (boundaryAlterable) {
            intrinsicWidth = intrinsicWidth + horizontalExtendWidth;
            intrinsicHeight = intrinsicHeight + verticalExtendHeight;

            boundary.set(
                    position.x,
                    position.y,
                    position.x + intrinsicWidth,
                    position.y + intrinsicHeight);
            if ((horizontalExtendWidth != 0 || verticalExtendHeight != 0)) {
                extendSuccess = true;
            }
        }
        return extendSuccess;
    }

    /**
     * @return 延展后与延展前的宽度之比，未延展时为1
     */
    public float extendOrCutOnLeft(int preExtendWidth) {
        int extendedWidth = 0;
        int extendedHeight = 0;

        extendedWidth += preExtendWidth;

        int originalWidth = intrinsicWidth;

        if (extendOrCutOnStart(extendedWidth, extendedHeight)) {
            return 1.0f * intrinsicWidth / originalWidth;
        }
        return 1.0f;
    }

    /**
     * @return 延展后与延展前的宽度之比，未延展时为1
     */
    public float extendOrCutOnRight(int preExtendWidth) {
        int extendedWidth = 0;
        int extendedHeight = 0;

        extendedWidth += preExtendWidth;

        int originalWidth = intrinsicWidth;

        if (extendOrCutOnEnd(extendedWidth, extendedHeight)) {
            return 1.0f * intrinsicWidth / originalWidth;
        }
        return 1.0f;
    }

    // Mirror of extendOrCutOnEnd for the left and top edges. The local absorbEnable is only the
    // success flag and hides the field of the same name, which stays unchanged.
    public boolean extendOrCutOnStart(int horizontalExtendWidth, int verticalExtendHeight) {
        boolean absorbEnable = false;
        if (boundaryAlterable) {
            intrinsicWidth = intrinsicWidth + horizontalExtendWidth;
            intrinsicHeight = intrinsicHeight + verticalExtendHeight;

            // Position moves by the negative extension so the right and bottom edges stay where
            // they were; for example +30 horizontally moves x from 50 to 20.
            position.offset(-horizontalExtendWidth, -verticalExtendHeight);

            boundary.set(
                    position.x,
                    position.y,
                    position.x + intrinsicWidth,
                    position.y + intrinsicHeight);
            if (horizontalExtendWidth != 0 || verticalExtendHeight != 0) {
                absorbEnable = true;
            }
        }
        return absorbEnable;
    }

    /**
     * @return 延展后与延展前的高度之比，未延展时为1
     */
    public float extendOrCutOnTop(int preExtendHeight) {
        int extendedWidth = 0;
        int extendedHeight = 0;

        extendedHeight += preExtendHeight;

        int originalHeight = intrinsicHeight;

        if (extendOrCutOnStart(extendedWidth, extendedHeight)) {
            return 1.0f * intrinsicHeight / originalHeight;
        }
        return 1.0f;
    }

    public PatchedWorldRenderer getAlterableSidesIndicatorDrawable() {
        return alterableSidesIndicatorDrawable;
    }

    public int getAnchorOffsetX() {
        return anchorOffsetX;
    }

    public int getAnchorOffsetY() {
        return anchorOffsetY;
    }

    public int getAnchorPatchAddress() {
        return anchorPatchAddress;
    }

    public int getAnchorType() {
        return anchorType;
    }

    public BitmapDrawable getBackgroundBitmapDrawable() {
        return backgroundBitmapDrawable;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public long getBackgroundFilterMaterialId() {
        return backgroundFilterMaterialId;
    }

    public String getBackgroundGaussBlurConfigPath() {
        return backgroundGaussBlurConfigPath;
    }

    /**
     * @return 可以进行背景绘制的BasePatchDrawable对象
     */
    public BasePatchDrawable getBackgroundPatchDrawable() {
        return backgroundPatchDrawable;
    }

    @Nullable
    public Bitmap getBackgroundPhoto() {
        return backgroundPhoto;
    }

    public String getBackgroundTexturePath() {
        return backgroundTexturePath;
    }

    public int getBackgroundType() {
        return backgroundType;
    }

    public String getBackgroundVideoPath() {
        return backgroundVideoPath;
    }

    // Reads the path from the loaded video info, so this is null until addVideoInfo or
    // setVideoInfo has run, even if backgroundVideoPath is set.
    public String getVideoPath() {
        return mVideoInfo != null ? mVideoInfo.getPath() : null;
    }

    // Inverse of mapBoundInOtherWorld: it subtracts the other world's origin and divides by the
    // scale, truncating each edge to an int. Example: (110, 60, 310, 260) with origin (10, 10) and
    // scale 2 gives (50, 25, 150, 125). Only the output rect changes; this patch does not.
    public void getBoundByMappedBoundInOtherWorld(@NonNull Rect boundaryInThisWorld, @NonNull Rect boundaryInOtherWorld, float otherWorldOverThisWorldScale, @NonNull Rect boundaryInThisWorldToMutate) {
        boundaryInThisWorldToMutate.set(
                (int) ((boundaryInThisWorld.left - boundaryInOtherWorld.left) / otherWorldOverThisWorldScale),
                (int) ((boundaryInThisWorld.top - boundaryInOtherWorld.top) / otherWorldOverThisWorldScale),
                (int) ((boundaryInThisWorld.right - boundaryInOtherWorld.left) / otherWorldOverThisWorldScale),
                (int) ((boundaryInThisWorld.bottom - boundaryInOtherWorld.top) / otherWorldOverThisWorldScale));
    }

    // Returns a new Point each call, built from Rect.centerX and Rect.centerY, which are integer
    // midpoints of the edges.
    public Point getCenterPoint() {
        return new Point(boundary.centerX(), boundary.centerY());
    }

    @MethodDimension(dimension = "content")
    public int getContentEssenceDigest() {
        return new StringBuilder()
                .append(hashCode())
                .append(intrinsicContentMatrix != null ? intrinsicContentMatrix.toShortString().hashCode() : EssenceDigest.NULL_DIGEST)
                .append(boundary != null ? boundary.toShortString().hashCode() : EssenceDigest.NULL_DIGEST)
                .toString().hashCode();
    }

    // Content height is the intrinsic height minus top and bottom padding; it can go negative when
    // padding exceeds the height.
    public int getContentHeight() {
        return intrinsicHeight - paddingTop - paddingBottom;
    }

    public Matrix getContentMatrixOnScreen() {
        return contentMatrixOnScreen;
    }

    // Example: width 300 with paddings 10 and 20 gives 270.
    public int getContentWidth() {
        return intrinsicWidth - paddingLeft - paddingRight;
    }

    @Nullable
    public WeakReference<Bitmap> getDelegatedImageRef() {
        return delegatedImageRef;
    }

    public int getInitialContentRotate() {
        return initialContentRotate;
    }

    public float getInitialContentScale() {
        return initialContentScale;
    }

    public float getInitialContentTranslationBiasX() {
        return initialContentTranslationBiasX;
    }

    public float getInitialContentTranslationBiasY() {
        return initialContentTranslationBiasY;
    }

    // Returns the live boundary. Writing to it directly skips the sync of position and intrinsic
    // size that the layout methods do.
    public Rect getIntrinsicBound() {
        return boundary;
    }

    public Matrix getIntrinsicContentMatrix() {
        return intrinsicContentMatrix;
    }

    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    public LayerPolicy getLayerPolicy() {
        return layerPolicy;
    }

    // Live rect, not a copy.
    public Rect getLimitedBoundaryRange() {
        return limitedBoundaryRange;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public int getMarginTop() {
        return marginTop;
    }

    // Live array, possibly shared with the builder or with a copied patch; order is left, top,
    // right, bottom.
    public boolean[] getNeighborDistribution() {
        return neighborDistribution;
    }

    /**
     * @return 背景 BasePatchDrawable对象之外的其他BasePatchDrawable对象列表
     */
    public List<BasePatchDrawable> getNonBackgroundPatchDrawables() {
        // Live list. Callers that iterate it should lock on the list, as the methods here do.
        return nonBackgroundPatchDrawables;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public int getPatchIndex() {
        return patchIndex;
    }

    // If a background drawable exists and beitu is given, only the background fills it. Otherwise,
    // with video given, each non-background drawable fills the item, except DrawablePatchRenderer
    // instances, which are skipped; TextPatchDrawer instances get textBack and the others get
    // video. With no such drawables, the background fills textBack. If both beitu and video are
    // null, nothing is filled.
    public void getPatchInfo(VideoPuzzleModel.PuzzleItem beitu, VideoPuzzleModel.PuzzleItem video, VideoPuzzleModel.PuzzleItem textBack, Rect viewBounds, float viewZoomScale) {
        if (backgroundPatchDrawable != null && beitu != null) {
            backgroundPatchDrawable.fillPatchInfo(beitu, null, null, viewBounds, viewZoomScale);
        } else if (video != null) {
            // The emptiness check runs outside the lock and only decides which branch is taken;
            // the iteration itself is synchronized.
            if (nonBackgroundPatchDrawables.size() > 0) {
                synchronized (nonBackgroundPatchDrawables) {
                    for (BasePatchDrawable patchDrawable : nonBackgroundPatchDrawables) {
                        if (patchDrawable instanceof DrawablePatchRenderer) {
                            continue;
                        }

                        if (patchDrawable instanceof TextPatchDrawer) {
                            patchDrawable.fillPatchInfo(null, null, textBack, viewBounds, viewZoomScale);
                        } else {
                            patchDrawable.fillPatchInfo(null, video, null, viewBounds, viewZoomScale);
                        }
                    }
                }
            } else {
                if (backgroundPatchDrawable != null) {
                    backgroundPatchDrawable.fillPatchInfo(null, null, textBack, viewBounds, viewZoomScale);
                }
            }
        }
    }

    public BorderDrawable getPatchInvadedDrawable() {
        return patchInvadedDrawable;
    }

    @Nullable
    public BorderDrawable getPatchOutlineDrawable() {
        return patchOutlineDrawable;
    }

    public int getPositionType() {
        return positionType;
    }

    public Bitmap getVideoCover() {
        return mVideoCover;
    }

    public ProcessItem getVideoInfo() {
        return mVideoInfo;
    }

    public PuzzleVideoView getVideoView() {
        return mVideoView;
    }

    public final int getWorldHeight() {
        return worldHeight;
    }

    public final int getWorldWidth() {
        return worldWidth;
    }

    public boolean hasIndent() {
        return hasIndent;
    }

    public boolean hasInitialContentTransform() {
        return hasInitialContentTransform;
    }

    /**
     * @param shouldShow patchInvadedDrawable是否可显示
     */
    public void indicateInvadedOrNot(boolean shouldShow) {
        // Does nothing until setPatchInvadedDrawable has supplied a drawable.
        if (patchInvadedDrawable != null) {
            patchInvadedDrawable.setVisible(shouldShow, true);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }


    // Requires mVideoInfo to be set, since its path is read at once. With an empty path it returns
    // the current mVideoView unchanged, which may be null. The view loops, autoplays and plays on
    // the ring stream, and its volume is 1 for a primary item and 0 otherwise.
    public PuzzleVideoView initVideoView(Context context) {
        String videoPath = mVideoInfo.getPath();
        if (!TextUtils.isEmpty(videoPath)) {
            mVideoView = new PuzzleVideoView(context);
            mVideoView.setIgnoreVideoSAR(true);
            mVideoView.setStreamType(AudioManager.STREAM_RING);
            mVideoView.setLooping(true);
            mVideoView.setAutoPlay(true);
            mVideoView.setAudioVolume(mVideoInfo.isPrimary() ? 1.0f : 0);
            mVideoView.setVideoPath(videoPath);
            // Other patches set the render view type and start at once. A PosterPhotoPatch instead
            // seeks to the start time once prepared and starts the 300 ms progress loop that keeps
            // playback inside the item's range.
            if (!(this instanceof PosterPhotoPatch)) {
                mVideoView.setRenderViewType(context, VIDEO_RENDER_VIEW_TYPE);
                mVideoView.start();
            } else {
                mVideoView.setOnPreparedListener(mp -> {
                    if (mVideoView == null || mVideoInfo == null) {
                        return;
                    }
                    mVideoView.seekTo(mVideoInfo.getStartTime());
                });
                startProgressListener();
            }
        }
        return mVideoView;
    }

    public boolean isAbsorbEnable() {
        return absorbEnable;
    }

    public boolean isActivated() {
        return activated;
    }

    public boolean isAnchorBottom() {
        return anchorBottom;
    }

    public boolean isAutoMagnetizePatchToSuggestedPosition() {
        return autoMagnetizePatchToSuggestedPosition;
    }

    public boolean isBackgroundTiledRepeatXY() {
        return isBackgroundTiledRepeatXY;
    }

    public boolean isBoundaryAlterable() {
        return boundaryAlterable;
    }

    public boolean isContentRotatable() {
        return contentRotatable;
    }

    public boolean isContentScalable() {
        return contentScalable;
    }

    public boolean isContentTransformable() {
        return contentTranslatable || contentScalable || contentRotatable;
    }

    public boolean isContentTransformableOnlyWhenSelected() {
        return contentTransformableOnlyWhenSelected;
    }

    public boolean isContentTranslatable() {
        return contentTranslatable;
    }

    public boolean isDragging() {
        return mIsDragging;
    }

    public boolean isMovable() {
        return movable;
    }

    public boolean isSaveAccordingToQuality() {
        return saveAccordingToQuality;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public boolean isTouchEventOutsideContentDelegated() {
        return delegateTouchEventOutsideContent;
    }

    // True only after video info with a non-empty path has been set; a video path alone is not
    // enough.
    public boolean isVideoPatch() {
        return mVideoInfo != null && !TextUtils.isEmpty(mVideoInfo.getPath());
    }

    public boolean isVideoPlay() {
        return mVideoView != null && mVideoView.isPlaying();
    }

    // Copies the values, so later changes to the argument do not move the limit.
    public void limitBoundaryInRange(Rect preciseBoundaryRange) {
        limitedBoundaryRange.set(preciseBoundaryRange);
    }

    /**
     * 加载背景视频信息或背景纹理图片
     *
     * @param reLoad 是否重新加载背景纹理图片
     */
    public void loadManagedBitmapAndDrawables(Context appContext, boolean reLoad) {
        Logger2.logMessage(TAG, "当前线程： " + Thread.currentThread().getName());
        if (!TextUtils.isEmpty(backgroundVideoPath)) {
            addVideoInfo();
        } else if ((backgroundBitmapDrawable == null || reLoad) && !TextUtils.isEmpty(backgroundTexturePath)) {
            boolean isPreloadFile = backgroundTexturePath.startsWith(File.separator);
            Bitmap decodedBitmap = null;
            if (isPreloadFile) {
                // A missing file leaves decodedBitmap null, so nothing is replaced.
                if (new File(backgroundTexturePath).exists()) {
                    try {
                        decodedBitmap = BitmapUtil.decodeSampledBitmap(backgroundTexturePath, Bitmap.Config.ARGB_8888, getWorldWidth(), getWorldHeight());
                    } catch (OutOfMemoryError cannotAllocatePreferredMemory) {
                        try {
                            decodedBitmap = BitmapUtil.decodeSampledBitmap(backgroundTexturePath, Bitmap.Config.ARGB_4444, getWorldWidth(), getWorldHeight());
                        } catch (Throwable e) {
                            return;
                        }
                    }
                }
            } else {
                //加载位于assets目录中的图片
                try {
                    // try-with-resources closes the asset stream even when decoding fails;
                    // decodeStream returns null for undecodable data, which leaves the drawable
                    // unchanged.
                    try (InputStream assetStream = appContext.getAssets().open(backgroundTexturePath)) {
                        decodedBitmap = BitmapFactory.decodeStream(assetStream);
                    }
                } catch (OutOfMemoryError cannotAllocatePreferredMemory) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                    try {
                        try (InputStream assetStream = appContext.getAssets().open(backgroundTexturePath)) {
                            decodedBitmap = BitmapFactory.decodeStream(assetStream, null, options);
                        }
                    } catch (Throwable e) {
                        Logger2.logThrowable(TAG, e);
                        return;
                    }
                } catch (Throwable e) {
                    Logger2.logThrowable(TAG, e);
                    return;
                }
            }

            if (decodedBitmap != null) {
                backgroundBitmapDrawable = new BitmapDrawable(appContext.getResources(), decodedBitmap);
                // Tiling is applied only at load time, so changing isBackgroundTiledRepeatXY later
                // takes effect on the next load.
                if (isBackgroundTiledRepeatXY()) {
                    backgroundBitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                }
            }
        }
    }

    /**
     * 通过NativeBitmap加载背景纹理图片，或加载背景视频信息
     */
    public void loadManagedBitmapAndDrawablesUsingNativeBitmap(@NonNull Context appContext) {
        Logger2.logMessage(TAG, "当前线程： " + Thread.currentThread().getName());
        if (!TextUtils.isEmpty(backgroundVideoPath)) {
            addVideoInfo();
        } else if (!TextUtils.isEmpty(backgroundTexturePath)) {
            Bitmap decodedBitmap = null;
            if (new File(backgroundTexturePath).exists()) {
                NativeBitmap resizedImage = MteImageLoader.loadImageFromFileToNativeBitmap(backgroundTexturePath, Math.max(getWorldWidth(), getWorldHeight()), true, false);
                decodedBitmap = resizedImage.getImage();
                // The native image is released after its Bitmap has been taken for the drawable.
                resizedImage.recycle();
            }

            if (decodedBitmap != null) {
                backgroundBitmapDrawable = new BitmapDrawable(appContext.getResources(), decodedBitmap);

                if (isBackgroundTiledRepeatXY()) {
                    backgroundBitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                }
            }
        }
    }

    /**
     * 结果写入boundaryInOtherWorldToMutate，此VisualPatch的{@link VisualPatch#boundary}不会被改变
     */
    public void mapBoundInOtherWorld(@NonNull Rect boundaryInThisWorld, float otherWorldOverThisWorldScale, @NonNull Rect boundaryInOtherWorldToMutate) {
        boundaryInOtherWorldToMutate.set(
                boundaryInThisWorld.left + (int) (boundary.left * otherWorldOverThisWorldScale),
                boundaryInThisWorld.top + (int) (boundary.top * otherWorldOverThisWorldScale),
                boundaryInThisWorld.left + (int) (boundary.right * otherWorldOverThisWorldScale),
                boundaryInThisWorld.top + (int) (boundary.bottom * otherWorldOverThisWorldScale));
    }

    /**
     * @return 返回此VisualPatch内的某点经缩放后在另一个VisualWorld中的位置
     */
    public PointF mapPointInOtherWorld(float patchInnerX, float patchInnerY, @NonNull Rect otherWorldBoundaryInThisWorld, float otherWorldOverThisWorldScale) {
        Rect mappedBoundaryInOtherWorld = new Rect();
        mapBoundInOtherWorld(otherWorldBoundaryInThisWorld, otherWorldOverThisWorldScale, mappedBoundaryInOtherWorld);
        return new PointF(
                mappedBoundaryInOtherWorld.left + patchInnerX * otherWorldOverThisWorldScale,
                mappedBoundaryInOtherWorld.top + patchInnerY * otherWorldOverThisWorldScale);
    }

    // Writes into result and returns whatever AspectRatioUtil.fitWidth computes for this patch's
    // intrinsic size against the given width.
    public float matchWidthInTargetWorld(int externalWidth, Rect result) {
        return AspectRatioUtil.fitWidth(getIntrinsicWidth(), getIntrinsicHeight(), externalWidth, result);
    }

    // Relative move; it goes through moveToPosition, so position and boundary stay in step.
    public void move(int deltaX, int deltaY) {
        moveToPosition(position.x + deltaX, position.y + deltaY);
    }

    // offsetTo keeps the width and height, so intrinsic size does not change.
    public void moveToPosition(int newPositionX, int newPositionY) {
        position.set(newPositionX, newPositionY);
        boundary.offsetTo(position.x, position.y);
    }

    /**
     * 先还原上一次的缩进，再按相邻Patch的分布重新缩进边界
     *
     * @param expectedContentWidth  水平方向的缩进量
     * @param expectedContentHeight 垂直方向的缩进量
     */
    public void recuperativeInset(int expectedContentWidth, int expectedContentHeight) {
        if (!boundaryAlterable) {
            return;
        }

        // Zero is accepted and simply restores the size from before the last inset.
        if (expectedContentWidth < 0 || expectedContentHeight < 0) {
            return;
        }

        if (expectedContentWidth > (intrinsicWidth + lastInsetLeft + lastInsetRight) / 2 ||
                expectedContentHeight > (intrinsicHeight + lastInsetTop + lastInsetBottom) / 2) {
            return;
        }

        //某一侧有相邻Patch时，该侧只缩进一半
        int insetLeft = neighborDistribution[0] ? expectedContentWidth / 2 : expectedContentWidth;
        int insetTop = neighborDistribution[1] ? expectedContentHeight / 2 : expectedContentHeight;
        int insetRight = neighborDistribution[2] ? expectedContentWidth / 2 : expectedContentWidth;
        int insetBottom = neighborDistribution[3] ? expectedContentHeight / 2 : expectedContentHeight;

        //还原上一次的缩进
        intrinsicWidth += lastInsetLeft + lastInsetRight;
        intrinsicHeight += lastInsetTop + lastInsetBottom;

        boundary.left -= lastInsetLeft;
        boundary.top -= lastInsetTop;
        boundary.right += lastInsetRight;
        boundary.bottom += lastInsetBottom;

        position.set(boundary.left, boundary.top);

        //应用新的缩进
        intrinsicWidth -= insetLeft + insetRight;
        intrinsicHeight -= insetTop + insetBottom;

        boundary.left += insetLeft;
        boundary.top += insetTop;
        boundary.right -= insetRight;
        boundary.bottom -= insetBottom;

        position.set(boundary.left, boundary.top);

        // Stored so the next call can undo exactly these amounts.
        lastInsetLeft = insetLeft;
        lastInsetTop = insetTop;
        lastInsetRight = insetRight;
        lastInsetBottom = insetBottom;
    }

    /**
     * 回收受管理的bitmap，委托图片不会被回收
     *
     * @return 是否执行了回收
     */
    protected final boolean recycleManagedBitmap(Bitmap managedBitmap) {
        boolean ignoreDelegated = delegatedImageRef != null && managedBitmap == delegatedImageRef.get();
        if (BitmapUtils.isAvailable(managedBitmap) && !ignoreDelegated) {
            managedBitmap.recycle();
            return true;
        }
        return false;
    }

    // Seeks only when the current position differs from the start time, so a video already at its
    // start is not seeked again.
    void refreshVideoSeekToStart() {
        if (mVideoView != null && mVideoInfo != null) {
            long currentPosition = mVideoView.getCurrentPosition();
            long startTime = mVideoInfo.getStartTime();
            if (startTime != currentPosition) {
                mVideoView.seekTo(startTime);
            }
        }
    }

    // Frees what this patch owns: the photo, the cover, the video view, the texture bitmap, and
    // the bitmaps of every drawable. The non-background drawable list is then emptied, so
    // drawables must be added again before the next draw.
    public void releaseManagedBitmapAndDrawables() {
        recycleManagedBitmap(backgroundPhoto);
        recycleManagedBitmap(mVideoCover);

        backgroundPhoto = null;
        mVideoCover = null;
        if (mVideoView != null) {
            // The view is captured in a local because the field is nulled at once; stopPlayback
            // then runs later on the main thread. Nulling mVideoView and mVideoInfo also ends the
            // progress loop on its next tick.
            final MTVideoView mTemp = mVideoView;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mTemp.stopPlayback();
                }
            });
            mVideoView = null;
            mVideoInfo = null;
        }

        if (backgroundBitmapDrawable != null) {
            // The texture bitmap is recycled unless it is the delegated image, and the drawable
            // reference is dropped either way.
            recycleManagedBitmap(backgroundBitmapDrawable.getBitmap());
            backgroundBitmapDrawable = null;
        }

        if (backgroundPatchDrawable != null) {
            backgroundPatchDrawable.releaseBitmaps();
        }

        synchronized (nonBackgroundPatchDrawables) {
            for (BasePatchDrawable patchDrawable : nonBackgroundPatchDrawables) {
                patchDrawable.releaseBitmaps();
            }
            nonBackgroundPatchDrawables.clear();
        }
    }

    /**
     * @return 此VisualPatch在显示layer中呈现方式 {@link android.graphics.drawable.Drawable}， or {@link android.view.View}
     */
    public boolean representWithViewWhenVisualize() {
        return representWithViewWhenVisualize;
    }

    public void resetContentMatrixOnScreen() {
        contentMatrixOnScreen.reset();
    }

    public void resetIntrinsicContentMatrix() {
        intrinsicContentMatrix.reset();
    }

    // Returns the shared scratch rect, which the next call overwrites.
    public Rect resolveBoundInOtherWorld(@NonNull Rect boundaryInThisWorld, float otherWorldOverThisWorldScale) {
        mapBoundInOtherWorld(boundaryInThisWorld, otherWorldOverThisWorldScale, reusableBoundaryInOther);
        return reusableBoundaryInOther;
    }

    /**
     * 相对定位时，根据锚点或边距对Patch进行定位
     *
     * @param parent         用于相对定位的父Patch
     * @param useAnchorPoint 横坐标是否按锚点偏移计算，否则水平居中或按边距计算
     */
    public void resolvePositionByAnchorOrMargins(@Nullable VisualPatch parent, boolean useAnchorPoint) {
        if (getPositionType() == POSITION_TYPE_RELATIVE) {
            if (parent == null) {
                position.x = getMarginLeft();
                position.y = getMarginTop();
            } else {
                int anchorType = getAnchorType();
                if (anchorType == 0) {
                    position.x = useAnchorPoint ? parent.position.x + getAnchorOffsetX() : (getWorldWidth() - intrinsicWidth) / 2;
                    position.y = parent.position.y + getAnchorOffsetY();
                } else if (anchorType == 1) {
                    position.x = useAnchorPoint ? parent.position.x + parent.getIntrinsicWidth() + getAnchorOffsetX() : (getWorldWidth() - intrinsicWidth) / 2;
                    position.y = parent.position.y + getAnchorOffsetY();
                } else if (anchorType == 2) {
                    position.x = useAnchorPoint ? parent.position.x + getAnchorOffsetX() : (getWorldWidth() - intrinsicWidth) / 2;
                    position.y = parent.position.y + parent.getIntrinsicHeight() + getAnchorOffsetY();
                } else if (anchorType == 3) {
                    position.x = useAnchorPoint ? parent.position.x + parent.getIntrinsicWidth() + getAnchorOffsetX() : (getWorldWidth() - intrinsicWidth) / 2;
                    position.y = parent.position.y + parent.getIntrinsicHeight() + getAnchorOffsetY();
                } else if (anchorType == 4) {
                    // Margin anchoring: y is the parent's bottom plus the parent's bottom margin
                    // plus this top margin. When marginLeft is -1, x is right-aligned: world 1080,
                    // marginRight 40 and width 200 give 840.
                    position.x = useAnchorPoint ? parent.boundary.right + parent.getMarginRight() + getMarginLeft() : (getMarginLeft() != -1 ? getMarginLeft() : getWorldWidth() - getMarginRight() - getIntrinsicWidth());
                    position.y = parent.boundary.bottom + parent.getMarginBottom() + getMarginTop();
                }
            }
            // Keeps the current size and moves the boundary to the new position.
            setBoundaryWithLinkedFieldsCorrected(position.x, position.y, position.x + getIntrinsicWidth(), position.y + getIntrinsicHeight());
        }
    }

    // Rotates the intrinsic matrix about the pivot of zoom and the on-screen matrix about the
    // pivot of actualZoom, so the two matrices keep the same angle.
    public void rotateToRightAngleOnMatrix(boolean clockwise, @NonNull MatrixController.ZoomState zoom, @NonNull MatrixController.ZoomState actualZoom) {
        rotateToRightAngleOnMatrix(clockwise, zoom, intrinsicContentMatrix);
        rotateToRightAngleOnMatrix(clockwise, actualZoom, contentMatrixOnScreen);
    }

    public void setAbsorbEnable(boolean absorbEnable) {
        this.absorbEnable = absorbEnable;
    }

    public VisualPatch setActivated(boolean activated) {
        this.activated = activated;
        return this;
    }

    public VisualPatch setAlterableSidesIndicatorDrawable(PatchedWorldRenderer alterableSidesIndicatorDrawable) {
        this.alterableSidesIndicatorDrawable = alterableSidesIndicatorDrawable;
        return this;
    }

    public void setAnchorBottom(boolean anchorBottom) {
        this.anchorBottom = anchorBottom;
    }

    public void setAnchorPatchAddress(int anchorPatchAddress) {
        this.anchorPatchAddress = anchorPatchAddress;
    }

    public VisualPatch setAutoMagnetizePatchToSuggestedPosition(boolean autoMagnetizePatchToSuggestedPosition) {
        this.autoMagnetizePatchToSuggestedPosition = autoMagnetizePatchToSuggestedPosition;
        return this;
    }

    public VisualPatch setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public VisualPatch setBackgroundFilterMaterialId(long backgroundFilterMaterialId) {
        this.backgroundFilterMaterialId = backgroundFilterMaterialId;
        return this;
    }

    public VisualPatch setBackgroundGaussBlurConfigPath(String backgroundGaussBlurConfigPath) {
        this.backgroundGaussBlurConfigPath = backgroundGaussBlurConfigPath;
        return this;
    }

    // The patch takes ownership: releaseManagedBitmapAndDrawables will recycle this bitmap unless
    // it is also the delegated image.
    public void setBackgroundImage(Bitmap backgroundDecodedBitmap) {
        backgroundPhoto = backgroundDecodedBitmap;
    }

    // Setting a texture clears the video path, so the two stay mutually exclusive; the already
    // loaded drawable stays until the next load.
    public VisualPatch setBackgroundTexturePath(String backgroundTexturePath) {
        this.backgroundTexturePath = backgroundTexturePath;
        backgroundVideoPath = null;
        return this;
    }

    public VisualPatch setBackgroundTiledRepeatXY(boolean backgroundTiledRepeatXY) {
        isBackgroundTiledRepeatXY = backgroundTiledRepeatXY;
        return this;
    }

    public VisualPatch setBackgroundType(int backgroundType) {
        this.backgroundType = backgroundType;
        return this;
    }

    // Setting a video clears the texture path; addVideoInfo drops the texture drawable on the next
    // load.
    public VisualPatch setBackgroundVideoPath(String backgroundVideoPath) {
        this.backgroundVideoPath = backgroundVideoPath;
        backgroundTexturePath = null;
        return this;
    }

    /**
     * 设置边界，并同步更新位置与尺寸
     */
    protected void setBoundaryWithLinkedFieldsCorrected(int l, int t, int r, int b) {
        boundary.set(l, t, r, b);
        if (position.x != l || position.y != t) {
            position.set(l, t);
        }
        if (intrinsicWidth != boundary.width() || intrinsicHeight != boundary.height()) {
            intrinsicWidth = boundary.width();
            intrinsicHeight = boundary.height();
        }
    }

    // A null argument is ignored and keeps any earlier reference.
    public void setDelegatedImage(Bitmap matrixedBitmap) {
        if (matrixedBitmap != null) {
            delegatedImageRef = new WeakReference<>(matrixedBitmap);
        }
    }

    protected void setDelegatedImageRef(WeakReference<Bitmap> delegatedImageRef) {
        this.delegatedImageRef = delegatedImageRef;
    }

    public void setDragging(boolean dragging) {
        mIsDragging = dragging;
    }

    public VisualPatch setDrawOutlineWhenSelected(boolean drawOutlineWhenSelected) {
        this.drawOutlineWhenSelected = drawOutlineWhenSelected;
        return this;
    }

    // Changes only the int; the boundary keeps its old size until a layout method rebuilds it.
    public void setIntrinsicHeight(int intrinsicHeight) {
        this.intrinsicHeight = intrinsicHeight;
    }

    public void setIntrinsicWidth(int intrinsicWidth) {
        this.intrinsicWidth = intrinsicWidth;
    }

    public VisualPatch setLayerPolicy(LayerPolicy layerPolicy) {
        this.layerPolicy = layerPolicy;
        return this;
    }

    public VisualPatch setMovable(boolean movable) {
        this.movable = movable;
        return this;
    }

    public void setPatchIndex(int patchIndex) {
        this.patchIndex = patchIndex;
    }

    public void setPatchInvadedDrawable(BorderDrawable patchInvadedDrawable) {
        this.patchInvadedDrawable = patchInvadedDrawable;
    }

    public void setPatchOutlineDrawable(@Nullable BorderDrawable patchOutlineDrawable) {
        this.patchOutlineDrawable = patchOutlineDrawable;
    }

    public void setRepresentWithViewWhenVisualize(boolean representWithViewWhenVisualize) {
        this.representWithViewWhenVisualize = representWithViewWhenVisualize;
    }

    public void setSaveAccordingToQuality(boolean saveAccordingToQuality) {
        this.saveAccordingToQuality = saveAccordingToQuality;
    }

    public void setSelected(boolean selected) {
        this.mIsSelected = selected;
    }

    // Mutates the Point in place, so a builder or copied patch holding the same Point sees the
    // change.
    public VisualPatch setSuggestedPosition(int patchX, int patchY) {
        suggestedPosition.set(patchX, patchY);
        return this;
    }

    public void setVideoCover(Bitmap videoCover) {
        mVideoCover = videoCover;
    }

    public void setVideoInfo(ProcessItem videoInfo) {
        mVideoInfo = videoInfo;
    }

    public void setVideoView(PuzzleVideoView videoView) {
        mVideoView = videoView;
    }

    public boolean shouldKeepViewportFilled() {
        return keepViewportFilled;
    }

    @Override
    public String toString() {
        return "VisualPatch size(" + intrinsicWidth + ", " + intrinsicHeight + ")"
                + " boundary(" + boundary.toString() + ")";
    }

    // Applies the inverse mapping from getBoundByMappedBoundInOtherWorld to this patch's own
    // boundary, then resyncs position and size.
    public void updateBoundByMappedBoundInOtherWorld(@NonNull Rect boundaryInThisWorld, @NonNull Rect boundaryInOtherWorld, float otherWorldOverThisWorldScale) {
        setBoundaryWithLinkedFieldsCorrected(
                (int) ((boundaryInThisWorld.left - boundaryInOtherWorld.left) / otherWorldOverThisWorldScale),
                (int) ((boundaryInThisWorld.top - boundaryInOtherWorld.top) / otherWorldOverThisWorldScale),
                (int) ((boundaryInThisWorld.right - boundaryInOtherWorld.left) / otherWorldOverThisWorldScale),
                (int) ((boundaryInThisWorld.bottom - boundaryInOtherWorld.top) / otherWorldOverThisWorldScale));
    }

    public boolean willDrawOutlineWhenSelected() {
        return drawOutlineWhenSelected;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(patchIndex);
        dest.writeString(backgroundTexturePath);
        dest.writeString(backgroundVideoPath);
        dest.writeByte((byte) (isBackgroundTiledRepeatXY ? 1 : 0));
        dest.writeInt(backgroundColor);
        dest.writeInt(backgroundType);
        dest.writeLong(backgroundFilterMaterialId);
        dest.writeString(backgroundGaussBlurConfigPath);

        dest.writeParcelable(position, 0);
        dest.writeParcelable(suggestedPosition, 0);
        dest.writeParcelable(boundary, 0);
        dest.writeParcelable(limitedBoundaryRange, 0);
        dest.writeInt(intrinsicWidth);
        dest.writeInt(intrinsicHeight);
        dest.writeByte((byte) (hasIndent ? 1 : 0));
        dest.writeBooleanArray(neighborDistribution);
        dest.writeInt(lastInsetLeft);
        dest.writeInt(lastInsetTop);
        dest.writeInt(lastInsetRight);
        dest.writeInt(lastInsetBottom);

        dest.writeInt(paddingLeft);
        dest.writeInt(paddingTop);
        dest.writeInt(paddingRight);
        dest.writeInt(paddingBottom);
        dest.writeInt(worldWidth);
        dest.writeInt(worldHeight);

        dest.writeByte((byte) (representWithViewWhenVisualize ? 1 : 0));
        dest.writeByte((byte) (movable ? 1 : 0));
        dest.writeByte((byte) (saveAccordingToQuality ? 1 : 0));
        dest.writeByte((byte) (boundaryAlterable ? 1 : 0));
        dest.writeByte((byte) (delegateTouchEventOutsideContent ? 1 : 0));
        dest.writeByte((byte) (contentTransformableOnlyWhenSelected ? 1 : 0));
        dest.writeByte((byte) (contentTranslatable ? 1 : 0));
        dest.writeByte((byte) (contentScalable ? 1 : 0));
        dest.writeByte((byte) (contentRotatable ? 1 : 0));
        dest.writeInt(initialContentRotate);
        dest.writeFloat(initialContentScale);
        dest.writeFloat(initialContentTranslationBiasX);
        dest.writeFloat(initialContentTranslationBiasY);
        dest.writeByte((byte) (hasInitialContentTransform ? 1 : 0));
        dest.writeByte((byte) (autoMagnetizePatchToSuggestedPosition ? 1 : 0));
        dest.writeByte((byte) (activated ? 1 : 0));
        dest.writeInt(anchorPatchAddress);
        dest.writeInt(anchorType);
        dest.writeInt(positionType);
        dest.writeInt(anchorOffsetX);
        dest.writeInt(anchorOffsetY);
        dest.writeInt(absorbEnable ? 1 : 0);
    }

    // Near zero degrees (under 1 either way) it turns exactly 90 degrees about the zoom pivot.
    // Otherwise it takes the right-angle delta, adds 90 when the delta is not positive, and
    // rotates by the delta unless that is below 1, in which case 90. Example: -30 becomes 60.
    private void rotateToRightAngleOnMatrix(boolean clockwise, @NonNull MatrixController.ZoomState zoom, @NonNull Matrix matrix) {
        float curAngle = MatrixUtils.getRotation(matrix);

        if (Math.abs(curAngle) < 1) {
            //当前角度接近0时，直接旋转90度
            matrix.postRotate(90, zoom.getPosX(), zoom.getPosY());
        } else {
            float delta = MatrixUtils.getRightAngleDelta(curAngle);
            if (Math.abs(delta - 2) < 0) {
                delta = 90;
            } else if (!(delta > 0)) {
                delta += 90;
            }
            matrix.postRotate(!(delta < 1) ? delta : 90, zoom.getPosX(), zoom.getPosY());
        }
    }

    /**
     * 加载背景视频信息或背景纹理图片，不强制重新加载
     */
    public void loadManagedBitmapAndDrawables(Context appContext) {
        loadManagedBitmapAndDrawables(appContext, false);
    }

    /**
     * 记录累计旋转角度的Matrix
     */
    public static class RotationTrackingMatrix extends Matrix {

        private float accumulatedRotation = 0.0f;

        @Override
        public boolean postRotate(float degrees, float px, float py) {
            accumulatedRotation += degrees;
            return super.postRotate(degrees, px, py);
        }

        @Override
        public void setRotate(float degrees, float px, float py) {
            accumulatedRotation = degrees;
            super.setRotate(degrees, px, py);
        }

        @Override
        public boolean postRotate(float degrees) {
            accumulatedRotation += degrees;
            return super.postRotate(degrees);
        }

        @Override
        public void setRotate(float degrees) {
            accumulatedRotation = degrees;
            super.setRotate(degrees);
        }
    }

    // Collects patch settings before build. Its position Point and neighbor array are handed to
    // the patch by reference, not copied.
    public static class VisualPatchBuilder {

        protected int patchIndex;
        private int worldWidth;
        private int worldHeight;
        private int intrinsicWidth;
        private int intrinsicHeight;
        private String backgroundTexturePath;
        private String backgroundVideoPath;
        private int paddingLeft;
        private int paddingTop;
        private int paddingRight;
        private int paddingBottom;
        private int marginLeft;
        private int marginTop;
        private int marginRight;
        private int marginBottom;

        private boolean isBackgroundTiledRepeatXY;
        private int backgroundType = TYPE_BACKGROUND_IMAGE;
        private long backgroundFilterMaterialId = -1;
        private String backgroundGaussBlurConfigPath;
        private int backgroundColor = Color.TRANSPARENT;
        private LayerPolicy layerPolicy = LayerPolicy.FOLLOW_SEQUENCE;
        private Point position;
        private Point suggestedPosition;

        private boolean representWithViewWhenVisualize;
        private boolean movable;
        private boolean saveAccordingToQuality;
        private boolean boundaryAlterable;
        private boolean delegateTouchEventOutsideContent;

        private boolean contentTransformableOnlyWhenSelected;
        private boolean contentTranslatable;
        private boolean contentScalable;
        private boolean contentRotatable;
        private int initialContentRotate;
        private float initialContentScale;
        private float initialContentTranslationBiasX;
        private float initialContentTranslationBiasY;
        private boolean hasInitialContentTransform;
        private boolean keepViewportFilled;
        private boolean autoMagnetizePatchToSuggestedPosition;

        private boolean[] neighborDistribution;

        @Nullable
        private BitmapDrawable backgroundBitmapDrawable;
        private int anchorPatchAddress;
        private int anchorType;

        private int positionType;
        private int anchorOffsetX;
        private int anchorOffsetY;
        private boolean hasIndent;
        private boolean absorbEnable;

        /**
         * Defaults: index -1, alterable boundary, image background type, transparent color, scale
         * 1, anchorType 0 (left-top). Intrinsic size stays 0 unless the four-argument constructor
         * or withIntrinsicWidth/withIntrinsicHeight sets it.
         */
        public VisualPatchBuilder(int worldWidth, int worldHeight) {
            this.patchIndex = -1;
            this.isBackgroundTiledRepeatXY = false;
            this.backgroundType = TYPE_BACKGROUND_IMAGE;
            this.backgroundFilterMaterialId = -1;
            this.backgroundColor = Color.TRANSPARENT;
            this.layerPolicy = LayerPolicy.FOLLOW_SEQUENCE;
            this.position = new Point(0, 0);
            // Copied here while position is still (0, 0), so a later withPosition call does not
            // change the suggested position.
            this.suggestedPosition = new Point(position);

            this.representWithViewWhenVisualize = false;
            this.movable = false;
            this.saveAccordingToQuality = false;
            this.boundaryAlterable = true;
            this.delegateTouchEventOutsideContent = false;

            this.contentTransformableOnlyWhenSelected = false;
            this.contentTranslatable = false;
            this.contentScalable = false;
            this.contentRotatable = false;
            this.initialContentRotate = 0;
            this.initialContentScale = 1.0f;
            this.initialContentTranslationBiasX = 0.0f;
            this.initialContentTranslationBiasY = 0.0f;
            this.hasInitialContentTransform = false;
            this.keepViewportFilled = false;
            this.autoMagnetizePatchToSuggestedPosition = false;

            this.neighborDistribution = new boolean[4];
            this.backgroundBitmapDrawable = null;
            this.anchorPatchAddress = Integer.MIN_VALUE;
            this.positionType = POSITION_TYPE_ABSOLUTE;
            this.hasIndent = false;
            this.absorbEnable = false;

            this.worldWidth = worldWidth;
            this.worldHeight = worldHeight;
        }

        public VisualPatchBuilder(int worldWidth, int worldHeight, int intrinsicWidth, int intrinsicHeight) {
            this(worldWidth, worldHeight);
            this.intrinsicWidth = intrinsicWidth;
            this.intrinsicHeight = intrinsicHeight;
        }

        public VisualPatchBuilder withPatchIndex(int patchIndex) {
            this.patchIndex = patchIndex;
            return this;
        }

        /**
         * Mutates the builder's Point in place; after build, the patch holds this same Point.
         */
        public VisualPatchBuilder withPosition(int x, int y) {
            position.set(x, y);
            return this;
        }

        public VisualPatchBuilder withPositionType(int positionType) {
            this.positionType = positionType;
            return this;
        }

        public VisualPatchBuilder withRepresentWithViewWhenVisualize(boolean representWithViewWhenVisualize) {
            this.representWithViewWhenVisualize = representWithViewWhenVisualize;
            return this;
        }

        public VisualPatch build() {
            return new VisualPatch(this);
        }

        public int getWorldHeight2() {
            return worldHeight;
        }

        public int getWorldWidth2() {
            return worldWidth;
        }

        public VisualPatchBuilder withAbsorbEnable(boolean absorbEnable) {
            this.absorbEnable = absorbEnable;
            return this;
        }

        public VisualPatchBuilder withAnchorOffsetX(int anchorOffsetX) {
            this.anchorOffsetX = anchorOffsetX;
            return this;
        }

        public VisualPatchBuilder withAnchorOffsetY(int anchorOffsetY) {
            this.anchorOffsetY = anchorOffsetY;
            return this;
        }

        public VisualPatchBuilder withAnchorPatchAddress(int anchorPatchAddress) {
            this.anchorPatchAddress = anchorPatchAddress;
            return this;
        }

        public VisualPatchBuilder withAnchorType(int anchorType) {
            this.anchorType = anchorType;
            return this;
        }

        public VisualPatchBuilder withBackgroundBitmapDrawable(BitmapDrawable bitmapDrawable) {
            backgroundBitmapDrawable = bitmapDrawable;
            return this;
        }

        public VisualPatchBuilder withBackgroundTexturePath(String backgroundTexturePath) {
            this.backgroundTexturePath = backgroundTexturePath;
            return this;
        }

        public VisualPatchBuilder withBackgroundType(int backgroundType) {
            this.backgroundType = backgroundType;
            return this;
        }

        public VisualPatchBuilder withBoundaryAlterable(boolean boundaryAlterable) {
            this.boundaryAlterable = boundaryAlterable;
            return this;
        }

        public VisualPatchBuilder withContentRotatable(boolean contentRotatable) {
            this.contentRotatable = contentRotatable;
            return this;
        }

        public VisualPatchBuilder withContentScalable(boolean contentScalable) {
            this.contentScalable = contentScalable;
            return this;
        }

        public VisualPatchBuilder withContentTransformableOnlyWhenSelected(boolean contentTransformableOnlyWhenSelected) {
            this.contentTransformableOnlyWhenSelected = contentTransformableOnlyWhenSelected;
            return this;
        }

        public VisualPatchBuilder withContentTranslatable(boolean contentTranslatable) {
            this.contentTranslatable = contentTranslatable;
            return this;
        }

        public VisualPatchBuilder withDelegateTouchEventOutsideContent(boolean delegateTouchEventOutsideContent) {
            this.delegateTouchEventOutsideContent = delegateTouchEventOutsideContent;
            return this;
        }

        public VisualPatchBuilder withHasIndent(boolean hasIndent) {
            this.hasIndent = hasIndent;
            return this;
        }

        public VisualPatchBuilder withHasInitialContentTransform(boolean hasInitialContentTransform) {
            this.hasInitialContentTransform = hasInitialContentTransform;
            return this;
        }

        public VisualPatchBuilder withInitialContentRotate(int initialContentRotate) {
            this.initialContentRotate = initialContentRotate;
            return this;
        }

        public VisualPatchBuilder withInitialContentScale(float initialContentScale) {
            this.initialContentScale = initialContentScale;
            return this;
        }

        public VisualPatchBuilder withInitialContentTranslationBiasX(float initialContentTranslationBiasX) {
            this.initialContentTranslationBiasX = initialContentTranslationBiasX;
            return this;
        }

        public VisualPatchBuilder withInitialContentTranslationBiasY(float initialContentTranslationBiasY) {
            this.initialContentTranslationBiasY = initialContentTranslationBiasY;
            return this;
        }

        public VisualPatchBuilder withIntrinsicHeight(int intrinsicHeight) {
            this.intrinsicHeight = intrinsicHeight;
            return this;
        }

        public VisualPatchBuilder withIntrinsicWidth(int intrinsicWidth) {
            this.intrinsicWidth = intrinsicWidth;
            return this;
        }

        public VisualPatchBuilder withKeepViewportFilled(boolean keepViewportFilled) {
            this.keepViewportFilled = keepViewportFilled;
            return this;
        }

        public VisualPatchBuilder withLayerPolicy(LayerPolicy layerPolicy) {
            this.layerPolicy = layerPolicy;
            return this;
        }

        public VisualPatchBuilder withMargins(int marginLeft, int marginTop, int marginRight, int marginBottom) {
            this.marginLeft = marginLeft;
            this.marginTop = marginTop;
            this.marginRight = marginRight;
            this.marginBottom = marginBottom;
            return this;
        }

        /** A photo patch is saved at the save quality chosen (saveAccordingToQuality). */
        public VisualPatchBuilder withPhotoFlag(boolean isPhoto) {
            this.saveAccordingToQuality = isPhoto;
            return this;
        }

        public VisualPatchBuilder withMovable(boolean movable) {
            this.movable = movable;
            return this;
        }

        public VisualPatchBuilder withPaddings(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
            this.paddingLeft = paddingLeft;
            this.paddingTop = paddingTop;
            this.paddingRight = paddingRight;
            this.paddingBottom = paddingBottom;
            return this;
        }

        /**
         * Writes into the builder's array, which build passes to the patch by reference; order is
         * left, top, right, bottom.
         */
        public VisualPatchBuilder withNeighborDistribution(boolean left, boolean top, boolean right, boolean bottom) {
            this.neighborDistribution[0] = left;
            this.neighborDistribution[1] = top;
            this.neighborDistribution[2] = right;
            this.neighborDistribution[3] = bottom;
            return this;
        }
    }
}
