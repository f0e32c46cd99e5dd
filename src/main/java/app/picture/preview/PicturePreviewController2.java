/*
 * Shows a picture after capture and applies a sticker effect to it through a GL renderer.
 * initViews wires the views: a surface view, a compound effect preview with a blur ring, a crop
 * editor, overlay image views and a gesture view. For each sticker, applyFilterAndSkinCare waits
 * for the surface and loads the pre-processed native bitmap. For movie filters it can crop that
 * bitmap around the first face. It then sets the filter, beauty and AR config paths and renders.
 * The first drawn frame ends the first-effect phase and shows the original bitmap on the UI
 * thread. Outcomes reach the UI handler as MSG_FILTER_APPLIED or MSG_FILTER_FAILED, and most
 * inputs come from the PictureData singleton.
 */
package app.picture.preview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.album2.multiPic.BlurFilterParams;
import com.renvozo.app.meitucamera.PicturePostProcessFragment;
import com.renvozo.app.meitucamera.R;
import com.renvozo.meitupic.modularbeautify.ColorBean;
import com.renvozo.app.meitucamera.parcelable.PostProcessIntentExtra;
import com.renvozo.app.meitucamera.widget.PreviewLayoutHelper;
import com.renvozo.app.meitucamera.widget.SeniorEditView;
import com.renvozo.bean.BeautyFileBean;
import com.renvozo.core.openglView.MTRenderer;
import com.renvozo.core.processor.ImageEditProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.cpeffect.widget.CompoundEffectPreview;
import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.face.ext.MTFaceDataUtils;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.library.uxkit.widget.FlingImageView;
import com.renvozo.library.uxkit.widget.MTCameraSurfaceView;
import com.renvozo.meitupic.camera.configurable.CameraConfiguration;
import com.renvozo.meitupic.camera.configurable.contract.CameraFeature;
import com.renvozo.meitupic.framework.widget.TagDragLayout;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraFilter;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.meitupic.meltenor.core.entities.FaceEntity;
import com.renvozo.mtcommunity.common.bean.TagInfo;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.BeautyFileManager;
import com.renvozo.util.ListUtils;
import com.renvozo.view.CorrectView;
import com.renvozo.view.MultiFaceView;

import animation.AnimationHolder;
import animation.ViewAnimationUtils;

import render.RenderStateListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.zalvaria.ZalvaRiaRenderer;
import app.zalvaria.PictureEffectProcessor;
import app.camera.ui.CompositeController;
import app.camera.settings.CameraSettings;
import app.camera.settings.SkinCareLevelPref;
import app.material.MaterialDataControl;
import app.material.observer.PrefOption;
import camera.effect.PictureData;
import nativeprocess.NativeBitmapPipeline;
import toast.ToastUtil;
import ui.BitmapUtils;

public class PicturePreviewController2 extends AbsUIController
	implements CompoundEffectPreview.OnSizeReadyListener {
	/**
	 * Sent by notifyFilterChanged after every sticker applied through applyFilterAndSkinCare; the
	 * id is unique so handlers can tell it apart from other controllers' messages.
	 */
	public static final int MSG_FILTER_APPLIED = AbsUIController.allocateUniqueMessageWhat();
	/**
	 * Sent by onFilterProcessFailed when the pre-processed bitmap cannot be loaded.
	 */
	public static final int MSG_FILTER_FAILED = AbsUIController.allocateUniqueMessageWhat();

	/**
	 * Holders for the label fade-in and fade-out started together by playNameFade.
	 */
	private final AnimationHolder fadeInHolder = new AnimationHolder();
	private final AnimationHolder fadeOutHolder = new AnimationHolder();

	/**
	 * 当前显示的滤镜
	 */
	@Nullable
	private CameraFilter currentFilter = PictureData.getInstance().explicitlySelectedFilter.value;

	/**
	 * View that initViews searches for every child view, so it must be set before initViews runs.
	 */
	private View rootView;
	private PictureEffectProcessor cameraRenderer;
	/**
	 * Working bitmap passed to the renderer. loadPreviewBitmap recycles it before replacing it and
	 * may cut it in place to a 16:9 region; destroy recycles it too.
	 */
	private NativeBitmap previewBitmap;
	/**
	 * Written from the render callback and read by the gesture listener, hence volatile. While
	 * true, a long press only logs and does not show the original overlay.
	 */
	private volatile boolean processingFirstEffect = true;
	/**
	 * Makes setOriginalPreview act once; later calls return at once.
	 */
	private boolean originalPreviewSet = false;
	private boolean loading = false;

	private View layoutPicture;

	private View placeHolderAbovePicture;

	private MultiFaceView filterPreviewView;

	private MultiFaceView bubblePreviewView;
	private FlingImageView interactionView;
	private TextView filterNameView;

	/**
	 * Snapshot fields written by saveFilterState and compared by checkFilterChanged. lastBlendMode
	 * starts at -1 and is only compared to 0, so checkFilterChanged reports a change until
	 * saveFilterState first runs.
	 */
	private int lastAlphaValue = -1;
	private int lastBlendMode = -1;
	private int lastFilterIndex = -1;
	private float lastFilterAlpha = -1f;

	/**
	 * Taken from the intent extra when present, else from PictureData; only read by
	 * getAspectRatio.
	 */
	private float aspectRatio;

	/**
	 * Set once the original bitmap has been found valid after the first render. From then on
	 * loadPreviewBitmap skips reloading unless the movie-filter state differs between the current
	 * and the new sticker.
	 */
	private volatile boolean originalInitialized = false;

	/**
	 * Records whether the last applied sticker's current inner AR is a movie filter; that choice
	 * also turns filter beauty off in the renderer.
	 */
	private boolean movieFilter;

	/**
	 * Lets the persisted last filter alpha be restored only on the first filter application.
	 */
	private boolean needFilterAlphaReset = true;

	/**
	 * Opened by the surface-created callback or by destroy. destroy also nulls it, so readers copy
	 * it to a local before use.
	 */
	private CountDownLatch surfaceReady = new CountDownLatch(1);

	private int renderMode = 0;

	/**
	 * Fitted display size of the preview bitmap, computed by computeImageScale.
	 */
	private float imageWidth = 0;
	private float imageHeight = 0;

	private BlurFilterParams blurParams = new BlurFilterParams();

	private volatile boolean bitmapReady = false;
	private NativeBitmap cachedBitmap = null;

	private boolean preProcessedPending = true;

	/**
	 * Set by onPreProcessed so requestNativeBitmap captures the pre-processed bitmap only once.
	 */
	private boolean preProcessedReady = false;

	private TagInfo tagInfo;

	private TagDragLayout tagDragLayout;

	/**
	 * Fixed while the original is not yet initialised; enables the 16:9 face crop and blur
	 * re-initialisation in loadPreviewBitmap.
	 */
	private boolean faceCropEnabled = false;

	/**
	 * Must be true before the first drawn frame can end the first-effect phase. It is set just
	 * before render, or from the start when imageSource is 3.
	 */
	private volatile boolean effectApplied = false;

	/**
	 * Material id of the last label shown, so the name fade plays only when the sticker changes.
	 */
	private long lastMaterialId;

	private volatile boolean needsRedraw = false;

	private CompoundEffectPreview effectPreview;
	private ZalvaRiaRenderer blurController;

	private SeniorEditView seniorEditView;
	private CorrectView correctView;

	private MTCameraSurfaceView cameraSurfaceView;
	/**
	 * Last sticker applied. loadPreviewBitmap compares its movie-filter state with the new
	 * sticker's to decide whether to reload.
	 */
	private volatile CameraSticker currentSticker;
	/**
	 * Clone of the shared face data, rebuilt on each reload. The face crop may cut it to the crop
	 * region, and it is then handed to loadImage.
	 */
	private MTFaceData faceData;
	/**
	 * Lazily queried default sticker, cached after the first successful lookup.
	 */
	private CameraSticker defaultSticker;
	RenderStateListener renderListener;
	/**
	 * A long press shows the unfiltered overlay through showLoading(true); releasing the touch
	 * hides it again.
	 */
	FlingImageView.GestureListener gestureListener = new FlingImageView.GestureListener(){

		@Override
		public void onLongPressStart() {
			// During the first effect the overlay stays hidden, because the original bitmap is not
			// yet in filterPreviewView.
			if (isProcessingFirstEffect()) {
				PugLog.recordLevel1("PictureData","processing first Time effect...show loading");
			} else {
				showLoading(true);
			}
		}

		@Override
		public void onGestureEnd() {

		}

		@Override
		public void onTouchRelease() {
			// Only hides when a long press actually showed the overlay, so a plain tap does not
			// reset renderer state.
			if (isLoading()) {
				showLoading(false);
			}
		}

		@Override
		public void onSwipe(boolean isSlideLeft) {

		}

		@Override
		public void onDownEvent() {

		}
	};

	/**
	 * Gates the label fade in updateStickerLabel; nothing in this class changes it from true.
	 */
	private boolean trackMaterialChange = true;

	private float initialScale = 0;
	private boolean skipWait;
	PicturePostProcessFragment listener;
	private int imageSource;
	private boolean fromCamera;
	private PostProcessIntentExtra extra;
	boolean fullScreen;

	/**
	 * Assignment order matters: rootView, cameraRenderer, cameraSurfaceView and fullScreen are all
	 * used by initViews, which runs last. Without an extra, imageSource defaults to 2 and the
	 * aspect ratio comes from PictureData. imageSource 3 marks the effect as already applied, so
	 * the first drawn frame ends the first-effect phase, and requestNativeBitmap does nothing.
	 */
	public PicturePreviewController2(@NonNull Activity activity, boolean fromCamera, PostProcessIntentExtra extra, View rootView, boolean fullScreen, boolean skipWait, PicturePostProcessFragment listener,
			MTCameraSurfaceView mtCameraSurfaceView, PictureEffectProcessor cameraRenderer, RenderStateListener renderListener) {
		super(activity, (UIControllerManager) activity);
		this.listener  = listener;
		this.skipWait = skipWait;
		this.cameraSurfaceView = mtCameraSurfaceView;
		this.cameraRenderer = cameraRenderer;
		this.extra = extra;
		imageSource = extra != null ? extra.imageSource : 2;
		aspectRatio = extra != null ? extra.aspectRatio : PictureData.getInstance().aspectRatio.value.floatValue();
		this.fromCamera = fromCamera;
		this.fullScreen = fullScreen;
		if (imageSource == 3) {
			effectApplied = true;
			processingFirstEffect = true;
		}
		this.renderListener = renderListener;
		this.rootView = rootView;

		initViews(fromCamera);
	}

	/**
	 * Blocks the calling thread until the surface is created or destroy opens the latch. It
	 * returns at once when skipWait is set or the latch is already null. If interrupted, it prints
	 * the stack trace and carries on without the surface.
	 */
	private void awaitSurface() {
		if (!skipWait) {
			try {
				CountDownLatch latch = surfaceReady;
				if (latch != null) {
					latch.await();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets up the face-shape or face entity effect. Nothing happens when the launch configuration
	 * turns off both AR and filters. The face lift value is faceLift/100 (for example 60 gives
	 * 0.6) when the applied sticker has the fixed face-lift id, else LIGHT_LEVEL. Beauty is
	 * updated outside sticker mode, or in sticker mode when importBeautyShape is on. Otherwise the
	 * face entity is cleared.
	 */
	private void applyRenderConfig() {
		if (!hasCameraFeature()) {
			return;
		}
		CameraSticker galtaRenApplied = (CameraSticker) PictureData.getInstance().galtaRenApplied.value;
		boolean hasFaceLiftEffect = galtaRenApplied != null &&
				galtaRenApplied.getMaterialId() == 200199999L;

		float faceLiftVal = 0;
		boolean updateBeauty = false;
		if (hasFaceLiftEffect) {
			faceLiftVal = (float) CameraSettings.faceLift.getInt() / 100.0F;
		} else {
			faceLiftVal = CompositeController.LIGHT_LEVEL;
		}

		// Together these branches reduce to: not sticker mode, or importBeautyShape enabled.
		if (!isStickerMode()) {
			updateBeauty = true;
		} else if (isStickerMode() && CameraSettings.importBeautyShape.getBoolean()) {
			updateBeauty = true;
		}
		if (updateBeauty) {
			// Loads the face-lift sticker's own AR config with one value for all six shape
			// parameters. Any exception, such as a bad inner index, is only logged.
			if (hasFaceLiftEffect) {//apply light config
				CameraSticker sticker = PictureData.getInstance().galtaRenApplied.value;
				String pathOfAR = sticker.getContentDir();
				// Adds a trailing slash so the inner AR directory joins the path correctly.
				pathOfAR = !pathOfAR.endsWith("/") ? pathOfAR + "/" : pathOfAR;
				try {
					String config = pathOfAR + sticker.getInnerARDirs().get(sticker.getInnerARIndex()) + File.separator + "configuration.plist";
					cameraRenderer.applyFaceShape(config, faceLiftVal, faceLiftVal, faceLiftVal, faceLiftVal, faceLiftVal, faceLiftVal, 0, 0, 0);
				} catch (Exception e) {
					PugLog.recordThrowable("PicturePreviewController", e);
				}

			} else {//apply face config
				if (!isStickerMode()) {
					FaceEntity faceEntity = PictureData.getInstance().currentFaceEntity.value;
					if (faceEntity != null) {
						cameraRenderer.applyFaceEntity(faceEntity);
					}
				} else {
					// Queried once and cached. If the lookup fails, the method returns with no
					// face effect applied.
					if (defaultSticker == null) {
						defaultSticker = (CameraSticker) MaterialDataControl.queryMaterialEntity(Category.CAMERA_STICKER, 200199998L);
					}
					if (defaultSticker == null) {
						return;
					}
					defaultSticker.initExtraFieldsIfNeed();
					FaceEntity faceEntity = null;
					String pathOfAR = defaultSticker.getContentDir();
					pathOfAR = !pathOfAR.endsWith("/") ? pathOfAR + "/" : pathOfAR;

					BeautyFileBean beautyFileBean = BeautyFileManager.getInstance().getBeautyFileBean();
					// Without a matched beauty file (status "1"), the default sticker's shape
					// config is applied, with HEAVY_LEVEL as the first parameter.
					if (!BeautyFileManager.getInstance().isFaceMatched() || beautyFileBean == null || !"1".equals(beautyFileBean.getStatus())) {
						List<String> innerARDirs = defaultSticker.getInnerARDirs();
						if (ListUtils.isNotEmpty(innerARDirs)) {
							int innerARIndex = defaultSticker.getInnerARIndex();
							// An out-of-range inner index skips the shape call rather than
							// throwing.
							if (innerARIndex < innerARDirs.size()) {
								String config = pathOfAR + innerARDirs.get(innerARIndex) + File.separator + "configuration.plist";
								cameraRenderer.applyFaceShape(config, CompositeController.HEAVY_LEVEL, faceLiftVal, faceLiftVal, faceLiftVal, faceLiftVal, faceLiftVal, 0, 0, 0);
							}
						}
					} else {
						// With a matched beauty file, the renderer gets face data holding only the
						// matched face. It returns early when there are no faces. An out-of-range
						// match index leaves the feature list empty.
						MTFaceData faceData = PictureData.getInstance().faceData.value;
						MTFaceData beautyData = new MTFaceData();
						if (faceData == null || faceData.getFaceCounts() == 0) {
							return;
						}
						int index = BeautyFileManager.getInstance().getMatchIndex();
						ArrayList<MTFaceFeature> faceFeaturesList = new ArrayList<>();
						ArrayList<MTFaceFeature> faceFeatures = faceData.getFaceFeautures();
						if (faceFeatures != null && index < faceFeatures.size()) {
							faceFeaturesList.add(faceFeatures.get(index));
						}
						beautyData.setFeatures(faceFeaturesList);
						// Face id and strength are parsed from the bean's strings; a non-numeric
						// value throws NumberFormatException here.
						int faceId = Integer.parseInt(beautyFileBean.getFace_object());
						faceEntity = (FaceEntity) MaterialDataControl.queryMaterialEntity(Category.CAMERA_FACE, faceId);
						if (faceEntity != null) {
							faceEntity.initExtraFieldsIfNeed();
						}
						float faceValue = Float.parseFloat(beautyFileBean.getFace_value());
						if (faceEntity != null) {
							faceEntity.setAllAlpha(faceValue + "");
						}
						cameraRenderer.setFaceData(beautyData);
						cameraRenderer.applyFaceEntity(faceEntity);
					}
				}
			}
		} else {
			cameraRenderer.applyFaceEntity(null);
		}
	}

	/**
	 * One-shot. It is ignored when there is no surface view or the bitmap is unusable. The picker
	 * bubble, if any, is shown first. With showInitOnly the bitmap is uploaded without display and
	 * the surface is painted opaque white.
	 */
	public void setOriginalPreview(Bitmap bitmap,boolean showInitOnly) {
		if (cameraSurfaceView == null || originalPreviewSet || !BitmapUtils.isAvailable(bitmap)) {
			return;
		}
		originalPreviewSet = true;

		PugLog.recordLevel1("PictureData","set original preview bitmap");
		if (PictureData.getInstance().pickerBubbleBitmap.value != null) {
			bubblePreviewView.setBitmap(PictureData.getInstance().pickerBubbleBitmap.value, false, true);
			bubblePreviewView.setVisibility(View.VISIBLE);
		}

		if (showInitOnly) {
			setPreviewBitmapNoShow(bitmap);
			cameraSurfaceView.setBackgroundColor(255, 255, 255, 255);
		} else {
			setPreviewBitmap(bitmap);
		}
	}

	private float getScreenRatio() {
		return ScreenInfo.getInstance().getUsableLongSide();
	}

	public float getAspectRatio() {
		return aspectRatio;
	}

	/**
	 * Without a matched beauty file, returns a clone of the shared face data; that is null when no
	 * data exists or cloning fails. With a match, returns new face data that holds only the
	 * matched face, or no faces when the index is out of range.
	 */
	private MTFaceData copyFaceData() {
		BeautyFileBean beautyFileBean = BeautyFileManager.getInstance().getBeautyFileBean();
		MTFaceData faceData = PictureData.getInstance().faceData.value;
		if (!BeautyFileManager.getInstance().isFaceMatched() || beautyFileBean == null || !"1".equals(beautyFileBean.getStatus())) {
			try {
				if (faceData != null) {
					return (MTFaceData) faceData.clone();
				}
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			if (faceData == null) {
				return null;
			}
			MTFaceData beautyFaceData = new MTFaceData();
			int index = BeautyFileManager.getInstance().getMatchIndex();
			ArrayList<MTFaceFeature> faceFeaturesList = new ArrayList<>();
			ArrayList<MTFaceFeature> faceFeatures = faceData.getFaceFeautures();
			if (faceFeatures != null && index < faceFeatures.size()) {
				faceFeaturesList.add(faceFeatures.get(index));
			}
			beautyFaceData.setFeatures(faceFeaturesList);
			return beautyFaceData;
		}
		return null;
	}

	/**
	 * Blocks the caller until the renderer's capture callback delivers a bitmap, for at most 5
	 * seconds. On timeout or interruption the reference is still empty and null is returned.
	 */
	@Nullable
	public Bitmap getPreviewBitmap() {
		final CountDownLatch latch = new CountDownLatch(1);
		final AtomicReference refBitmap = new AtomicReference();
		cameraRenderer.capturePreview(new MTRenderer.SaveBitmapComplete() {
			@Override
			public void complete(Bitmap bitmap) {
				refBitmap.set(bitmap);
				latch.countDown();
			}

		});
		try {
			latch.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			PugLog.recordLevel1("PictureData", "get preview bitmap from gl time out");
			e.printStackTrace();
		}
		return (Bitmap) refBitmap.get();
	}

	public boolean isProcessingFirstEffect() {
		return processingFirstEffect;
	}

	private CameraFilter getCurrentFilter() {
		return currentFilter;
	}

	/**
	 * Fits the preview bitmap inside the surface view, keeping its aspect ratio. For example,
	 * 3000x4000 in 1080x1920 gives scale min(0.36, 0.48) = 0.36, so 1080x1440. An invalid bitmap
	 * leaves the old size in place.
	 */
	private void computeImageScale() {
		if (BitmapUtil.isBitmapValid(previewBitmap)) {
			int originalWidth = previewBitmap.getWidth();
			int originalHeight = previewBitmap.getHeight();
			float scale = calcFitScale(originalWidth, originalHeight, cameraSurfaceView.getWidth(),
					cameraSurfaceView.getHeight());
			imageWidth = originalWidth * scale;
			imageHeight = originalHeight * scale;
		}
	}

	/**
	 * Picks the smaller of the two axis ratios, so the whole image fits. A zero image side gives
	 * an infinite ratio.
	 */
	private float calcFitScale(int imageWidth, int imageHeight, int viewWidth, int viewHeight) {
		return Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
	}

	/**
	 * Places the blur ring on a new bitmap. The inner radius is the larger of the face radius and
	 * minSide/7; for example 1080 gives 154. Images under 7 px fall back to the minimum radius.
	 * The outer width is half the default radius scaled by the inverse ratio, plus the maximum
	 * ring width. Errors are logged, and the preview is invalidated either way.
	 */
	private void initBlurImage(Bitmap bitmap) {
		if (blurController == null) {
			return;
		}

		try {
			blurController.onBitmapChanged(bitmap);
			int bitmapMinSize = ZalvaRiaRenderer.minSide(bitmap);
			int defaultRadius = bitmapMinSize / 7 > 0 ? bitmapMinSize / 7 : blurController.getMinRadius();
			float innerRadius = blurController.getFaceRadius();

			blurController.setGeometry(
					Math.max(innerRadius, defaultRadius),
					blurController.getDefaultRadius() * 0.5f * blurController.getInverseRatio()
							+ blurController.getMaxRingWidth(),
					0f
			);

			blurController.setOverlayVisible(true);//环

		} catch (Exception e) {
			PugLog.recordLevel4("PicturePreviewController","initBlurImage e = " + e);
		}
		effectPreview.invalidate();

	}

	/**
	 * initial crop size for cutImage
	 */
	private void initCutImage(int wid, int hei) {
		// The minimum crop length is an eighth of the shorter side, for example 1080 gives 135.
		// The current crop ratio is read first so resetCrop keeps it.
		PugLog.recordLevel1("PicturePreviewController", "initCutImage wid = " + wid + " , hei = " + hei);
		seniorEditView.setImageSize(wid, hei);
		seniorEditView.setDisplayRatio(1.0f);
		int minSide = Math.min(wid, hei);
		seniorEditView.setMinimumCropLength(minSide / 8);
		Point aspectRatio = seniorEditView.getCropRatio();
		seniorEditView.setImageSize(wid, hei);
		seniorEditView.resetCrop(true, aspectRatio);
		seniorEditView.invalidate();
	}

	/**
	 * initial crop size for cutImage
	 */
	private void initCutImageFromBitmap(NativeBitmap nativeBitmap) {
		// Sizes the crop editor from the native bitmap's dimensions.
		initCutImage(nativeBitmap.getWidth(), nativeBitmap.getHeight());
	}

	/**
	 * 界面相关的初始化
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initViews(boolean fromCamera) {
		// Looks up every view from rootView and installs the crop, touch, render and gesture
		// callbacks. It ends by laying out the preview area. bubblePreviewView and interactionView
		// may be absent, so both are null-checked.
		layoutPicture = rootView.findViewById(R.id.layout_picture);
		placeHolderAbovePicture = rootView.findViewById(R.id.place_holder_above_picture);
		seniorEditView = (SeniorEditView) rootView.findViewById(R.id.photo_senior_edit);
		seniorEditView.setOnEditCropViewErrorListener(new SeniorEditView.CropErrorListener() {
			@Override
			public void onError() {
				showImageTooSmall();
			}
		});
		seniorEditView.setOnViewEditCutTouchListener(new SeniorEditView.CropTouchListener() {
			@Override
			public void onAdjustStart() {
			}

			@Override
			public void onCropReset() {
			}
		});
		correctView = (CorrectView) rootView.findViewById(R.id.photo_senior_correct);
		cameraRenderer.setBackgroundColor(255, 255, 255, 255);
		cameraRenderer.setStickerCallback(new PreviewStickerCallback(this));
		effectPreview = (CompoundEffectPreview)rootView.findViewById(R.id.photo_imaginary_range);
		blurController = new ZalvaRiaRenderer(effectPreview, false);
		effectPreview.addEffect(blurController);
		effectPreview.setNeedDrawImage(false);
		effectPreview.addSizeListener(this);
		// Passes each touch to onTouchRelease, which returns false, so the effect preview still
		// handles the gesture.
		effectPreview.setExtraOnTouchListener((v, event) -> onTouchRelease(v, event));

		MTRenderer.RenderComplete mRenderComplete = new MTRenderer.RenderComplete() {
			@Override
			public void onDrawFrame() {
				PugLog.recordLevel1("PictureData", "render ## onDrawFrame");
				// Resets the renderer alpha to 0 on every drawn frame.
				cameraRenderer.setAlpha(0);
				// Only the first frame after an effect is applied ends the first-effect phase; the
				// flag flip makes this happen once.
				if (effectApplied && processingFirstEffect) {
					processingFirstEffect = false;

					onFirstRenderComplete();
				}
			}

			@Override
			public void onSurfaceCreated() {
				PugLog.recordLevel1("PictureData", "render ## surface created");
				if (renderListener != null) {
					renderListener.onSurfaceCreated();
				}
				// Copied to a local because destroy may null the field concurrently.
				CountDownLatch latch = surfaceReady;
				if (latch != null) {
					latch.countDown();
				}
			}

			@Override
			public void onSurfaceDestroyed() {
				PugLog.recordLevel1("PictureData", "render ## surface destroyed");
			}
 		};
		cameraSurfaceView.setRenderComplete(mRenderComplete);

		filterPreviewView = (MultiFaceView)rootView.findViewById(R.id.photo_preview_view_with_filter);
		filterPreviewView.setIsCanTouch(false);

		bubblePreviewView= (MultiFaceView)rootView.findViewById(R.id.photo_preview_view_with_bubble);
		if (bubblePreviewView != null) {
			bubblePreviewView.setIsCanTouch(false);
		}

		interactionView = (FlingImageView)rootView.findViewById(R.id.photo_interaction_view);
		if (interactionView != null) {
			interactionView.setExternalGestureListener(gestureListener);
			interactionView.setMtCameraSurfaceView(cameraSurfaceView);
			interactionView.setOriginalView(filterPreviewView);
			// The gesture view gets the bubble view only when a bubble bitmap exists.
			if (PictureData.getInstance().pickerBubbleBitmap.value != null) {
				interactionView.setBubbleView(bubblePreviewView);
			}
		}
		filterNameView = (TextView)rootView.findViewById(R.id.tv_show_filter_name);
		layoutPreview(fromCamera,fullScreen);
	}

	private boolean isStickerMode() {
		// Sticker mode is imageSource 1; 2 and 3 are treated as other sources throughout.
		return imageSource == 1;
	}

	/**
	 * On finger up, commits the blur ring geometry to the renderer and re-renders.
	 */
	private boolean onTouchRelease(View v, MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			saveRenderParams();
		}
		return false;
	}

	/**
	 * Acts only when imageSource is 1. A sticker with a code name shows "code\nname", with the
	 * name drawn at 0.38 size. For example "A7" and "Warm" span indices 2 to 7, newline included.
	 * Otherwise it shows the material name only. The fade plays when the material id differs from
	 * the last one shown.
	 */
	private void updateStickerLabel(MaterialEntity materialEntity) {
		MaterialEntity lastImplicitlyAppliedFilter = PictureData.getInstance().implicitlyAppliedFilter.value;

		boolean entityPrefixZero = PictureData.getInstance().galtaRenApplied.value != null &&
				PictureData.getInstance().galtaRenApplied.value.getMaterialId() < 200199999L;
		if (imageSource == 1) {
			if (materialEntity instanceof CameraSticker) {
				if (!TextUtils.isEmpty(((CameraSticker) materialEntity).getCodeName())) {
					CharSequence text;
					if (!TextUtils.isEmpty(materialEntity.getMaterialName())) {
						SpannableString spannableString = new SpannableString(((CameraSticker) materialEntity).getCodeName() + '\n' + materialEntity.getMaterialName());
						RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.38f);
						spannableString.setSpan(sizeSpan, ((CameraSticker) materialEntity).getCodeName().length(), spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						text = spannableString;
					} else {
						text = ((CameraSticker) materialEntity).getCodeName();
					}
					filterNameView.setText(text);
				} else {
					filterNameView.setText(materialEntity.getMaterialName());
				}
			}
			if (trackMaterialChange && lastMaterialId != materialEntity.getMaterialId()) {
				lastMaterialId = materialEntity.getMaterialId();
				playNameFade();
			}

		}
	}

	/**
	 * Puts the original into the overlay view but keeps it GONE until a long press shows it. It
	 * then fits the scale and re-initialises the blur ring and crop editor from the original's
	 * size.
	 */
	private void showOriginalBitmap(final NativeBitmap original) {
		final Bitmap bitmap = original.getImage();
		if (bitmap != null) {
			filterPreviewView.setVisibility(View.GONE);
			filterPreviewView.setBitmap(bitmap, false, true);
			computeImageScale();
			initBlurImage(bitmap);
			initCutImageFromBitmap(original);
		}
	}

	/**
	 * Starts a fade-in and a fade-out on the label through the UI handler, each tracked by its own
	 * holder.
	 */
	private void playNameFade() {
		ViewAnimationUtils.playAnimation(filterNameView,
				R.anim.meitu_camera__anim_fade_in_short2x_time, 2, null, fadeInHolder, getUiHandler(), 300);
		ViewAnimationUtils.playAnimation(filterNameView,
				R.anim.meitu_camera__anim_fade_out_short_time, 1, null, fadeOutHolder, getUiHandler(), 1300);
	}

	private void hideFilterName() {
		if (filterNameView != null) {
			filterNameView.clearAnimation();
			filterNameView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Hides the label on the UI thread, because applyFilterAndSkinCare may run elsewhere.
	 */
	private void hideFilterNameAsync() {
		securelyRunOnUiThread(()-> hideFilterName());
	}

	/**
	 * Forwards the implicitly flag as updateBeauty, always asks for a filter update, and passes no
	 * completion callback.
	 */
	private void applyEntity(MaterialEntity materialEntity, boolean implicitly) {
		applyFilterAndSkinCare(materialEntity, implicitly, true, null);
	}

	/**
	 * Returns when the activity is gone. Otherwise it updates the label on the UI thread and posts
	 * MSG_FILTER_APPLIED when a handler exists.
	 */
	private void notifyFilterChanged(final MaterialEntity materialEntity, boolean triggeredByUser) {
		final Activity activity = getSecureContextForUI();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(()-> updateStickerLabel(materialEntity));

		if (getUiHandler() != null) {
			getUiHandler().obtainMessage(MSG_FILTER_APPLIED).sendToTarget();
		}
	}

	/**
	 * Copies the blur ring's mode, centre, angle, radii and bitmap size into the renderer, then
	 * refreshes the render with blur.
	 */
	private void saveRenderParams() {
		cameraRenderer.setBlurParams(renderMode, blurController.getCenterX(), blurController.getCenterY(),
				blurController.getAngle(), blurController.getInnerRadius(), blurController.getOuterRadius(),
				blurController.getBitmapWidth(), blurController.getBitmapHeight());
		cameraRenderer.refreshWithBlur(true, true, false);
	}

	/**
	 * Runs from the first-frame callback. It tells the render listener, then, once only, shows the
	 * stored original bitmap on the UI thread if that bitmap is valid.
	 */
	private void onFirstRenderComplete() {
		PugLog.recordLevel1("PictureData", "onFirstProcessRenderComplete");
		if (renderListener != null) {
			renderListener.onRenderComplete();
		}
		if (!originalInitialized) {
			final NativeBitmap original = NativeBitmapPipeline.getOriginal().getBitmap("tag_image_original");
			if (BitmapUtil.isBitmapValid(original)) {
				originalInitialized = true;

				// show bitmap on UIThread
				securelyRunOnUiThread(()-> showOriginalBitmap(original));
			}
		}
	}

	/**
	 * Loads the pre-processed bitmap into the renderer. After the original is initialised it skips
	 * the load, unless the new sticker's movie-filter state differs from the current one. A
	 * missing pre-processed bitmap reports MSG_FILTER_FAILED.
	 */
	private void loadPreviewBitmap(MaterialEntity entity, @Nullable MTRenderer.Complete complete) {
		boolean preProcessedBitmapChanged = false;
		if (entity instanceof CameraSticker && currentSticker != null) {
			CameraSticker sticker = (CameraSticker) entity;
			boolean currentStickerMovieFilter = currentSticker.isMovieFilter(currentSticker.getInnerARIndex());
			boolean newStickerMovieFilter = sticker.isMovieFilter(sticker.getInnerARIndex());
			if (currentStickerMovieFilter != newStickerMovieFilter) {
				preProcessedBitmapChanged = true;
			}
		}
		PugLog.recordLevel1("PictureData","preProcessedBitmapChanged: " + preProcessedBitmapChanged);
		PugLog.recordLevel1("PictureData","mInitOriginFinish: " + originalInitialized);
		if (originalInitialized && !preProcessedBitmapChanged) {
			return;
		}
		PugLog.recordLevel1("PictureData","start loading preview original bitmap...");
		// The old working bitmap is recycled before being replaced.
		if (previewBitmap != null && !previewBitmap.isRecycled()) {
			previewBitmap.recycle();
		}
		NativeBitmap preProcessedBitmap = NativeBitmapPipeline.getOriginal().getBitmap("tag_image_original__pre_processed");
		if (!BitmapUtil.isBitmapValid(preProcessedBitmap)) {
			onFilterProcessFailed();
			PugLog.recordLevel4("PictureData","preProcessedBitmap is not isNativeBitmapAvailable");
			return;
		}
		previewBitmap = preProcessedBitmap.copy();
		if (!BitmapUtil.isBitmapValid(previewBitmap)) {
			PugLog.recordLevel4("PictureData","mPreProcessedBitmap is not isNativeBitmapAvailable");
			return;
		}
		// Taken before any face crop below, so the listener is shown the uncropped image.
		final Bitmap currentBitmap = previewBitmap.getImage();
		securelyRunOnUiThread(()-> notifyPreviewBitmap(currentBitmap));

		// Face data counts only when at least one face was detected; otherwise the field is
		// cleared.
		boolean hasFaceData = (PictureData.getInstance().faceData != null) &&
				(PictureData.getInstance().faceData.value != null) &&
				(PictureData.getInstance().faceData.value.getFaceCounts() > 0);
		if (hasFaceData) {
			if (faceData != null) {
				faceData = null;
			}
			try {
				faceData = (MTFaceData) PictureData.getInstance().faceData.value.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		} else {
			if (faceData != null) {
				faceData = null;
			}
		}

		if (entity instanceof CameraSticker) {
			CameraSticker sticker = (CameraSticker) entity;
			// Movie filters need a 16:9 frame, so the working bitmap is cut to 16:9 around the
			// first face, or centred when there is no face.
			if (faceCropEnabled) {
				if (sticker.isMovieFilter(sticker.getInnerARIndex())) {
					int iw = previewBitmap.getWidth();
					int ih = previewBitmap.getHeight();
					// True when the image is wider than 16:9 (height/width < 9/16). Then full
					// height is kept and the width becomes ih*16/9; otherwise full width is kept
					// and the height becomes iw*9/16.
					boolean extremeProportion = ih * 1.0f / iw < 0.5625f;
					Rect rect = new Rect();
					if (hasFaceData) {
						// Face rects are normalised, so they are scaled to pixels here.
						RectF faceRect = new RectF(faceData.getFaceRectFirst().left * 1.0f * iw,
								faceData.getFaceRectFirst().top * 1.0f * ih,
								faceData.getFaceRectFirst().right * 1.0f * iw,
								faceData.getFaceRectFirst().bottom * 1.0f * ih);
						// Example: for 4000x2000, width is 3555; a face centred at x=500 lies
						// within 1777 of the left edge, so the crop is 0..3555. This clamping
						// keeps the crop inside the image.
						if (extremeProportion) {
							int width = (int) ((ih / 9.0f) * 16.0f);
							int centerX = (int) faceRect.centerX();
							boolean leftNearlyClose = centerX <= width / 2;
							boolean rightNearlyClose = iw - centerX <= width / 2;

							rect.top = 0;
							rect.bottom = ih;
							if (leftNearlyClose) {
								rect.left = 0;
								rect.right = width;
							} else if (rightNearlyClose) {
								rect.left = iw - width;
								rect.right = iw;
							} else {
								rect.left = centerX - width / 2;
								rect.right = centerX + width / 2;
							}
						} else {
							// Example: for 3000x4000, height is 1687; a face centred at y=2000 is
							// near neither edge, so the crop is 1157..2843.
							int height = (int) ((iw / 16.0f) * 9.0f);
							int centerY = (int) faceRect.centerY();
							boolean topNearlyClose = centerY <= height / 2;
							boolean bottomNearlyClose = ih - centerY <= height / 2;

							rect.left = 0;
							rect.right = iw;
							if (topNearlyClose) {
								rect.top = 0;
								rect.bottom = height;
							} else if (bottomNearlyClose) {
								rect.top = ih - height;
								rect.bottom = ih;
							} else {
								rect.top = centerY - height / 2;
								rect.bottom = centerY + height / 2;
							}
						}
						// Converts the crop back to normalised coordinates so the face data is cut
						// to match the cropped image.
						RectF cropRegion = new RectF((float) rect.left / iw, (float) rect.top / ih, (float) rect.right / iw, (float) rect.bottom / ih);
						MTFaceDataUtils.cutFaceData(faceData, cropRegion);
					} else {
						if (extremeProportion) {
							int width = (int) ((ih / 9.0f) * 16.0f);
							int startingPoint = (iw - width) / 2;
							rect.left = startingPoint;
							rect.top = 0;
							rect.right = startingPoint + width;
							rect.bottom = ih;
						} else {
							int height = (int) ((iw / 16.0f) * 9.0f);
							int startingPoint = (ih - height) / 2;
							rect.left = 0;
							rect.top = startingPoint;
							rect.right = iw;
							rect.bottom = startingPoint + height;
						}
					}
					ImageEditProcessor.cut(previewBitmap, rect);
				}

				// The blur ring is re-initialised on the cropped image when face crop is enabled.
				if (BitmapUtil.isBitmapValid(previewBitmap)) {
					initBlurImage(previewBitmap.getImage());
				}
			}
		}

		cameraRenderer.setStickerSource(isStickerMode());

		// Scaled size the renderer loads at, derived from the screen's short and long sides.
		int[] validSize = BitmapUtil.getScaleInfo(previewBitmap, ScreenInfo.getInstance().getShortSide(), ScreenInfo.getInstance().getLongSide());
		if (this.previewBitmap != null && currentBitmap != null) {
			try {
				// Uses the uncropped bitmap's size; any exception only gets logged.
				scaleCameraMatrix(currentBitmap.getWidth(), currentBitmap.getHeight());
			} catch (Exception e) {
				PugLog.recordLevel4("PicturePreviewController","scaleCameraMatrixByScreenRatio Exception e = " +e);
			}
		}
		securelyRunOnUiThread(() -> updateTagLayout());
		// Face data for the renderer comes from copyFaceData, so it may hold only the matched
		// face; loadImage gets the possibly cropped clone.
		cameraRenderer.setFaceData(copyFaceData());
		cameraRenderer.loadImage(previewBitmap, validSize[0],
				validSize[1], faceData, PictureData.getInstance().deviceOrientation.value,
				PictureData.getInstance().pictureExif.value != null ? PictureData.getInstance().pictureExif.value.get("ISOSpeedRatings") : null,
				complete);
		if (BitmapUtil.isBitmapValid(preProcessedBitmap)) {
			// Gesture bounds use the pre-processed bitmap's size, not the cropped one.
			interactionView.setTargetSize(preProcessedBitmap.getWidth(), preProcessedBitmap.getHeight());
		}
		PugLog.recordLevel1("PictureData","load preview original bitmap complete.");
	}

	private void notifyPreviewBitmap(Bitmap originalBitmap) {
		if (listener != null) {
			listener.showBitmap(originalBitmap);
		}
	}

	private void updateTagLayout() {
		// Runs only once a tag layout, tag info and renderer are all present.
		if (tagDragLayout != null && tagInfo != null && cameraRenderer != null) {
			tagDragLayout.updateTags(tagInfo.getList(), previewBitmap.getWidth(), previewBitmap.getHeight());
			tagDragLayout.updateTags(tagInfo.getList(), cameraRenderer.getOutputWidth(), cameraRenderer.getOutputHeight());
		}
	}

	/**
	 * Compares the current filter, alpha and skin setting with the snapshot and marks the
	 * processed picture unsaved on any difference. Returns false when no filter is current.
	 */
	public boolean checkFilterChanged() {
		CameraFilter currentFilter = getCurrentFilter();
		if (currentFilter == null) {
			return false;
		}
		// The alpha preference is chosen exactly as in saveFilterState, so both compare the same
		// setting.
		int defaultFilterAlphaValue = (imageSource == 1) ? CameraSettings.defaultLayoutSetting.getInt() :
				CameraSettings.stickerLayoutSetting.getInt();

		boolean changed = lastAlphaValue != defaultFilterAlphaValue ||
				currentFilter.getFilterAlpha(true) != lastFilterAlpha ||
				currentFilter.filterIndex != lastFilterIndex ||
				lastBlendMode != 0;
		if (changed) {
			PictureData.getInstance().processedPictureSaved.value = false;
		}
		return changed;
	}

	/**
	 * Records the values that checkFilterChanged compares. Blend mode is stored as 0, so after a
	 * save only the other fields can report a change.
	 */
	public void saveFilterState() {
		CameraFilter currentFilter = getCurrentFilter();
		if (currentFilter == null) {
			return;
		}
		boolean isSticker = imageSource == 1;
		lastFilterIndex = currentFilter.filterIndex;
		lastFilterAlpha = currentFilter.getFilterAlpha(true);
		lastAlphaValue = isSticker ? CameraSettings.defaultLayoutSetting.getInt() : CameraSettings.stickerLayoutSetting.getInt();
		lastBlendMode = 0;
	}

	/**
	 * Stores the captured bitmap under the pre-processed tag that loadPreviewBitmap reads, then
	 * releases the waiting caller.
	 */
	private void onPreProcessed(final CountDownLatch countDownLatch, NativeBitmap bitmap) {
		NativeBitmapPipeline.getOriginal().createFromNative("tag_image_original__pre_processed", bitmap);
		countDownLatch.countDown();
		preProcessedReady = true;
	}

	/**
	 * True unless the intent's camera configuration turns off both AR and filters. It is also true
	 * when there is no activity, no intent or no configuration.
	 */
	private boolean hasCameraFeature() {
		Activity activity = getSecureContextForUI();
		boolean enabled = true;
		if (activity != null && activity.getIntent() != null) {
			Parcelable parcelable = activity.getIntent().getParcelableExtra("extra_camera_configuration");
			if (parcelable instanceof CameraConfiguration) {
				CameraConfiguration configuration = (CameraConfiguration) parcelable;
				if (configuration.isFeatureOff(CameraFeature.AR) && configuration.isFeatureOff(CameraFeature.FILTER)) {
					enabled = false;
				}
			}
		}
		return enabled;
	}

	/**
	 * Sizes the picture container for the configured ratio, which is compared exactly with 1, 4/3
	 * and 16/9. Setting a rule to 0 removes CENTER_IN_PARENT and BELOW. Windowed mode adds a top
	 * spacer per ratio and puts the picture below it; any other ratio keeps the old height. Full
	 * screen drops the spacer and fills the parent.
	 */
	public void layoutPreview(boolean isFromCamera, boolean fullScreen) {
		boolean longScreen = ScreenInfo.isLongScreen;
		float ratio = CameraSettings.ratioConfig.getFloat();
		boolean ratio11 = ratio == 1f;
		boolean ratio43 = ratio == 4f / 3f;
		boolean ratio169 = ratio == 16 / 9f;

		//设置滤镜图片预览项布局参数
		RelativeLayout.LayoutParams layoutPictureLp = (RelativeLayout.LayoutParams) layoutPicture.getLayoutParams();
		layoutPictureLp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
		layoutPictureLp.addRule(RelativeLayout.BELOW, 0);
		// 设置具体的宽高
		layoutPictureLp.width = ScreenInfo.getInstance().getShortSide();

		RelativeLayout.LayoutParams placeHolder = (RelativeLayout.LayoutParams) this.placeHolderAbovePicture.getLayoutParams();
		placeHolder.height = 0;
		if (!fullScreen) {

			if (ratio11) {
				placeHolder.height = PreviewLayoutHelper.squareOffset;
				layoutPictureLp.height = (int) PreviewLayoutHelper.previewWidth;
			} else if (ratio43) {
				placeHolder.height = PreviewLayoutHelper.fourThreeOffset;
				layoutPictureLp.height = (int) PreviewLayoutHelper.previewHeight;
			} else if (ratio169) {
				placeHolder.height = PreviewLayoutHelper.wideTopOffset;
				layoutPictureLp.height = (int) PreviewLayoutHelper.screenHeightF;
			}
			layoutPictureLp.addRule(RelativeLayout.BELOW, placeHolderAbovePicture.getId());
			this.placeHolderAbovePicture.setLayoutParams(placeHolder);
			layoutPicture.setLayoutParams(layoutPictureLp);
		} else {
			this.placeHolderAbovePicture.setLayoutParams(placeHolder);
			layoutPictureLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutPictureLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutPicture.setLayoutParams(layoutPictureLp);
		}
		// Requesting layout on the parent applies both changed layout params in one pass.
		layoutPicture.getParent().requestLayout();
	}

	/**
	 * Small zoom correction for imageSource 2. It is skipped once a movie filter is applied after
	 * original initialisation. The target width/height ratio is 1, 3/4, or the screen's short side
	 * over its usable long side. The scale becomes bitmapRatio/targetRatio or its inverse,
	 * whichever exceeds 1.
	 */
	private void scaleCameraMatrix(int preProcessedBitmapWidth, int preProcessedBitmapHeight) {
		if (imageSource != 2 || cameraRenderer == null) {
			return;
		}
		PugLog.recordLevel1("PicturePreviewController","scaleCameraMatrixByScreenRatio bitmap___width = " +
				preProcessedBitmapWidth);
		PugLog.recordLevel1("PicturePreviewController","scaleCameraMatrixByScreenRatio bitmap___heith = " +
				preProcessedBitmapHeight);

		float ratio = CameraSettings.ratioConfig.getFloat();
		boolean ratio11 = ratio == 1f;
		boolean ratio43 = ratio == 4f / 3f;
		boolean ratio169 = ratio == 16 / 9f;
		boolean movieFilterApplied = PictureData.getInstance().movieFilterApplied.value;

		if (movieFilterApplied && originalInitialized) {
			return;
		}

		float scaleX = 1f;
		float scaleY = 1f;

		float finalRatio;
		float finalHeight;
		float finalWid;
		float result;

		if (ratio11) {
			PugLog.recordLevel1("PicturePreviewController","scaleCameraMatrixByScreenRatio is11Ratio ");
			finalHeight = 1f;
			finalWid = 1f;
		} else if (ratio43) {
			PugLog.recordLevel1("PicturePreviewController","scaleCameraMatrixByScreenRatio is43Ratio ");
			finalHeight = 4f;
			finalWid = 3f;
		} else if (ratio169) {
			PugLog.recordLevel1("PicturePreviewController","scaleCameraMatrixByScreenRatio isFullScreenRatio ");
			finalWid  = ScreenInfo.getInstance().getShortSide();
			finalHeight = getScreenRatio();
		} else {
			finalHeight = 1f;
			finalWid = 1f;
		}

		finalRatio = finalWid / finalHeight;
		float finalBitmapRatio = (float) preProcessedBitmapWidth / (float) preProcessedBitmapHeight;
		// Example with 4:3 (target 0.75): a 3000x4200 bitmap (0.714) gives 0.75*4200/3000 = 1.05,
		// which is applied. A 3000x3000 bitmap gives 1.33, which is ignored. Equal ratios leave 1,
		// which is also ignored.
		if (finalRatio < finalBitmapRatio) {
			result = (float) preProcessedBitmapWidth / finalWid * finalHeight / (float) preProcessedBitmapHeight;
			scaleX = result;
			scaleY = result;
		} else if (finalRatio > finalBitmapRatio) {
			result = finalRatio * (float) preProcessedBitmapHeight / (float) preProcessedBitmapWidth;
			scaleX = result;
			scaleY = result;
		}
		//仅放大、且放大比例小于10%时纠正
		if (scaleX > 1f && scaleX < 1.1f
				&& scaleY > 1f && scaleY < 1.1f) {
			cameraRenderer.setScale(scaleX, scaleY);
		}
	}

	/**
	 * Applies one RGBA colour to the surface, the overlay and the renderer. Color.argb takes alpha
	 * first.
	 */
	public void setPreviewBackground(int r, int g, int b, int a) {
		if (cameraSurfaceView != null) {
			cameraSurfaceView.setBackgroundColor(r, g, b, a);
		}
		if (filterPreviewView != null) {
			filterPreviewView.setBackgroundColor(Color.argb(a, r, g, b));
		}
		if (cameraRenderer != null) {
			cameraRenderer.setBackgroundColor(r, g, b, a);
		}
	}

	public void setPreviewBitmap(Bitmap bitmap) {

		cameraSurfaceView.setBitmap(bitmap, null);
	}

	public void setPreviewBitmapNoShow(Bitmap bitmap) {
		// Uploads the bitmap to the surface without showing it.
		cameraSurfaceView.setBitmapWithNoShow(bitmap, null);
	}

	public void setPreviewVisible(boolean show) {
		cameraSurfaceView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 对当前预览图施加特效
	 *
	 * @param materialEntity 相机滤镜或者贴纸
	 */
	public void applyFilter(MaterialEntity materialEntity) {
		// Passes implicitly=true, which becomes updateBeauty, so the applied filter is also stored
		// as the explicitly selected filter.
		applyFilterSafely(materialEntity, true);
	}

	public boolean isRenderReady() {
		return cameraRenderer != null && cameraRenderer.isReady();
	}

	/**
	 * Showing reveals the unfiltered overlay, and hides the bubble, only in sticker mode or when
	 * no sticker is applied. Hiding always removes the overlay, restores the bubble, and turns off
	 * the renderer's original display. The loading flag tracks the request either way.
	 */
	public void showLoading(boolean show) {
		if (show) {
			if (isStickerMode() || PictureData.getInstance().galtaRenApplied.value == null) {
				filterPreviewView.setVisibility(View.VISIBLE);
				if (PictureData.getInstance().pickerBubbleBitmap.value != null) {
					bubblePreviewView.setVisibility(View.GONE);
				}
			}
		} else {
			filterPreviewView.setVisibility(View.GONE);
			if (PictureData.getInstance().pickerBubbleBitmap.value != null) {
				bubblePreviewView.setVisibility(View.VISIBLE);
			}
			cameraRenderer.setShowOriginal(false);
		}
		loading = show;
	}

	public boolean isLoading() {
		return loading;
	}

	/**
	 * Resets the renderer, recycles bitmaps and releases the blur controller. It opens and nulls
	 * surfaceReady so any thread in awaitSurface returns.
	 */
	@Override
	public void destroy() {
		super.destroy();
		if (cameraRenderer != null) {
			cameraRenderer.reset();
		}
		if (cachedBitmap != null) {
			cachedBitmap.recycle();
		}
		if (blurController != null) {
			blurController.release();
			blurController = null;
		}
		if (surfaceReady != null) {
			surfaceReady.countDown();
			surfaceReady = null;
		}
		if (BitmapUtil.isBitmapValid(previewBitmap)) {
			previewBitmap.recycle();
		}
		if (faceData != null) {
			faceData = null;
		}
	}

	/**
	 * Releases the surface's GL resources only when storeBitmap is true.
	 */
	public void releaseGl(boolean storeBitmap) {
		if (!storeBitmap) {
			return;
		}
		if (cameraSurfaceView != null) {
			cameraSurfaceView.releaseGL();
		}
	}

	/**
	 * The finally block disables the central controller's UI even when applying throws.
	 */
	private void applyFilterSafely(MaterialEntity materialEntity, boolean implicitly) {
		try {
			applyEntity(materialEntity, implicitly);
		} finally {
			if (getCentralController() != null) {
				getCentralController().setUiEnabled(false);
			}
		}
	}

	/**
	 * Disables the UI and posts MSG_FILTER_FAILED when a handler exists.
	 */
	private void onFilterProcessFailed() {
		if (getCentralController() != null) {
			getCentralController().setUiEnabled(false);
		}
		if(getUiHandler() != null) {
			getUiHandler().obtainMessage(MSG_FILTER_FAILED).sendToTarget();
		}
	}

	private static void showImageTooSmall() {
		ToastUtil.showResToast(R.string.meitu_edit__img_too_small_to_cut);
	}

	/**
	 * Maps an alpha of 1..100 onto levels 0..6 by fixed bands; for example 45 falls in 41..50,
	 * giving 3. Zero, negative or above 100 gives -1.
	 */
	private int getBeautyLevel(int alpha) {
		int level = -1;
		if (alpha > 0 && alpha <= 15) {
			level = 0;
		} else if (alpha > 15 && alpha <= 28) {
			level = 1;
		} else if (alpha > 28 && alpha <= 40) {
			level = 2;
		} else if (alpha > 40 && alpha <= 50) {
			level = 3;
		} else if (alpha > 50 && alpha <= 68) {
			level = 4;
		} else if (alpha > 68 && alpha <= 80) {
			level = 5;
		} else if (alpha > 80 && alpha <= 100) {
			level = 6;
		}
		return level;
	}

	/**
	 * Renders at twice the output scale and captures the native bitmap asynchronously, waiting up
	 * to 4 seconds. On timeout preProcessedReady stays false, so a later call tries again.
	 */
	public void requestNativeBitmap() {
		if (imageSource == 3 || preProcessedReady) {
			return;
		}
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		cameraRenderer.setOutputScale(2.0f);
		cameraRenderer.requestRender();
		cameraSurfaceView.getNativeBitmap((NativeBitmap p) -> onPreProcessed(countDownLatch,p));
		try {
			countDownLatch.await(4000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ordered steps: wait for the surface, load the bitmap, configure face effects, then filter,
	 * beauty and AR paths. Only then it renders and notifies. It returns when the activity,
	 * controller or entity is missing. The entity is cast to CameraSticker, so any other type
	 * throws ClassCastException.
	 */
	private void applyFilterAndSkinCare(MaterialEntity materialEntity, boolean updateBeauty, boolean updateFilter,
			@Nullable MTRenderer.Complete complete) {
			PugLog.recordLevel1("PictureData","applyFilterAndSkinCareOnPicturePreviewImpl");
			final Activity activity = getSecureContextForUI();
			CentralController controller = getCentralController();
		if (activity == null || controller == null) {
			return;
		}
		if (materialEntity == null) {
			return;
		}
		awaitSurface();
		// Decided only before the original is initialised: true when a square rect is set or no
		// movie filter is applied.
		if (!originalInitialized) {
			faceCropEnabled = PictureData.getInstance().squareRect.value != null
							|| !PictureData.getInstance().movieFilterApplied.value;
		}
		loadPreviewBitmap(materialEntity, complete);
		hideFilterNameAsync();
		applyRenderConfig();
		final CameraFilter currentAppliedFilter;
		final boolean appliedAsImplicitFilter;
		CameraSticker target = (CameraSticker) materialEntity;
		CameraFilter filter = target.getCameraFilter(target.getInnerARIndex(), false);
		currentAppliedFilter = filter;
		appliedAsImplicitFilter = false;

		PictureData.getInstance().explicitlySelectedPostAdvancedFilter.value = (CameraSticker) materialEntity;
		String pathOfAR = target.getContentDir();
		pathOfAR = !pathOfAR.endsWith("/") ? pathOfAR + "/" : pathOfAR;

		BeautyFileBean beautyFileBean = BeautyFileManager.getInstance().getBeautyFileBean();
		// With a matched beauty file, the beauty value is scaled to 0..100 and stored as a level;
		// for example "0.45" becomes 45 and then level 3.
		if (BeautyFileManager.getInstance().isFaceMatched() && beautyFileBean != null && "1".equals(beautyFileBean.getStatus())
		) {
			int value = (int)(Float.parseFloat(beautyFileBean.getBeauty_value()) * 100);
			CameraSettings.defaultLayoutSetting.set(getBeautyLevel(value));
		}
		boolean isGaltaRen = imageSource == 1;
		// In sticker mode, the sticker with this fixed material id always gets beauty 0.
		boolean isFuNnyMirrorSticker = (target.getMaterialId() == 2007601000L);
		int defaultFilterAlphaValue = (isGaltaRen ? CameraSettings.defaultLayoutSetting : CameraSettings.stickerLayoutSetting).getInt();
		if (currentAppliedFilter != null) {
			currentAppliedFilter.actAsWildMaterial = false;
			// The persisted alpha is restored on the first application only, and only when it
			// differs from the preference default.
			if (needFilterAlphaReset) {
				needFilterAlphaReset = false;
				PrefOption<Integer> lastFilterAlpha = CameraSettings.lastFilterAlpha;
				int alphaVal = lastFilterAlpha.getInt();
				if (alphaVal != lastFilterAlpha.getDefaultInt()) {
					currentAppliedFilter.setFilterAlphaByUser(alphaVal);
				}
			}

			String filterPathOfAR = currentAppliedFilter.getContentDir();
			// The trailing slash is dropped because a separator is appended below.
			filterPathOfAR = filterPathOfAR.endsWith("/") ? filterPathOfAR.substring(0, filterPathOfAR.length() - 1)
					: filterPathOfAR;

			if (target.isMovieFilter(target.getInnerARIndex())) {
				movieFilter = true;
				cameraRenderer.setFilterBeautyEnabled(false);
			} else {
				movieFilter = false;
				cameraRenderer.setFilterBeautyEnabled(true);
			}

			cameraRenderer.applyFilter(currentAppliedFilter.filterIndex,
					filterPathOfAR + File.separator + "configuration_filter.plist",
					filterPathOfAR,
					currentAppliedFilter.getFilterAlpha(isStickerMode()),isGaltaRen && isFuNnyMirrorSticker
							? 0 :
							SkinCareLevelPref.levelToValue(defaultFilterAlphaValue));
		} else {
			if (isGaltaRen && isFuNnyMirrorSticker) {
				cameraRenderer.setBeautyLevel(0);
			} else {
				cameraRenderer.setBeautyLevel(SkinCareLevelPref.levelToValue(defaultFilterAlphaValue));
			}
		}
		int skinTuneMode = CameraSettings.skinTune.getLoadedValue();
		cameraRenderer.setPreviewEffectLevel(skinTuneMode);

		String arPathPath = null;
		try {
			// An out-of-range inner index throws, is caught, and leaves the AR config path null.
			if (target.getInnerARDirs().get(target.getInnerARIndex()) != null)
				arPathPath = pathOfAR + target.getInnerARDirs().get(target.getInnerARIndex()) + File.separator + "configuration.plist";
		} catch (Exception e) {
			e.printStackTrace();
		}
		cameraRenderer.setArConfigPath(arPathPath);
		// Set before render so the resulting first frame ends the first-effect phase.
		effectApplied = true;
		PugLog.recordLevel1("PictureData","applyEffectTexture");
		cameraRenderer.render(false);

		if (updateBeauty) {
			PictureData.getInstance().explicitlySelectedFilter.value = currentAppliedFilter;
		}
		currentSticker = (CameraSticker) materialEntity;

		// Compares the previous filter's material id with the sticker's; it is true when there was
		// no previous filter.
		final boolean entityChanged = currentFilter == null ||currentFilter.getMaterialId() != materialEntity.getMaterialId();

		// notify filter changed
		notifyFilterChanged(materialEntity, !appliedAsImplicitFilter && entityChanged);

		// Updated last, so the comparison above sees the filter shown before this call.
		currentFilter = currentAppliedFilter;

	}

	/**
	 * Size callbacks from the effect preview need no action here.
	 */
	@Override
	public void onSizeInitialized(CompoundEffectPreview effectPreview) {

	}

	@Override
	public void onSizeUpdated(CompoundEffectPreview effectPreview) {

	}

}
