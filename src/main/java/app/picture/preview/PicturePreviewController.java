/*
 * Drives the picture preview of the post-process and multi-picture edit screens: a pre-processed
 * native bitmap is read from NativeBitmapPipeline, cropped when a movie filter needs it, and
 * loaded with face data into a PictureEffectProcessor drawn on the GL surface view.
 * applyFilterAndSkinCare is the main path: it blocks on surfaceCreatedLatch, rebuilds the
 * "tag_image_original__pre_processed" bitmap through updateFaceEffect, reloads the image, then
 * sets filter, beauty, face-shape and AR config on the renderer and renders. View work goes
 * through securelyRunOnUiThread or the UI handler, which also receives previewUpdatedWhat and
 * filterFailedWhat. Shared state lives in the PictureData singleton and CameraSettings prefs,
 * which these methods both read and write. Blur geometry is kept in a ZalvaRiaRenderer overlay,
 * and crop geometry in a SeniorEditView; both are copied into the renderer on demand.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.renvozo.album2.multiPic.BlurFilterParams;
import com.renvozo.album2.multiPic.CutParams;
import com.renvozo.album2.multiPic.PhotoInfoBean;
import com.renvozo.album2.picker.PickerHelper;
import com.renvozo.app.meitucamera.ActivityPicturePostProcess;
import com.renvozo.app.meitucamera.BasePicturePostProcessActivity;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.multipictures.ActivityMultiPictureEdit;
import com.renvozo.app.meitucamera.parcelable.PostProcessIntentExtra;
import com.renvozo.app.meitucamera.widget.PreviewLayoutHelper;
import com.renvozo.app.meitucamera.widget.SeniorEditView;
import com.renvozo.bean.BeautyFileBean;
import com.renvozo.core.face.EffectFaceData;
import com.renvozo.core.face.InterPoint;
import com.renvozo.core.openglView.MTRenderer;
import com.renvozo.core.processor.FaceFeatureProcessor;
import com.renvozo.core.processor.ImageEditProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.cpeffect.widget.CompoundEffectPreview;
import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.face.ext.MTFaceDataUtils;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.library.application.BaseApplication;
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
import com.renvozo.meitupic.meltenor.module.ModulePaths;
import com.renvozo.mtcommunity.common.bean.TagInfo;
import com.renvozo.util.BeautyFileManager;
import com.renvozo.util.ListUtils;
import com.renvozo.view.CorrectView;
import com.renvozo.view.MultiFaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.abtest.AdConfig;
import app.zalvaria.ZalvaRiaRenderer;
import app.zalvaria.PictureEffectProcessor;
import app.camera.settings.CameraSettings;
import app.camera.settings.SkinCareLevelPref;
import app.camera.ui.BeautyDefaults;
import app.camera.ui.SeniorCorrectPanel;
import app.material.MaterialDataControl;
import app.material.observer.PrefOption;
import camera.effect.PictureData;
import camera.statistics.StatisticsManager;
import logging.Logger2;
import matrix.SurfaceMatrixState;
import nativeprocess.NativeBitmapPipeline;
import toast.ToastUtil;
import ui.BitmapUtils;
import animation.AnimationHolder;
import animation.ViewAnimationUtils;

/**
 * The type parameter requires an Activity that is also a CentralController, and both constructors
 * also cast the activity to UIControllerManager. The size listener is registered on the effect
 * preview in initViews, but both of its callbacks have empty bodies.
 */
public class PicturePreviewController<ActivityAsCentralController extends Activity & CentralController> extends AbsUIController
		implements CompoundEffectPreview.OnSizeReadyListener {
    /**
     * Message codes unique among controllers: the first is sent after each material is applied,
     * the second when no valid pre-processed bitmap exists to load.
     */
    public static final int previewUpdatedWhat = AbsUIController.allocateUniqueMessageWhat();
    public static final int filterFailedWhat = AbsUIController.allocateUniqueMessageWhat();
    /**
     * Owned copy of the pre-processed bitmap, possibly cut to 16:9 for a movie filter;
     * reloadPreview recycles the previous copy before replacing it, and destroy recycles the last
     * one.
     */
    private NativeBitmap originalBitmap;
	private View rootLayout;
	private View pictureLayout;
	private View placeholderView;

	private MTCameraSurfaceView cameraSurfaceView;
	private MultiFaceView filterFaceView;
	private MultiFaceView bubbleFaceView;

	private FlingImageView interactionView;
	private SeniorEditView seniorEditView;
	private CorrectView correctView;
	private TagDragLayout tagDragLayout;
	private TagInfo tagInfo;

	private CompoundEffectPreview effectPreview;
	private ZalvaRiaRenderer blurController;

	private TextView filterNameText;
	/**
	 * Volatile because toggle methods and reloadPreview read it on whatever thread applies a
	 * material; reloadPreview compares its movie-filter status with the incoming sticker to decide
	 * on a reload.
	 */
	private volatile CameraSticker currentSticker;
	/**
	 * Seeded from the globally selected filter at construction, then replaced after every apply;
	 * saveFilterState and hasFilterChanged read it, and a null value makes both do nothing.
	 */
	private CameraFilter lastFilter = PictureData.getInstance().explicitlySelectedFilter.value;
	/**
	 * Stays true until the first frame drawn after an effect is applied, so onPostProcessReady
	 * fires once; imageSource 3 clears it in the constructor, so that source never fires it from
	 * drawing.
	 */
	private volatile boolean postProcessPending = true;
	private float rotation;
	/**
	 * Set once the original bitmap is found in the pipeline; it gates the one-time overlay setup
	 * and the first reloadPreview, and the toggle methods clear it to force a full reload.
	 */
	private volatile boolean originalInitialized;
	private PictureEffectProcessor previewRenderer;

	/**
	 * Compared against 1, 2 and 3 across the class; the PhotoInfoBean constructor forces 1, which
	 * isStickerSource treats as the sticker source, and a missing intent extra gives 2.
	 */
	private int imageSource;

	/**
	 * Only ever 1 here, so waitForPreProcessed asks for an output scale of 1 / 1 * 2 = 2.
	 */
	private float zoomScale = 1.0f;
	/**
	 * Image size fitted inside the surface view, in view pixels; updateCropRect and resetCrop
	 * depend on it, so it must be refreshed after the surface is laid out.
	 */
	private float scaledWidth;
	private float scaledHeight;
	/**
	 * 0 means blur is off: onBlurProgress, refreshBlurEdit and showBlurOverlay all return early on
	 * it, while any other value is handed to the overlay as its shape type.
	 */
	private int blurType = 0;
	/**
	 * Snapshot filled by syncBlurParams and replayed into the renderer by applyBlurParams; it is
	 * never null, despite its getter's annotation.
	 */
	private BlurFilterParams blurParams = new BlurFilterParams();
	private boolean movieFilterApplied;
	/** Whether the renderer sharpens the picture: not for an album picture that is sharpened already. */
	private boolean sharpenEnabled;
	private PostProcessIntentExtra postProcessExtra;
	private PhotoInfoBean photoInfo;
	/**
	 * Makes the levels stored in photoInfo win only on the first apply; later applies read the
	 * prefs.
	 */
	private volatile boolean photoInfoConsumed = false;
	private MTFaceData faceData;
	/**
	 * Face mask built lazily on the first acne pass; when createFaceMask returns null it stays
	 * null and is retried on the next pass.
	 */
	private NativeBitmap bubbleBitmap = null;
	/**
	 * When false, layoutPreview skips every ratio rule and the picture fills its parent.
	 */
	private boolean keepRatioLayout = true;

	private float aspectRatio;
	/**
	 * Set only from the capture callback, so a timed-out waitForPreProcessed leaves it false and
	 * the next call captures again.
	 */
	private boolean preProcessedCached = false;
	/**
	 * Decided only before the original is first loaded; it gates the 16:9 movie-filter crop in
	 * reloadPreview.
	 */
	private boolean cropNeeded = false;
	/**
	 * Taken from shouldShowSave; when true, 4:3 and 16:9 camera ratios fall back to tall-screen or
	 * fit layouts, and shouldUseFullscreen returns false.
	 */
	private boolean skipAspectCheck = false;
	private boolean originalPreviewSet = false;
	private long lastMaterialId;
	private float effectStrength;
	/**
	 * These four hold -1 until saveFilterState copies the current filter state into them;
	 * hasFilterChanged compares against them.
	 */
	private float lastFilterAlpha = -1;
	private int lastFilterIndex = -1;
	private int lastBeautyLevel = -1;
	private int lastSkinCareLevel = -1;
	/**
	 * Lets the user's saved filter alpha be applied to only the first filter of this controller.
	 */
	private boolean firstFilterApply = true;
	/**
	 * Set on the first apply, or in the constructor for imageSource 3; together with
	 * postProcessPending it arms the one-time ready callback in onDrawFrame.
	 */
	private volatile boolean applyingEffect = false;
	/**
	 * Chooses when the original-image overlay is hidden: false hides it as soon as the surface
	 * exists, true waits for the first post-process frame.
	 */
	private volatile boolean showPreviewOnRender = false;
	private boolean faceViewVisible;
	/**
	 * Count of one, released in onSurfaceCreated and never replaced, so every wait after the first
	 * surface creation returns at once.
	 */
	private CountDownLatch surfaceCreatedLatch = new CountDownLatch(1);

	private final AnimationHolder fadeInCallback = new AnimationHolder();
	private final AnimationHolder fadeOutCallback = new AnimationHolder();
	private boolean materialNameHintEnabled = true;
	/**
	 * Cached result of looking up material 200199998, so applyBeautyFaceEffect queries it once.
	 */
	private CameraSticker defaultSticker;

    /**
     * Field values must be set before initViews, because layoutPreview reads imageSource,
     * aspectRatio and skipAspectCheck. Without a post-process extra, the source defaults to 2 and
     * the ratio comes from PictureData; for an activity that is not a
     * BasePicturePostProcessActivity, all of them keep their defaults.
     */
    public PicturePreviewController(@NonNull Activity activity) {
        super(activity, (UIControllerManager) activity);
		if (activity instanceof BasePicturePostProcessActivity) {
			BasePicturePostProcessActivity postActivity = (BasePicturePostProcessActivity) activity;
			postProcessExtra = (PostProcessIntentExtra) postActivity.getPostProcessExtra();
			imageSource = postProcessExtra != null ? postProcessExtra.imageSource : 2;
			aspectRatio = postProcessExtra != null ? postProcessExtra.aspectRatio
					: PictureData.getInstance().aspectRatio.value.floatValue();
			skipAspectCheck = postActivity.shouldShowSave();
			// For source 3, the effect counts as already applied and no post-process is pending,
			// so waitForPreProcessed and the draw callback both skip their work.
			if (imageSource == 3) {
				applyingEffect = true;
				postProcessPending = false;
			}
		}
		initViews(skipAspectCheck);
    }

	/**
	 * Always marks the source as 1, and stores photoInfo and keepRatioLayout before initViews so
	 * the first layout and blur setup can use them.
	 */
	public PicturePreviewController(@NonNull final ActivityAsCentralController activity, PhotoInfoBean photoInfo, boolean keepRatioLayout) {
		super(activity, (UIControllerManager) activity);
		if (activity instanceof BasePicturePostProcessActivity) {
			BasePicturePostProcessActivity postActivity = (BasePicturePostProcessActivity) activity;
			postProcessExtra = (PostProcessIntentExtra) postActivity.getPostProcessExtra();
			imageSource = 1;
			aspectRatio = postProcessExtra != null ? postProcessExtra.aspectRatio
					: PictureData.getInstance().aspectRatio.value.floatValue();
			skipAspectCheck = postActivity.shouldShowSave();
		}
		this.photoInfo = photoInfo;
		this.keepRatioLayout = keepRatioLayout;
		initViews(skipAspectCheck);
	}

    @SuppressLint("ClickableViewAccessibility")
	private void initViews(boolean skipAspectCheck) {
		rootLayout = findViewById(R.id.layout_root);
		pictureLayout = findViewById(R.id.layout_picture);
		placeholderView = findViewById(R.id.place_holder_above_picture);
		cameraSurfaceView = (MTCameraSurfaceView) findViewById(R.id.photo_preview_view_with_filter_gl);
		// Draws the surface background as opaque white until a picture arrives.
		cameraSurfaceView.setBackgroundColor(255, 255, 255, 255);
		seniorEditView = (SeniorEditView) findViewById(R.id.photo_senior_edit);
		seniorEditView.setOnEditCropViewErrorListener(PicturePreviewController::showCutTooSmallToast);
		seniorEditView.setOnViewEditCutTouchListener(new SeniorEditView.CropTouchListener() {
			@Override
			public void onAdjustStart() {

			}

			@Override
			public void onCropReset() {

			}
		});
		correctView = (CorrectView) findViewById(R.id.photo_senior_correct);
		// True when the album picture has no EXIF comment or its comment says it was not
		// sharpened; the negation becomes sharpenEnabled.
		final boolean withoutSharpen =
				PictureData.getInstance().albumFileExifComment.value == null
						|| !PictureData.getInstance().albumFileExifComment.value.getIsSharpen();
		sharpenEnabled = !withoutSharpen;
		previewRenderer = new PictureEffectProcessor(cameraSurfaceView, true, true, withoutSharpen, true, false);
		previewRenderer.setStickerCallback(new PreviewStickerCallback(this));
		effectPreview = (CompoundEffectPreview) findViewById(R.id.photo_imaginary_range);
		blurController = new ZalvaRiaRenderer(effectPreview, false);
		effectPreview.addEffect(blurController);
		effectPreview.setNeedDrawImage(false);
		effectPreview.addSizeListener(this);
		// handleTouch returns false, so the effect preview still processes every touch itself.
		effectPreview.setExtraOnTouchListener(this::handleTouch);
		cameraSurfaceView.setRenderComplete(new MTRenderer.RenderComplete() {
			@Override
			public void onSurfaceCreated() {
				Logger2.debug("PictureData", "render ## surface created");
				// Releases the threads blocked in awaitSurfaceCreated, such as
				// applyFilterAndSkinCare and the level setters.
				surfaceCreatedLatch.countDown();
				if (!showPreviewOnRender) {
					filterFaceView.post(() -> clearFaceViewOnSurface());
				}
			}

			@Override
			public void onDrawFrame() {
				Logger2.debug("PictureData", "render ## onDrawFrame");
				StatisticsManager.getInstance().onDispatchFirstFrame();
				// The alpha is cleared to 0 on every drawn frame; setRendererAlpha can raise it
				// again only until the next frame.
				previewRenderer.setAlpha(0);
				// One-shot: the first frame drawn after an apply tells the post-process activity
				// it is ready, and the pending flag is cleared first so later frames skip this
				// block.
				if (applyingEffect && postProcessPending) {
					postProcessPending = false;
					final Activity activity = getSecureContextForUI();
					if (activity != null && activity instanceof BasePicturePostProcessActivity) {
						((BasePicturePostProcessActivity) activity).onPostProcessReady();
					}
					if (showPreviewOnRender) {
						filterFaceView.post(() -> clearFaceViewAfterDraw());
					}
				}
				// Runs on every frame, so the post-process activity always receives the latest
				// surface matrix.
				attachPostProcessMatrix();
			}

			@Override
			public void onSurfaceDestroyed() {
				Logger2.debug("PictureData", "render ## surface destroyed");
			}

			private void clearFaceViewAfterDraw() {
				filterFaceView.setVisibility(View.GONE);
				filterFaceView.setBitmap(null, false, true);
			}

			private void clearFaceViewOnSurface() {
				filterFaceView.setVisibility(View.GONE);
				filterFaceView.setBitmap(null, false, true);
			}
		});
		filterFaceView = (MultiFaceView) findViewById(R.id.photo_preview_view_with_filter);
		filterFaceView.setIsCanTouch(false);
		bubbleFaceView = (MultiFaceView) findViewById(R.id.photo_preview_view_with_bubble);
		if (bubbleFaceView != null) {
			bubbleFaceView.setIsCanTouch(false);
		}
		interactionView = (FlingImageView) findViewById(R.id.photo_interaction_view);
		// Gestures are forwarded only when the central controller implements the fling gesture
		// listener; the bubble view is attached only if a picker bubble bitmap exists.
		if (interactionView != null && getCentralController() instanceof FlingImageView.GestureListener) {
			interactionView.setExternalGestureListener((FlingImageView.GestureListener) getCentralController());
			interactionView.setMtCameraSurfaceView(cameraSurfaceView);
			interactionView.setOriginalView(filterFaceView);
			if (PictureData.getInstance().pickerBubbleBitmap.value != null) {
				interactionView.setBubbleView(bubbleFaceView);
			}
		}
		filterNameText = (TextView) findViewById(R.id.tv_show_filter_name);
		// forceRatio is true here, so a source-1 controller starts with its aspect ratio forced to
		// 4:3.
		layoutPreview(skipAspectCheck, true);
	}

	private boolean isStickerSource() {
		return imageSource == 1;
	}

	/**
	 * Called from onDrawFrame; for an ActivityPicturePostProcess it closes the community bottom
	 * panel and hands over a state object carrying the surface's current transform matrix.
	 */
	private void attachPostProcessMatrix() {
		if (getActivity() instanceof ActivityPicturePostProcess) {
			final ActivityPicturePostProcess activity = (ActivityPicturePostProcess) getActivity();
			activity.dismissCommunityBottom();
			final SurfaceMatrixState item = new SurfaceMatrixState(cameraSurfaceView);
			item.setMatrix(cameraSurfaceView.getHandleChangeMatrix());
			activity.applyCommunityItem(item);
		}
	}

	private void notifyMultiPictureEdit() {
		if (getActivity() != null && getActivity() instanceof ActivityMultiPictureEdit) {
			((ActivityMultiPictureEdit) getActivity()).applySeniorParams();
		}
	}

	/**
	 * Runs on the UI thread once the original is first found. The steps are ordered:
	 * updateScaledSize needs originalBitmap to be loaded, and the crop layout is initialised last
	 * from the native bitmap's pixel size.
	 */
	private void onOriginalBitmapReady(Bitmap bitmap, boolean moveFaceToFilterView, NativeBitmap nbmp) {
		if (bitmap != null) {
			if (moveFaceToFilterView) {
				filterFaceView.setBitmap(bitmap, false, true);
			}
			updateScaledSize();
			applyBlurForBitmap(bitmap);
			initCutLayout(nbmp);
		}
	}

	/**
	 * The value is stored before the count-down, so the thread released from the latch sees the
	 * bitmap.
	 */
	private static void storeBitmapAndRelease(AtomicReference ref, CountDownLatch latch, Bitmap bitmap) {
		ref.set(bitmap);
		latch.countDown();
	}

	private static void showCutTooSmallToast() {
		ToastUtil.showResToast(R.string.meitu_edit__img_too_small_to_cut);
	}

    private static void emptyCompleteAction() {

    }

    public void bindTagLayout(TagDragLayout tagDrag2, TagInfo tagInfo) {
		this.tagDragLayout = tagDrag2;
		this.tagInfo = tagInfo;
	}

    public void setMaterial(final MaterialEntity material) {
        applyMaterial(material, true);
    }

    /**
     * The finally block disables the central UI even if applying throws.
     */
    private void applyMaterial(final MaterialEntity material, boolean fromUser) {
        try {
            applyMaterialInternal(material, fromUser);
        } finally {
			if (getCentralController() != null) {
				getCentralController().setUiEnabled(false);
			}
        }
    }

	/**
	 * Always moves the original into the filter face view, and tells a multi-picture edit activity
	 * to reapply its senior params when rendering completes.
	 */
	private void applyMaterialInternal(final MaterialEntity material, boolean fromUser) {
		applyFilterAndSkinCare(material, fromUser, true, this::notifyMultiPictureEdit);
	}

	/**
	 * The public variant lets the caller choose the face-view move and the completion callback;
	 * like applyMaterial, it disables the central UI afterwards.
	 */
	public void applyMaterialWithOptions(final MaterialEntity material, boolean fromUser,
										 boolean moveFaceToFilterView, @Nullable MTRenderer.Complete complete) {
		try {
			applyFilterAndSkinCare(material, fromUser, moveFaceToFilterView, complete);
		} finally {
			if (getCentralController() != null) {
				getCentralController().setUiEnabled(false);
			}
		}
	}

	/**
	 * Returns false only when the intent carries a CameraConfiguration with both AR and FILTER
	 * switched off; a missing activity, intent or extra counts as enabled.
	 */
	private boolean isCameraFeatureEnabled() {
		final Activity activity = getSecureContextForUI();
		if (activity != null && activity.getIntent() != null) {
			final Parcelable extra = activity.getIntent()
					.getParcelableExtra("extra_camera_configuration");
			if (extra != null && extra instanceof CameraConfiguration) {
				final CameraConfiguration configuration = (CameraConfiguration) extra;
				if (configuration.isFeatureOff(CameraFeature.AR) &&
						configuration.isFeatureOff(CameraFeature.FILTER)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns quietly if the activity, central controller or material is missing. Otherwise it
	 * blocks until the GL surface exists, then rebuilds the pre-processed bitmap, reloads the
	 * image and sets filter, beauty level, face shape and AR config before rendering. The material
	 * must be a CameraSticker; the cast below throws ClassCastException for any other type.
	 */
	private void applyFilterAndSkinCare(final MaterialEntity material, final boolean fromUser, final boolean moveFaceToFilterView, @Nullable MTRenderer.Complete callback) {
		final Activity mActivity = getSecureContextForUI();
		CentralController centralController = getCentralController();
		if (mActivity == null || centralController == null || material == null) {
			return;
		}
		awaitSurfaceCreated();
		Logger2.debug("PictureData", "applyFilterAndSkinCareOnPicturePreviewImpl");
		applyingEffect = true;
		// A crop is needed when a square rect is recorded or the original did not come from
		// capture; this is decided only before the first load.
		if (!originalInitialized) {
			cropNeeded = PictureData.getInstance().squareRect.value != null
					|| !PictureData.getInstance().originalFromCapture.value.booleanValue();
		}
		// Must come before reloadPreview, which reads the pre-processed bitmap that the acne pass
		// writes.
		updateFaceEffect();
		reloadPreview(material, callback);
		if (originalBitmap != null) {
			final int w = originalBitmap.getWidth();
			final int h = originalBitmap.getHeight();
			// The bubble bitmap is fetched once, only with photoInfo present and a loaded image of
			// positive size.
			if (photoInfo != null && PictureData.getInstance().pickerSrcBubbleBitmap.value == null && w > 0 && h > 0) {
				PictureData.getInstance().pickerSrcBubbleBitmap.value = PickerHelper.getBubbleBitmap(photoInfo.srcPath, w , h);
			}
		}
		// The first time the original is valid, the overlays, blur and crop are set up on the UI
		// thread with the native bitmap's image.
		if (!originalInitialized) {
			NativeBitmap nbmp = NativeBitmapPipeline.getOriginal().getBitmap("tag_image_original");
			if (BitmapUtil.isBitmapValid(nbmp)) {
				originalInitialized = true;
				final Bitmap sourceBitmap = nbmp.getImage();
				securelyRunOnUiThread(() -> onOriginalBitmapReady(sourceBitmap, moveFaceToFilterView, nbmp));
			}
		}
		hideFilterNameOnUi();
		applyBeautyFaceEffect();
		final CameraSticker sticker = (CameraSticker) material;
		final CameraFilter filter = sticker.getCameraFilter(sticker.getInnerARIndex(), false);
		PictureData.getInstance().explicitlySelectedPostAdvancedFilter.value = sticker;
		String contentDir = sticker.getContentDir();
		// A trailing slash is ensured so that an AR sub-folder can be appended directly.
		if (!contentDir.endsWith("/")) {
			contentDir += "/";
		}
		BeautyFileBean b = BeautyFileManager.getInstance().getBeautyFileBean();
		// With an active beauty file, its value overrides the sticker beauty pref: for example
		// "0.45" gives 45, which mapBeautyLevel turns into 3.
		if (BeautyFileManager.getInstance().isAvailable() && b != null && "1".equals(b.getStatus())) {
			int level = (int) (Float.parseFloat(b.getBeauty_value()) * 100);
			CameraSettings.stickerBeautyLevel.setValue(mapBeautyLevel(level));
		}
		int beautyLevel;
		int skinCareLevel;
		final boolean imageSourceAlbum = imageSource == 1;
		final boolean isMovie = sticker.getMaterialId() == 2007601000L;
		// Source-1 pictures keep their own sticker beauty and skin-care prefs, separate from the
		// camera's.
		PrefOption<Integer> beautyOption = imageSourceAlbum ? CameraSettings.stickerBeautyLevel : CameraSettings.beautyLevel;
		PrefOption<Integer> skinCareOption = imageSourceAlbum ? CameraSettings.stickerSkinCareLevel : CameraSettings.skinCareLevel;
		if (photoInfo != null && !photoInfoConsumed) {
			photoInfoConsumed = true;
			beautyLevel = photoInfo.beautyLevel;
			skinCareLevel = photoInfo.skinCareLevel;
		} else {
			beautyLevel = beautyOption.getInt();
			skinCareLevel = skinCareOption.getInt();
		}
		if (filter != null) {
			filter.actAsWildMaterial = false;
			// Applied only on the first filter: a saved alpha that differs from the pref default
			// replaces the filter's alpha, unless photoInfo supplies its own state.
			if (firstFilterApply) {
				firstFilterApply = false;
				PrefOption<Integer> alphaPref = CameraSettings.lastFilterAlpha;
				int userAlpha = alphaPref.getInt();
				if (photoInfo == null && userAlpha != alphaPref.getDefaultInt().intValue()) {
					filter.setFilterAlphaByUser(userAlpha);
				}
			}
			String filterContentDir = filter.getContentDir();
			// The trailing slash is removed here so the plist path gets exactly one separator, for
			// example "dir/f/" becomes "dir/f" and then "dir/f/configuration_filter.plist".
			if (filterContentDir.endsWith("/")) {
				filterContentDir = filterContentDir.substring(0, filterContentDir.length() - 1);
			}
			// Movie filters switch off the renderer's filter beauty, and movieFilterApplied
			// records this.
			if (sticker.isMovieFilter(sticker.getInnerARIndex())) {
				movieFilterApplied = true;
				previewRenderer.setFilterBeautyEnabled(false);
			} else {
				movieFilterApplied = false;
				previewRenderer.setFilterBeautyEnabled(true);
			}
			// With photoInfo, the stored skin-care level goes straight to the renderer; otherwise
			// the beauty level is converted by levelToValue. A source-1 picture with material
			// 2007601000 always gets 0.
			if (photoInfo != null) {
				previewRenderer.applyFilter(filter.filterIndex,
						filterContentDir + File.separator + "configuration_filter.plist",
						filterContentDir, filter.getFilterAlpha(isStickerSource()),
						imageSourceAlbum && isMovie ? 0 : skinCareLevel);
			} else {
				previewRenderer.applyFilter(filter.filterIndex,
						filterContentDir + File.separator + "configuration_filter.plist",
						filterContentDir, filter.getFilterAlpha(isStickerSource()),
						imageSourceAlbum && isMovie ? 0 : SkinCareLevelPref.levelToValue(beautyLevel));
			}
		} else {
			if (imageSourceAlbum && isMovie) {
				previewRenderer.setBeautyLevel(0);
			} else if (photoInfo != null) {
				previewRenderer.setBeautyLevel(skinCareLevel);
			} else {
				previewRenderer.setBeautyLevel(SkinCareLevelPref.levelToValue(beautyLevel));
			}
		}
		// The CPU performance level pref sets how much preview effect the renderer applies.
		int features = CameraSettings.cpuPerfLevel.getLoadedValue().intValue();
		previewRenderer.setPreviewEffectLevel(features);
		String configPath = null;
		// Any failure resolving the AR sub-folder, such as an index out of range, leaves
		// configPath null, which is what the renderer then receives.
		try {
			String folder = (String) sticker.getInnerARDirs().get(sticker.getInnerARIndex());
			if (folder != null) {
				configPath = contentDir + (String) sticker.getInnerARDirs().get(sticker.getInnerARIndex()) + File.separator + "configuration.plist";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		previewRenderer.setArConfigPath(configPath);
		previewRenderer.render(false);
		Logger2.debug("PictureData", "applyEffectTexture");
		// Only user-driven applies record the filter as the global explicit selection.
		if (fromUser) {
			PictureData.getInstance().explicitlySelectedFilter.value = filter;
		}
		Logger2.debug("PictureData", "applyEffectTexture");
		this.currentSticker = sticker;
		// The previous filter's material id is compared with the new material before lastFilter is
		// replaced.
		boolean arSwitched = lastFilter == null || lastFilter.getMaterialId() != material.getMaterialId();
		updateMaterialOnUi(material, arSwitched);
		lastFilter = filter;
	}

	/**
	 * Shows the material name on the UI thread and posts previewUpdatedWhat; it does nothing once
	 * the activity is gone.
	 */
	private void updateMaterialOnUi(final MaterialEntity material, boolean arSwitched) {
		Activity activity = getSecureContextForUI();
		if (activity == null) {
			return;
		}

		activity.runOnUiThread(() -> showMaterialName(material));
		if (getUiHandler() != null) {
			getUiHandler().obtainMessage(previewUpdatedWhat).sendToTarget();
		}
	}

	/**
	 * For source 1, the acne pass always runs with the import pref, so a false pref still rewrites
	 * the pre-processed bitmap as an untouched copy; other sources run it only when removeAcne is
	 * on.
	 */
	private void updateFaceEffect() {
		if (isStickerSource()) {
			applyFaceEffect(CameraSettings.importRemoveAcne.getBoolean());
		} else if (CameraSettings.removeAcne.getBoolean()) {
			applyFaceEffect(true);
		}
	}

	/**
	 * An interrupt is swallowed, and the method then returns even though the surface may not
	 * exist.
	 */
	private void awaitSurfaceCreated() {
		try {
			surfaceCreatedLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The captured renderer output is stored as the pre-processed bitmap; the waiting thread is
	 * released before the flag is set.
	 */
	private void cachePreProcessed(CountDownLatch latch, NativeBitmap bitmap) {
		NativeBitmapPipeline.getOriginal().createFromNative(
				"tag_image_original__pre_processed", bitmap);
		latch.countDown();
		preProcessedCached = true;
	}

	private void hideFilterNameOnUi() {
		securelyRunOnUiThread(this::hideFilterName);
	}

	private void resetFilter() {
		if (previewRenderer != null) {
			previewRenderer.reset();
		}
	}

	/**
	 * Only a finished touch (ACTION_UP) commits the blur region; false lets the effect preview
	 * keep handling the gesture.
	 */
	private boolean handleTouch(View ignoredView, MotionEvent event) {
		if ((event.getActionMasked() == MotionEvent.ACTION_UP)) {
			applyCircleRegion();
		}
		return false;
	}

	/**
	 * Copies the overlay's current blur geometry into the renderer and refreshes it with blur
	 * applied.
	 */
	private void applyCircleRegion() {
		previewRenderer.setBlurParams(blurType,
				blurController.getCenterX(),
				blurController.getCenterY(),
				blurController.getAngle(),
				blurController.getInnerRadius(),
				blurController.getOuterRadius(),
				blurController.getBitmapWidth(),
				blurController.getBitmapHeight());
		previewRenderer.refreshWithBlur(true, true, false);
	}

	/**
	 * Only source 1 changes the text and may show the hint. A code name is shown as "code\nname",
	 * with the part from the newline onward at 0.38 size; for example, code "A1" scales characters
	 * from index 2 to the end.
	 */
	private void showMaterialName(final MaterialEntity material) {
		Object lastMaterial = PictureData.getInstance().explicitlySelectedPostAdvancedFilter.value;
		if (PictureData.getInstance().galtaRenApplied.value != null) {
			long materialId = PictureData.getInstance().galtaRenApplied.value.getMaterialId();
			int compareResult = materialId < 200199999L ? -1 : materialId == 200199999L ? 0 : 1;
		}
		if (imageSource == 1) {
			if (material instanceof CameraSticker) {
				if (!TextUtils.isEmpty(((CameraSticker) material).getCodeName())) {
					if (!TextUtils.isEmpty(material.getMaterialName())) {
						CameraSticker sticker = (CameraSticker) material;
						SpannableString span = new SpannableString(sticker.getCodeName() + "\n" + material.getMaterialName());
						span.setSpan(new RelativeSizeSpan(0.38f), sticker.getCodeName().length(), span.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						filterNameText.setText(span);
					} else {
						filterNameText.setText(((CameraSticker) material).getCodeName());
					}
				} else {
					filterNameText.setText(material.getMaterialName());
				}
			}
			// The hint plays only when the material id differs from the last one shown, so
			// reapplying the same material stays silent.
			if (materialNameHintEnabled && lastMaterialId != material.getMaterialId()) {
				lastMaterialId = material.getMaterialId();
				showFilterNameHint();
			}
		}
	}

	/**
	 * Fades the name in with a 300 ms delay and out with a 1300 ms delay, both scheduled on the UI
	 * handler.
	 */
	public void showFilterNameHint() {
		ViewAnimationUtils.playAnimation(filterNameText, R.anim.meitu_camera__anim_fade_in_short2x_time,
				2, null, fadeInCallback, getUiHandler(), 300L);
		ViewAnimationUtils.playAnimation(filterNameText, R.anim.meitu_camera__anim_fade_out_short_time,
				1, null, fadeOutCallback, getUiHandler(), 1300L);
	}

	/**
	 * Reloads only on the first load, or when the movie-filter status differs between the current
	 * and the incoming sticker, because only then does the image need a different crop. Otherwise
	 * the loaded image and face data are kept as they are.
	 */
	private void reloadPreview(final MaterialEntity material, @Nullable MTRenderer.Complete willFilterProcessDoneCallback) {
		boolean preProcessedBitmapChanged = material instanceof CameraSticker && currentSticker != null &&
						currentSticker.isMovieFilter(currentSticker.getInnerARIndex()) !=
								((CameraSticker) material).isMovieFilter(((CameraSticker) material).getInnerARIndex());
		Logger2.debug("PictureData", "preProcessedBitmapChanged: " + preProcessedBitmapChanged);
		Logger2.debug("PictureData", "mInitOriginFinish: " + originalInitialized);
		if (!originalInitialized || preProcessedBitmapChanged) {
			Logger2.debug("PictureData", "start loading preview original bitmap...");
			// The previous bitmap is recycled before the replacement is confirmed to exist. On the
			// failure return below, originalBitmap is cleared so nothing reads the recycled object.
			if (originalBitmap != null && !originalBitmap.isRecycled()) {
				originalBitmap.recycle();
			}
			// A missing or invalid pre-processed bitmap ends the load with filterFailedWhat and a
			// null originalBitmap.
			final NativeBitmap preProcessedBitmap = NativeBitmapPipeline.getOriginal()
					.getBitmap("tag_image_original__pre_processed");
			if (!BitmapUtil.isBitmapValid(preProcessedBitmap)) {
				originalBitmap = null;
				onFilterProcessFailed();
				return;
			}
			// The bitmap is copied so that cropping below never changes the pipeline's
			// pre-processed entry.
			originalBitmap = preProcessedBitmap.copy();
			final boolean hasFace = PictureData.getInstance().faceData != null
					&& PictureData.getInstance().faceData.value != null
					&& PictureData.getInstance().faceData.value.getFaceCounts() > 0;
			// faceData holds a clone of the shared face data, and cutFaceData below is applied to
			// that clone; without faces, it is cleared.
			if (hasFace) {
				if (faceData != null) {
					faceData = null;
				}
				try {
					faceData = (MTFaceData) PictureData.getInstance().faceData.value.clone();
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			} else if (faceData != null) {
				faceData = null;
			}
			if (material instanceof CameraSticker && cropNeeded) {
				final CameraSticker sticker = (CameraSticker) material;
				// Movie filters work on a 16:9 image, cropped around the first face if there is one
				if (sticker.isMovieFilter(sticker.getInnerARIndex())) {
					final int originW = originalBitmap.getWidth();
					final int originH = originalBitmap.getHeight();
					// True for images wider than 16:9 height-to-width; those are cropped in width,
					// and all others are cropped in height.
					boolean isSquareLayout = originH * 1f / originW < 9F / 16;
					final Rect rectCrop = new Rect();
					if (hasFace) {
						RectF tempRect = new RectF(
								faceData.getFaceRectFirst().left * 1.0f * originW,
								faceData.getFaceRectFirst().top * 1.0f * originH,
								faceData.getFaceRectFirst().right * 1.0f * originW,
								faceData.getFaceRectFirst().bottom * 1.0f * originH);
						// Wide case example: 4000x1500 gives a crop width of 1500 / 9 * 16 = 2666;
						// a face centred at x 500 is within 1333 of the left edge, so the crop is
						// 0..2666.
						if (isSquareLayout) {
							int h = (int) (originH / 9.0f * 16f);
							int centerX = (int) tempRect.centerX();
							boolean isLeft = centerX <= h / 2;
							boolean isRight = originW - centerX <= h / 2;

							rectCrop.top = 0;
							rectCrop.bottom = originH;
							if (isLeft) {
								rectCrop.left = 0;
								rectCrop.right = h;
							} else if (isRight) {
								rectCrop.left = originW - h;
								rectCrop.right = originW;
							} else {
								rectCrop.left = centerX - h / 2;
								rectCrop.right = centerX + h / 2;
							}
						} else {
							// Tall case example: 3000x4000 gives a crop height of 3000 / 16 * 9 =
							// 1687; a face centred at y 2000 touches neither edge, so the crop is
							// 2000 - 843 .. 2000 + 843.
							int h = (int) (originW / 16f * 9);
							int centerY = (int) tempRect.centerY();
							boolean isTop = centerY <= h / 2;
							boolean isBottom = originH - centerY <= h / 2;
							rectCrop.left = 0;
							rectCrop.right = originW;
							if (isTop) {
								rectCrop.top = 0;
								rectCrop.bottom = h;
							} else if (isBottom) {
								rectCrop.top = originH - h;
								rectCrop.bottom = originH;
							} else {
								rectCrop.top = centerY - h / 2;
								rectCrop.bottom = centerY + h / 2;
							}
						}
						// The crop is passed as a normalised rect so that face coordinates are
						// re-expressed relative to the cropped image.
						MTFaceDataUtils.cutFaceData(faceData, new RectF(rectCrop.left * 1.0f / originW,
								rectCrop.top * 1.0f / originH, rectCrop.right * 1.0f / originW,
								rectCrop.bottom * 1.0f / originH));
					} else {
						// Without a face, the 16:9 window is centred; for 3000x4000, the top is
						// (4000 - 1687) / 2 = 1156.
						if (isSquareLayout) {
							int h = (int) (originH / 9f * 16);
							rectCrop.left = (originW - h) / 2;
							rectCrop.top = 0;
							rectCrop.right = rectCrop.left + h;
							rectCrop.bottom = originH;
						} else {
							int h = (int) (originW / 16f * 9);
							rectCrop.left = 0;
							rectCrop.top = (originH - h) / 2;
							rectCrop.right = originW;
							rectCrop.bottom = rectCrop.top + h;
						}
					}
					ImageEditProcessor.cut(originalBitmap, rectCrop);
				}
				// Re-bases the blur overlay on the possibly cropped image; this happens only in
				// the sticker crop branch.
				if (BitmapUtil.isBitmapValid(originalBitmap)) {
					applyBlurForBitmap(originalBitmap.getImage());
				}
			}
			previewRenderer.setStickerSource(isStickerSource());
			// Size the image is scaled to for display, bounded by the screen's short and long
			// sides; pixels[0] and pixels[1] become the load size.
			final int[] pixels = BitmapUtil.getScaleInfo(originalBitmap,
					ScreenInfo.getInstance().getShortSide(), ScreenInfo.getInstance().getLongSide());
			if (originalBitmap != null && originalBitmap.getImage() != null) {
				final Bitmap showBitmap = originalBitmap.getImage();
				if (showBitmap != null) {
					try {
						// Only source 2 is ever rescaled, and any failure is logged rather than
						// stopping the load.
						scaleCameraMatrixByRatio(showBitmap.getWidth(), showBitmap.getHeight());
					} catch (Exception e) {
						Logger2.error("PicturePreviewController", "scaleCameraMatrixByScreenRatio Exception e = " + e);
					}
				}
			}
			securelyRunOnUiThread(this::updateTagLayoutForImage);
			// The renderer's face data comes from copyFaceDataForRender, while loadImage receives
			// this controller's possibly cropped clone.
			previewRenderer.setFaceData(copyFaceDataForRender());
			previewRenderer.loadImage(originalBitmap, pixels[0], pixels[1], faceData,
					PictureData.getInstance().deviceOrientation.value.intValue(),
					PictureData.getInstance().pictureExif.value != null ? PictureData.getInstance().pictureExif.value.get("ISOSpeedRatings") : null, willFilterProcessDoneCallback);
			// Gesture limits use the uncropped pre-processed size.
			if (BitmapUtil.isBitmapValid(preProcessedBitmap)) {
				interactionView.setTargetSize(preProcessedBitmap.getWidth(), preProcessedBitmap.getHeight());
			}
			Logger2.debug("PictureData", "load preview original bitmap complete.");
		}
	}

	/**
	 * Repositions tags for the original image size and then for the renderer's output size; tags
	 * are skipped when no tag layout or tag info is bound.
	 */
	private void updateTagLayoutForImage() {
		if (tagDragLayout != null && tagInfo != null && previewRenderer != null) {
			tagDragLayout.updateTags(tagInfo.getList(), originalBitmap.getWidth(), originalBitmap.getHeight());
			tagDragLayout.updateTags(tagInfo.getList(), previewRenderer.getOutputWidth(), previewRenderer.getOutputHeight());
		}
	}

	/**
	 * Fits the crop rect into the surface along its longer side. For example, a 400x200 crop in a
	 * 1080x1440 surface gives b = 0.37 and a height of 200 / 0.37 = 540, so tags are laid out in
	 * 1080x540; the b != 0 guard avoids dividing by zero.
	 */
	private void updateTagLayoutForCrop() {
		RectF rectF = seniorEditView.getCropSelectedRectF();
		if (rectF == null) {
			return;
		}
		float width = rectF.width();
		float height = rectF.height();
		int w = cameraSurfaceView.getWidth();
		int h = cameraSurfaceView.getHeight();
		if (width > height) {
			float b = width / w;
			h = (int) (height / (b != 0 ? b : 1));
		} else {
			float b = height / h;
			w = (int) (width / (b != 0 ? b : 1));
		}
		if (tagInfo != null) {
			tagDragLayout.updateTags(tagInfo.getList(), w, h);
		}
	}

	public void onBlurProgress(int progress) {
		if (blurType == 0) {
			return;
		}
		setBlurStrength(progress);
	}

	/**
	 * Outer radius = progress / 200 * default radius * inverse ratio + max ring width; progress
	 * 100 gives the same 0.5 factor that applyBlurForBitmap uses for the default geometry.
	 */
	public void setBlurStrength(int progress) {
		float width = progress / 200.0f * blurController.getDefaultRadius() * blurController.getInverseRatio() + blurController.getMaxRingWidth();
		blurController.resizeOuter(width, true);
		effectPreview.invalidate();
	}

	/**
	 * Type 0 turns blur off at once by pushing the params and refreshing; other types only change
	 * the overlay shape until a touch-up or dismissBlurEdit commits it.
	 */
	public void setBlurType(final int blurType) {
		this.blurType = blurType;
		previewRenderer.setBlurType(blurType);
		if (blurType != 0) {
			blurController.setShapeType(blurType);
		} else {
			previewRenderer.setBlurParams(this.blurType,
					blurController.getCenterX(),
					blurController.getCenterY(),
					blurController.getAngle(),
					blurController.getInnerRadius(),
					blurController.getOuterRadius(),
					blurController.getBitmapWidth(),
					blurController.getBitmapHeight());
			previewRenderer.refresh(true, true);
		}
	}

	/**
	 * When blur is active, refreshing the edit means hiding the overlay and committing its
	 * geometry.
	 */
	public void refreshBlurEdit() {
		if (blurType == 0) {
			return;
		}
		if (effectPreview != null) {
			dismissBlurEdit();
		}
	}

	/**
	 * Hides the overlay first, then commits the current geometry and refreshes the renderer.
	 */
	public void dismissBlurEdit() {
		setBlurVisible(false);
		effectPreview.invalidate();
		previewRenderer.setBlurParams(blurType,
				blurController.getCenterX(),
				blurController.getCenterY(),
				blurController.getAngle(),
				blurController.getInnerRadius(),
				blurController.getOuterRadius(),
				blurController.getBitmapWidth(),
				blurController.getBitmapHeight());
		previewRenderer.refresh(true, true);
	}

	private void hideFilterName() {
		if (filterNameText != null) {
			filterNameText.clearAnimation();
			filterNameText.setVisibility(View.INVISIBLE);
		}
	}

	public void setRenderEnabled(boolean enabled) {
		previewRenderer.refresh(enabled, false);
	}

	public void setBlurVisible(boolean visible) {
		if (blurController != null) {
			blurController.setOverlayVisible(visible);
		}
	}

	/**
	 * Example: a 3000x4000 image in a 1080x1440 surface gives min(0.36, 0.36) = 0.36, so
	 * 1080x1440. A surface not yet laid out has width 0, so both sizes become 0.
	 */
	public void updateScaledSize() {
		if (BitmapUtil.isBitmapValid(originalBitmap)) {
			int imageW = originalBitmap.getWidth();
			int imageH = originalBitmap.getHeight();
			final float ratio =
					computeFitScale(imageW, imageH, cameraSurfaceView.getWidth(), cameraSurfaceView.getHeight());
			scaledWidth = imageW * ratio;
			scaledHeight = imageH * ratio;
		}
	}

	/**
	 * Aspect-fit scale: the smaller of the target-to-bitmap ratios, so the bitmap fits on both
	 * axes.
	 */
	private float computeFitScale(int bitmapW, int bitmapH, int numerator, int denominator) {
		return Math.min((float) numerator / (float) bitmapW, (float) denominator / (float) bitmapH);
	}

	/**
	 * The default inner radius is a seventh of the shorter side, for example 1080 / 7 = 154; a
	 * zero result falls back to the controller's minimum, and the face radius acts as the lower
	 * bound. Values saved in photoInfo are restored when non-zero and replaced by these defaults
	 * when zero, then pushed to the renderer and snapshotted.
	 */
	private void applyBlurForBitmap(final Bitmap bitmap) {
		if (!BitmapUtils.isValid(bitmap)) {
			return;
		}
		blurController.onBitmapChanged(bitmap);
		final int defaultRadius =
				ZalvaRiaRenderer.minSide(bitmap) / 7;
		int radius = defaultRadius > 0 ? defaultRadius : blurController.getMinRadius();
		final float minRadius = blurController.getFaceRadius();
		if (photoInfo != null && photoInfo.blurParams != null) {
			blurType = photoInfo.blurParams.type;
			blurController.setShapeType(blurType);
			previewRenderer.setBlurType(photoInfo.blurParams.type);
			if (photoInfo.blurParams.centerX != 0) {
				blurController.setCenterX(photoInfo.blurParams.centerX);
			}
			if (photoInfo.blurParams.centerY != 0) {
				blurController.setCenterY(photoInfo.blurParams.centerY);
			}
			blurController.setGeometry(
					photoInfo.blurParams.innerRadius != 0 ? photoInfo.blurParams.innerRadius : Math.max(minRadius, radius),
					photoInfo.blurParams.outerRadius != 0 ? photoInfo.blurParams.outerRadius : blurController.getDefaultRadius() * 0.5f * blurController.getInverseRatio() + blurController.getMaxRingWidth(), photoInfo.blurParams.angle);
			previewRenderer.setBlurParams(blurType,
					blurController.getCenterX(),
					blurController.getCenterY(),
					blurController.getAngle(),
					blurController.getInnerRadius(),
					blurController.getOuterRadius(),
					blurController.getBitmapWidth(),
					blurController.getBitmapHeight());
			syncBlurParams();
		} else {
			blurController.setGeometry(Math.max(minRadius, radius),
					blurController.getDefaultRadius() * 0.5f * blurController.getInverseRatio() + blurController.getMaxRingWidth(), 0);
		}
		blurController.setOverlayVisible(true);
		effectPreview.invalidate();
	}

	/**
	 * Copies the overlay's live geometry into blurParams so applyBlurParams and getBlurParams
	 * report it.
	 */
	public void syncBlurParams() {
		blurParams.type = blurType;
		blurParams.centerX = blurController.getCenterX();
		blurParams.centerY = blurController.getCenterY();
		blurParams.angle = blurController.getAngle();
		blurParams.innerRadius = blurController.getInnerRadius();
		blurParams.outerRadius = blurController.getOuterRadius();
		blurParams.width = blurController.getBitmapWidth();
		blurParams.height = blurController.getBitmapHeight();
	}

	/**
	 * Replays the snapshot rather than the live overlay, so changes made after the last
	 * syncBlurParams are not included.
	 */
	public void applyBlurParams() {
		previewRenderer.setBlurParams(blurParams.type, blurParams.centerX, blurParams.centerY,
				blurParams.angle, blurParams.innerRadius, blurParams.outerRadius, blurParams.width,
				blurParams.height);
		previewRenderer.applyChanges();
	}

	/**
	 * Disables the central UI and posts filterFailedWhat to the UI handler.
	 */
	private void onFilterProcessFailed() {
		if (getCentralController() != null) {
			getCentralController().setUiEnabled(false);
		}
		if (getUiHandler() != null) {
			getUiHandler().obtainMessage(filterFailedWhat).sendToTarget();
		}
	}

	/**
	 * A saved 90 or 270 degree cut swaps the fitted display size; otherwise the crop uses the
	 * bitmap's pixel size.
	 */
	private void initCutLayout(@NonNull NativeBitmap bitmap) {
		if (photoInfo == null || photoInfo.cutParams == null) {
			initCutImage(bitmap.getWidth(), bitmap.getHeight());
		} else {
			final CutParams cutParams = photoInfo.cutParams;
			if (cutParams.angle == 90 || cutParams.angle == 270) {
				swapCropDimensions(true);
			} else {
				initCutImage(bitmap.getWidth(), bitmap.getHeight());
			}
		}
	}

	/**
	 * The minimum crop side is an eighth of the shorter side, for example 375 for 3000x4000; the
	 * crop ratio read before the reset is passed back so the current ratio is kept.
	 */
	private void initCutImage(int nowWidth, int nowHeight) {
		Logger2.debug("PicturePreviewController", "initCutImage wid = " + nowWidth + " , hei = " + nowHeight);
		seniorEditView.setImageSize(nowWidth, nowHeight);
		seniorEditView.setDisplayRatio(1);
		final int min = Math.min(nowWidth, nowHeight);
		seniorEditView.setMinimumCropLength(min / 8);
		final Point mCurCropRatio = seniorEditView.getCropRatio();
		seniorEditView.setImageSize(nowWidth, nowHeight);
		seniorEditView.resetCrop(true, mCurCropRatio);
		seniorEditView.invalidate();
	}

	/**
	 * Acts only for source 2, and not for a captured original that is already initialised. Example
	 * for 4:3: cameraRatio 0.75 and a 3000x3900 bitmap with ratio 0.769 give scale 3000 / 3 * 4 /
	 * 3900 = 1.026, which is applied; scales of 1 or at least 1.1 leave the renderer unchanged. A
	 * ratio matching none of the three constants keeps both sides at 1.
	 */
	private void scaleCameraMatrixByRatio(int width, int height) {
		if (imageSource == 2 && previewRenderer != null) {
			Logger2.debug("PicturePreviewController", "scaleCameraMatrixByScreenRatio bitmap___width = " + width);
			Logger2.debug("PicturePreviewController", "scaleCameraMatrixByScreenRatio bitmap___heith = " + height);
			float mCurrentCameraRatio = CameraSettings.ratioConfig.getFloat();
			final boolean is11Ratio = mCurrentCameraRatio == 1.0F;
			final boolean is43Ratio = mCurrentCameraRatio == 1.3333334F;
			final boolean isFullScreenRatio = mCurrentCameraRatio == 1.7777778F;
			if (PictureData.getInstance().originalFromCapture.value.booleanValue() && originalInitialized) {
				return;
			}
			float leftScale = 1;
			float rightScale = 1;
			if (is11Ratio) {
				Logger2.debug("PicturePreviewController", "scaleCameraMatrixByScreenRatio is11Ratio ");
				leftScale = 1;
				rightScale = 1;
			} else if (is43Ratio) {
				Logger2.debug("PicturePreviewController", "scaleCameraMatrixByScreenRatio is43Ratio ");
				leftScale = 3;
				rightScale = 4;
			} else if (isFullScreenRatio) {
				Logger2.debug("PicturePreviewController", "scaleCameraMatrixByScreenRatio isFullScreenRatio ");
				leftScale = ScreenInfo.getInstance().getShortSide();
				rightScale = ScreenInfo.getInstance().getLongSide();
			}
			float cameraRatio = leftScale / rightScale;
			float bitmapH = height;
			float bitmapW = width;
			float bitmapRatio = bitmapW / bitmapH;
			float scale = 1;
			if (cameraRatio < bitmapRatio) {
				scale = bitmapW / leftScale * rightScale / bitmapH;
			} else if (cameraRatio > bitmapRatio) {
				scale = cameraRatio * bitmapH / bitmapW;
			}
			if (scale > 1 && scale < 1.1) {
				previewRenderer.setScale(scale, scale);
			}
		}
	}

	/**
	 * Does nothing when AR and filter are both off. Material 200199999 uses the face-lift pref /
	 * 100 as its strength (60 gives 0.6), and anything else uses the default strength. Other
	 * sources, and source 1 with importBeautyShape on, get either that material's AR shape or a
	 * face entity; source 1 with the pref off clears the face entity.
	 */
	private void applyBeautyFaceEffect() {
		if (!isCameraFeatureEnabled()) {
			return;
		}
		final CameraSticker faceSticker = PictureData.getInstance().galtaRenApplied.value;
		final boolean isCustomFaceShape = faceSticker != null && faceSticker.getMaterialId() == 200199999L;
		this.effectStrength = isCustomFaceShape
				? CameraSettings.faceLift.getInt().intValue() / 100.0F
				: BeautyDefaults.defaultFaceShapeStrength;
		final boolean notStickerSource = !isStickerSource();
		final boolean stickerFaceShape = isStickerSource()
				&& CameraSettings.importBeautyShape.getBoolean().booleanValue();
		if (notStickerSource || stickerFaceShape) {
			if (isCustomFaceShape) {
				final CameraSticker sticker = PictureData.getInstance().galtaRenApplied.value;
				String contentDir = sticker.getContentDir();
				String dir = !contentDir.endsWith("/") ? contentDir + "/" : contentDir;
				try {
					String configPath = dir + (String) sticker.getInnerARDirs().get(sticker.getInnerARIndex())
							+ File.separator + "configuration.plist";
					float strength = this.effectStrength;
					previewRenderer.applyFaceShape(configPath, strength, strength, strength, strength, strength,
							strength, 0.0F, 0.0F, 0.0F);
				} catch (Exception e) {
					Logger2.logException("PicturePreviewController", e);
				}
			} else if (!isStickerSource()) {
				FaceEntity faceEntity = PictureData.getInstance().currentFaceEntity.value;
				if (faceEntity != null) {
					previewRenderer.applyFaceEntity(faceEntity);
				}
			} else {
				// Source 1 without a custom shape uses material 200199998, queried once and
				// cached; if it is missing, nothing is applied.
				if (defaultSticker == null) {
					defaultSticker = (CameraSticker) MaterialDataControl.queryCameraStickerById(Category.CAMERA_STICKER, 200199998L);
				}
				CameraSticker sticker = defaultSticker;
				if (sticker == null) {
					return;
				}
				sticker.initExtraFieldsIfNeed();
				CameraSticker loadedSticker = defaultSticker;
				String contentDir = loadedSticker.getContentDir();
				if (!contentDir.endsWith("/")) {
					contentDir = contentDir + "/";
				}
				BeautyFileBean b = BeautyFileManager.getInstance().getBeautyFileBean();
				// With an active beauty file, only the face at the file's match index is kept, and
				// that face's entity alpha is set from the file; an out-of-range index leaves the
				// feature list empty.
				if (BeautyFileManager.getInstance().isAvailable() && b != null && "1".equals(b.getStatus())) {
					MTFaceData origin = PictureData.getInstance().faceData.value;
					MTFaceData data = new MTFaceData();
					if (origin == null || origin.getFaceCounts() == 0) {
						return;
					}
					int faceIndex = BeautyFileManager.getInstance().getMatchIndex();
					ArrayList<MTFaceFeature> features1 = new ArrayList<>();
					ArrayList<MTFaceFeature> features2 = origin.getFaceFeautures();
					if (features2 != null && faceIndex < features2.size()) {
						features1.add(features2.get(faceIndex));
					}
					data.setFeatures(features1);
					int faceId = Integer.parseInt(b.getFace_object());
					FaceEntity entity = (FaceEntity) MaterialDataControl.queryMaterialEntity(Category.CAMERA_FACE, faceId);
					if (entity != null) {
						entity.initExtraFieldsIfNeed();
						entity.setAllAlpha("" + Float.parseFloat(b.getFace_value()));
					}
					previewRenderer.setFaceData(data);
					previewRenderer.applyFaceEntity(entity);
				} else {
					// Otherwise the default sticker's AR shape is applied, with the default
					// first-slot strength followed by the computed strength.
					List innerARDirs = loadedSticker.getInnerARDirs();
					if (ListUtils.isNotEmpty(innerARDirs)) {
						int innerARIndex = defaultSticker.getInnerARIndex();
						if (innerARIndex < innerARDirs.size()) {
							String configPath = contentDir + (String) innerARDirs.get(innerARIndex) + File.separator
									+ "configuration.plist";
							float baseStrength = BeautyDefaults.defaultFirstFaceShapeStrength;
							float strength = this.effectStrength;
							previewRenderer.applyFaceShape(configPath, baseStrength, strength, strength, strength,
									strength, strength, 0.0F, 0.0F, 0.0F);
						}
					}
				}
			}
		} else {
			previewRenderer.applyFaceEntity(null);
		}
	}

    @Override
    public void onSizeInitialized(CompoundEffectPreview preview) {
    }

    @Override
    public void onSizeUpdated(CompoundEffectPreview preview) {
    }

    /**
     * Re-feeds the renderer with the stored image; it needs renderer, image and face data all
     * present, so a picture without faces is never reloaded here.
     */
    public void reloadPreviewData() {
        if (getUIControllerManager() == null) {
            return;
        }
        if (previewRenderer != null && originalBitmap != null && faceData != null) {
            final int[] pixels = BitmapUtil.getScaleInfo(originalBitmap,
                    ScreenInfo.getInstance().getShortSide(), ScreenInfo.getInstance().getLongSide());
            previewRenderer.setFaceData(copyFaceDataForRender());
            previewRenderer.loadImage(originalBitmap, pixels[0], pixels[1], faceData,
                    PictureData.getInstance().deviceOrientation.value.intValue(),
                    PictureData.getInstance().pictureExif.value != null ? PictureData.getInstance().pictureExif.value.get("ISOSpeedRatings") : null, PicturePreviewController::emptyCompleteAction);
            previewRenderer.render(false);
        }
    }

    /**
     * Returns when there are no faces. Otherwise it copies the original to the pre-processed key
     * and, when enabled, runs spot removal on that copy with the lazily built face mask;
     * AdConfig.beautyAlgorithm below 1 selects the multi-face call.
     */
    private void applyFaceEffect(boolean isOpenFaceEffect) {
		final MTFaceData faceData = PictureData.getInstance().faceData.value;
		if (faceData == null || faceData.getFaceCounts() <= 0) {
			return;
		}
		final InterPoint inter_point = new InterPoint();
		inter_point.run(NativeBitmapPipeline.getOriginal().getBitmap("tag_image_original"),
				FaceUtil.toEffectFaceData(faceData));
		final NativeBitmapPipeline pipeline =
				NativeBitmapPipeline.getOriginal()
						.selectBitmap("tag_image_original")
						.copyTo("tag_image_original__pre_processed")
						.selectBitmap("tag_image_original__pre_processed");
		if (isOpenFaceEffect) {
			if (bubbleBitmap == null) {
				bubbleBitmap = createFaceMask(NativeBitmapPipeline.getOriginal().getBitmap("tag_image_original"));
			}
			if (AdConfig.beautyAlgorithm.getValue() < 1) {
				pipeline.selectBitmap("tag_image_original__pre_processed")
						.removeSpotsForFaces(faceData, inter_point, true, bubbleBitmap)
						.alias("tag_image_original__pre_processed");
			} else {
				pipeline.selectBitmap("tag_image_original__pre_processed")
						.removeSpotsSingle(faceData, inter_point, true, bubbleBitmap)
						.alias("tag_image_original__pre_processed");
			}
		}

	}

	/**
	 * In beauty-file mode, only the matched face is kept, and an index out of range gives an empty
	 * feature list. Otherwise a clone of the shared face data is returned, or null when there are
	 * no face data or cloning fails.
	 */
	private MTFaceData copyFaceDataForRender() {
		BeautyFileBean b = BeautyFileManager.getInstance().getBeautyFileBean();
		MTFaceData origin = PictureData.getInstance().faceData.value;
		if (BeautyFileManager.getInstance().isAvailable() && b != null && "1".equals(b.getStatus())) {
			if (origin == null) {
				return null;
			}
			MTFaceData data = new MTFaceData();
			int faceIndex = BeautyFileManager.getInstance().getMatchIndex();
			ArrayList<MTFaceFeature> features1 = new ArrayList<>();
			ArrayList<MTFaceFeature> features2 = origin.getFaceFeautures();
			if (features2 != null && faceIndex < features2.size()) {
				features1.add(features2.get(faceIndex));
			}
			data.setFeatures(features1);
			return data;
		}
		if (origin != null) {
			try {
				return (MTFaceData) origin.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Strips the square brackets and splits on commas: "[1.5,2,3]" gives {1.5, 2, 3}; a
	 * non-numeric piece throws NumberFormatException.
	 */
	public float[] parseFloatArray(String str) {
		String[] strArr = str.replace("[", "").replace("]", "").split(",");
		float[] groundPoints = new float[strArr.length];
		for (int i = 0; i < strArr.length; i++) {
			groundPoints[i] = Float.parseFloat(strArr[i]);
		}
		return groundPoints;
	}

	/**
	 * Builds a mask only when an active beauty file has a valid mask, the bitmap is present and
	 * the shared face data has faces; only the first face's points and bounds are used, and every
	 * other case returns null.
	 */
	private NativeBitmap createFaceMask(NativeBitmap bitmap) {
		BeautyFileBean b = BeautyFileManager.getInstance().getBeautyFileBean();
		NativeBitmap maskBmp = null;
		if (BeautyFileManager.getInstance().isAvailable() && b != null && "1".equals(b.getStatus())
				&& BitmapUtil.isBitmapValid(b.getMaskNativeBitmap())) {
			maskBmp = b.getMaskNativeBitmap().copy();
		}
		if (maskBmp == null || bitmap == null) {
			return null;
		}
		float[] groundPoints = parseFloatArray(b.getFace_coefficient());
		MTFaceData data = PictureData.getInstance().faceData.value;
		if (data == null || data.getFaceCounts() == 0) {
			return null;
		}
		EffectFaceData faceData2 = FaceUtil.toEffectFaceData(data);
		final String mtSkinDataPath =
				ModulePaths.rootPath + File.separator + "3DFaceModels";
		final ArrayList<MTFaceFeature> faceFeatures = data.getFaceFeautures();
		if (faceFeatures != null && faceFeatures.size() != 0) {
			MTFaceFeature faceFeature = faceFeatures.get(0);
			List paintList = Arrays.asList(faceFeature.facePoints);
			return FaceFeatureProcessor
					.processUserFaceFeatureMaskWithJudge(maskBmp,
							bitmap, groundPoints, faceData2, 0, new ArrayList<>(paintList), faceFeature.faceBounds,
							mtSkinDataPath, "model/mtskin", BaseApplication.getApplication().getAssets());
		}
		return null;
	}

	private void setPreviewBitmap(Bitmap previewBitmap) {
		cameraSurfaceView.setBitmap(previewBitmap, null);
	}

	/**
	 * rectF is normalised to the image and is offset by the letterbox margin. For example, a
	 * 1080x1440 surface showing 1080x810 has a top margin of 315, so top 0.5 maps to 315 + 405 =
	 * 720.
	 */
	public void updateCropRect(RectF rectF) {
		RectF rect = new RectF();
		int w = cameraSurfaceView.getWidth();
		int h = cameraSurfaceView.getHeight();
		rect.left = (int) ((w - scaledWidth) / 2) + rectF.left * scaledWidth;
		rect.top = (int) ((h - scaledHeight) / 2) + rectF.top * scaledHeight;
		rect.right = (int) ((w - scaledWidth) / 2) + rectF.right * scaledWidth;
		rect.bottom = (int) ((h - scaledHeight) / 2) + rectF.bottom * scaledHeight;
		Logger2.debug("bitmapSize", "width:" + scaledWidth + " scaleHeight：" + scaledHeight);
		Logger2.debug("rectF", "rectWidth:" + rect.width() + " rectHeight：" + rect.height());
		seniorEditView.setSelectedRect(rect);
		seniorEditView.invalidate();
	}

	public float getAspectRatio() {
        return aspectRatio;
    }

    /**
     * Only resetViewport reads it, to decide whether the scaled size is recomputed.
     */
    public void setRotation(float mOrientation) {
        this.rotation = mOrientation;
    }

    public void setEffectVisibility(int visibility) {
        effectPreview.setVisibility(visibility);
    }

    public void updateCorrectView() {
        if (BitmapUtil.isBitmapValid(originalBitmap)) {
            correctView.setCropSize(originalBitmap.getWidth(),
                    originalBitmap.getHeight(), cameraSurfaceView.getWidth(),
                    cameraSurfaceView.getHeight(), cameraSurfaceView.getHandleChangeMatrix());
        }
    }

    public void setCorrectVisibility(int visibility) {
        correctView.setVisibility(visibility);
    }


    public void showBlurOverlay() {
        if (blurType == 0) {
            return;
        }
        setBlurVisible(true);
        effectPreview.invalidate();
    }

    public RectF getCropRectRatio() {
        if (seniorEditView != null) {
            return seniorEditView.getCropSelectedRectFRatio();
        }
        return null;
    }

    /**
     * Showing the crop view also resets the viewport to the full image.
     */
    public void setCropVisibility(int visibility) {
        seniorEditView.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            resetViewport();
        }
    }

    public void resetCropView() {
        seniorEditView.resetCrop(false, null);
    }

    public void setEffectProgress(int progress) {
        previewRenderer.setProgress(progress);
    }

    /**
     * Both soften and skin-smooth get the same level, after the surface exists.
     */
    public void setSoftenLevel(int level) {
        awaitSurfaceCreated();
        previewRenderer.setSoftenLevel(level);
        previewRenderer.setSkinSmoothLevel(level);
        previewRenderer.applyChanges();
    }

    public void setBeautyLevel(int level) {
        awaitSurfaceCreated();
        previewRenderer.setBeautyLevel(level);
        previewRenderer.applyChanges();
    }

    public void setPreviewEffectLevel(int level) {
        awaitSurfaceCreated();
        previewRenderer.setPreviewEffectLevel(level);
        previewRenderer.applyChanges();
    }

    public void applySeniorEffect(String seniorKey, int progress) {
        applySeniorParam(seniorKey, progress, true);
    }

    public boolean isSharpenEnabled() {
        return sharpenEnabled;
    }

    public boolean isMovieFilterApplied() {
        return movieFilterApplied;
    }

    /**
     * progress / 2 is integer division, so odd values round down. For the centred keys, 0 gives
     * -1, 100 gives 0 and 200 gives 1; fade and sharpen map 200 to 1, and dispersion maps 200 to
     * 0.05. Unknown keys are ignored.
     */
    public void applySeniorParam(final String algorithmKey, final int progress, final boolean requestRender) {
        if ("seniorLight".equals(algorithmKey)) {
            float light = progress / 2 / 50f - 1f;
            previewRenderer.setLight(light);
            if (requestRender) {
                previewRenderer.requestRender();
            }
        } else if ("seniorContrastRatio".equals(algorithmKey)) {
            float contrast = progress / 2 / 50f - 1f;
            previewRenderer.setContrast(contrast);
            if (requestRender) {
                previewRenderer.requestRender();
            }
        } else if ("seniorSaturation".equals(algorithmKey)) {
            float saturation = progress / 2 / 50f - 1f;
            previewRenderer.setSaturation(saturation);
            if (requestRender) {
                previewRenderer.requestRender();
            }
        } else if ("seniorTemperature".equals(algorithmKey)) {
            float colorTemperature = progress / 2 / 50f - 1f;
            previewRenderer.setTemperature(colorTemperature);
            if (requestRender) {
                previewRenderer.requestRender();
            }
        } else if ("seniorHighLight".equals(algorithmKey)) {
            float highLight = progress / 2 / 50f - 1f;
            previewRenderer.setHighlight(highLight);
            if (requestRender) {
                previewRenderer.requestRender();
            }
        } else if ("seniorShadows".equals(algorithmKey)) {
            float shadowLight = progress / 2 / 50f - 1f;
            previewRenderer.setShadows(shadowLight);
            if (requestRender) {
                previewRenderer.requestRender();
            }
        } else if ("seniorFade".equals(algorithmKey)) {
            float fade = progress / 2 / 100f;
            previewRenderer.setFade(fade);
            if (requestRender) {
                previewRenderer.requestRender();
            }
        } else if ("seniorVignette".equals(algorithmKey)) {
            float vignette = progress / 2 / 50f - 1f;
            previewRenderer.setVignette(vignette);
            if (requestRender) {
                previewRenderer.requestRender();
            }
        } else if ("seniorSharpen".equals(algorithmKey)) {
            float sharpness = progress / 2 / 100f;
            previewRenderer.setSharpness(sharpness);
            if (requestRender) {
                previewRenderer.requestRender();
            }
        } else if ("seniorDispersion".equals(algorithmKey)) {
            float dispersion = progress / 2 / 2000f;
            previewRenderer.setDispersion(dispersion);
            if (requestRender) {
                previewRenderer.requestRender();
            }
        }
    }

    /**
     * Resets the crop in display pixels with MODE_ORIGINAL and a 0:0 ratio, after refreshing the
     * fitted size.
     */
    public void resetCrop() {
        updateScaledSize();
        final SeniorEditView.CutMode mode = SeniorEditView.CutMode.MODE_ORIGINAL;
        seniorEditView.setImageSizeWithMode(
                (int) scaledWidth, (int) scaledHeight, mode);
        seniorEditView.setDisplayRatio(1);
        final int min = Math.min((int) scaledWidth, (int) scaledHeight);
        seniorEditView.setMinimumCropLength(min / 8);
        seniorEditView.setImageSizeWithMode((int) scaledWidth, (int) scaledHeight, mode);
        seniorEditView.resetCrop(true, new Point(0, 0));
        seniorEditView.invalidate();
    }

    public void resetRendererEffects() {
        previewRenderer.resetEffects();
    }

    /**
     * Chooses at most one layout from the source and ratio, then sizes the picture and the
     * placeholder above it. For a fit layout with short side 1080 and ratio 1.25, the height is
     * 1350 and the placeholder is (1440 - 1350) / 2 = 45; ratios above 4:3 are capped at 1440. The
     * tall-screen layout uses 14:9 as its cap in the same way. When no flag is set, the picture
     * keeps its previous height.
     */
    public void layoutPreview(boolean skipAspectCheck, boolean forceRatio) {
        final boolean tallScreen = ScreenInfo.isTallScreen;
        // At most one of these layouts is chosen
        boolean fitAspectLayout = false;
        boolean tallScreenLayout = false;
        boolean ratio43Layout = false;
        boolean ratio11Layout = false;
        boolean fullScreenLayout = false;
        // forceRatio is true in this branch, so the ratio becomes 4:3, is stored in PictureData,
        // and the 4:3 layout follows.
        if (imageSource == 1 && forceRatio) {
            if (forceRatio) {
                aspectRatio = 1.3333334F;
                PictureData.getInstance().aspectRatio.value = aspectRatio;
            }
            if (Math.abs(aspectRatio - 1.0F) < 0.01F) {
                ratio11Layout = true;
            } else if (Math.abs(aspectRatio - 1.3333334F) < 0.01F) {
                ratio43Layout = true;
            } else if (tallScreen) {
                tallScreenLayout = true;
            } else {
                fitAspectLayout = true;
            }
        } else {
            final float cameraRatio = CameraSettings.ratioConfig.getFloat();
            final boolean is43Ratio = cameraRatio == 1.3333334F;
            final boolean isFullScreenRatio = cameraRatio == 1.7777778F;
            if (cameraRatio == 1.0F) {
                ratio11Layout = true;
            } else if (is43Ratio) {
                if (!skipAspectCheck) {
                    ratio43Layout = true;
                } else if (tallScreen) {
                    tallScreenLayout = true;
                } else {
                    fitAspectLayout = true;
                }
            } else if (isFullScreenRatio) {
                if (!skipAspectCheck) {
                    fullScreenLayout = true;
                } else if (tallScreen) {
                    tallScreenLayout = true;
                } else {
                    fitAspectLayout = true;
                }
            }
        }
        RelativeLayout.LayoutParams pictureParams = (RelativeLayout.LayoutParams) pictureLayout.getLayoutParams();
        // A rule verb of 0 removes the rule, so each pass starts without centring or below
        // constraints.
        pictureParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
        pictureParams.addRule(RelativeLayout.BELOW, 0);
        pictureParams.width = ScreenInfo.getInstance().getShortSide();
        RelativeLayout.LayoutParams placeholderParams = (RelativeLayout.LayoutParams) placeholderView.getLayoutParams();
        placeholderParams.height = 0;
        // Only the full-screen layout drops the white root background.
        if (fullScreenLayout) {
            ViewCompat.setBackground(rootLayout, null);
        } else {
            rootLayout.setBackgroundColor(Color.WHITE);
        }
        if (keepRatioLayout) {
            if (fitAspectLayout) {
                if (aspectRatio > 1.3333334F) {
                    pictureParams.height = (int) (ScreenInfo.getInstance().getShortSide() * 1.3333334F);
                    placeholderParams.height = 0;
                    pictureParams.addRule(RelativeLayout.BELOW, placeholderView.getId());
                } else {
                    pictureParams.height = (int) (ScreenInfo.getInstance().getShortSide() * aspectRatio);
                    placeholderParams.height = ((int) (ScreenInfo.getInstance().getShortSide() * 1.3333334F) - pictureParams.height) / 2;
                    pictureParams.addRule(RelativeLayout.BELOW, placeholderView.getId());
                }
            } else if (tallScreenLayout) {
                if (aspectRatio > 1.5555556F) {
                    pictureParams.height = (int) (ScreenInfo.getInstance().getShortSide() * 14.0F / 9.0F);
                    placeholderParams.height = 0;
                    pictureParams.addRule(RelativeLayout.BELOW, placeholderView.getId());
                } else {
                    pictureParams.height = (int) (ScreenInfo.getInstance().getShortSide() * aspectRatio);
                    placeholderParams.height = ((int) (ScreenInfo.getInstance().getShortSide() * 14.0F / 9.0F) - pictureParams.height) / 2;
                    pictureParams.addRule(RelativeLayout.BELOW, placeholderView.getId());
                }
            } else if (ratio43Layout) {
                pictureParams.height = (int) (ScreenInfo.getInstance().getShortSide() * 1.3333334F);
                placeholderParams.height = PreviewLayoutHelper.fourThreeOffset;
                pictureParams.addRule(RelativeLayout.BELOW, placeholderView.getId());
            } else if (ratio11Layout) {
                pictureParams.height = (int) (ScreenInfo.getInstance().getShortSide() * 1.0F);
                placeholderParams.height = PreviewLayoutHelper.squareOffset;
                pictureParams.addRule(RelativeLayout.BELOW, placeholderView.getId());
            } else if (fullScreenLayout) {
                pictureParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            }
            placeholderView.setLayoutParams(placeholderParams);
        } else {
            pictureParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        }
        pictureLayout.setLayoutParams(pictureParams);
        pictureLayout.getParent().requestLayout();
    }

    @Override
    public void destroy() {
        super.destroy();
        if (BitmapUtil.isBitmapValid(originalBitmap)) {
            originalBitmap.recycle();
        }
        if (faceData != null) {
            faceData = null;
        }
    }

    public void requestRender() {
        previewRenderer.requestRender();
    }

    /**
     * The scaled size is recomputed only at 0, 180 or 360 degrees, and the renderer crop goes back
     * to the whole image.
     */
    public void resetViewport() {
        resetCropView();
        if (rotation == 0 || rotation == 360 || rotation == 180) {
            updateScaledSize();
        }
        previewRenderer.setCropRect(new RectF(0, 0, 1, 1), 0, 0);
        previewRenderer.refresh(true, false);
    }

    /**
     * A null crop leaves the renderer alone, but tags are still relaid out for the current crop.
     */
    public void setCropRect(final RectF crop, int top, int left) {
        if (crop != null) {
            previewRenderer.setCropRect(crop, top, left);
        }
        securelyRunOnUiThread(this::updateTagLayoutForCrop);
    }

    public void setCropSize(int mScreenWidth, int mScreenHeight) {
        if (seniorEditView != null) {
            seniorEditView.setImageSize(mScreenWidth, mScreenHeight);
        }
    }

    /**
     * The first two values become 0.5 plus the offset from the panel default over 200, so default
     * + 100 gives 1.0 and default - 100 gives 0. The third is centred on 0.5 only above the
     * current default.
     */
    public void applyCorrectParams(int[] corrects) {
        float corrects2[] = new float[3];
        corrects2[0] = (corrects[0] - SeniorCorrectPanel.defaultValue) / 200.0f + 0.5f;
        corrects2[1] = (corrects[1] - SeniorCorrectPanel.defaultValue) / 200.0f + 0.5f;
        if (corrects[2] > SeniorCorrectPanel.currentDefault) {
            corrects2[2] =
                    (corrects[2] - SeniorCorrectPanel.currentDefault) / (SeniorCorrectPanel.currentMax * 1.25f) + 0.5f;
        } else {
            corrects2[2] = corrects[2] / SeniorCorrectPanel.currentMax;
        }
        Logger2.debug("PictureData", "correct params: " + corrects2[0] + "," + corrects2[1] + "," + corrects2[2]);
        previewRenderer.setCorrectParams(corrects2);
    }

    public void applyCorrectValues(float[] p, boolean render) {
        previewRenderer.setCorrectParams(p);
        if (render) {
            previewRenderer.requestRender();
        }
    }

    /**
     * Flips importBeautyShape and forces a full reload: the initialised flag is cleared, the
     * filter reset, and the current sticker reapplied. A null current sticker makes the apply
     * return early.
     */
    public void toggleSharpen() {
        final PrefOption<Boolean>  option = CameraSettings.importBeautyShape;
        option.setValue(!option.getBoolean());
        originalInitialized = false;
        resetFilter();
        updateFaceEffect();
        applyMaterial(currentSticker, true);
        previewRenderer.render(false);
        this.cameraSurfaceView.requestChange();
    }

    /**
     * Flips importRemoveAcne and rebuilds the pre-processed bitmap and filter the same way.
     */
    public void toggleOption() {
        final PrefOption<Boolean> prefOption = CameraSettings.importRemoveAcne;
        prefOption.setValue(!prefOption.getBoolean());
        originalInitialized = false;
        resetFilter();
        updateFaceEffect();
        applyMaterial(currentSticker, true);
        this.cameraSurfaceView.requestChange();
    }

    private CameraFilter getLastFilter() {
        return lastFilter;
    }

    /**
     * Records the current filter index, alpha and level, reading skin-care prefs when photoInfo
     * exists and beauty prefs otherwise; the skin-care slot is always 0.
     */
    public void saveFilterState() {
        CameraFilter filter = getLastFilter();
        if (filter != null) {
            boolean fromVideo = imageSource == 1;
            lastFilterIndex = filter.filterIndex;
            lastFilterAlpha = filter.getFilterAlpha(true);
            if (photoInfo != null) {
                int beautyLevel = (fromVideo ? CameraSettings.stickerSkinCareLevel : CameraSettings.skinCareLevel).getInt();
                lastBeautyLevel = beautyLevel;
            } else {
                int beautyLevel = (fromVideo ? CameraSettings.stickerBeautyLevel : CameraSettings.beautyLevel).getInt();
                lastBeautyLevel = beautyLevel;
            }
            lastSkinCareLevel = 0;
        }
    }

    /**
     * Compares the current state with saveFilterState's snapshot; any difference marks the
     * processed picture as unsaved. A null last filter returns false.
     */
    public boolean hasFilterChanged() {
        final CameraFilter filter = getLastFilter();
        boolean changed = false;
        if (filter != null) {
            boolean fromVideo = imageSource == 1;
            final int cameraBeautyLevel;
			if (photoInfo != null) {
				cameraBeautyLevel = (fromVideo ? CameraSettings.stickerSkinCareLevel : CameraSettings.skinCareLevel).getInt().intValue();
			} else {
				cameraBeautyLevel = (fromVideo ? CameraSettings.stickerBeautyLevel : CameraSettings.beautyLevel).getInt().intValue();
			}
            final int filterIndex = filter.filterIndex;
            final float filterAlpha = filter.getFilterAlpha(true);
            final int skinCareLevel = 0;
            changed |= lastBeautyLevel != cameraBeautyLevel;
			changed |= filterAlpha != lastFilterAlpha;
			changed |= filterIndex != lastFilterIndex;
			changed |=  lastSkinCareLevel != skinCareLevel;
			if (changed) {
				PictureData.getInstance().processedPictureSaved.value = Boolean.FALSE;
			}
		}
		return changed;
	}


	/**
	 * Only the first valid bitmap is shown, in both the face overlay and the GL surface.
	 */
	public void setOriginalPreview(Bitmap bitmap) {
		if (cameraSurfaceView != null && !originalPreviewSet && BitmapUtils.isValid(bitmap)) {
			originalPreviewSet = true;
			Logger2.debug("PictureData", "set original preview bitmap");
			filterFaceView.setBitmap(bitmap, false, true);
			if (PictureData.getInstance().pickerBubbleBitmap.value != null) {
				bubbleFaceView.setBitmap(PictureData.getInstance().pickerBubbleBitmap.value, false, true);
				bubbleFaceView.setVisibility(View.VISIBLE);
			}
			setPreviewBitmap(bitmap);
		}
	}

	public boolean isRendererReady() {
		return previewRenderer != null && previewRenderer.isReady();
	}


	/**
	 * Asks the renderer for output at scale 2 and waits up to 4 seconds for it to be cached as the
	 * pre-processed bitmap; source 3 and an already cached result skip the capture.
	 */
	public void waitForPreProcessed() {
		if (imageSource == 3) {
			return;
		}
		if (!preProcessedCached) {
			final CountDownLatch latch = new CountDownLatch(1);
			previewRenderer.setOutputScale((float) 1 / zoomScale * 2f);
			previewRenderer.prepareOutput();
			cameraSurfaceView.getNativeBitmap(bitmap -> cachePreProcessed(latch, bitmap));
			try {
				latch.await(4000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void disableNameHint() {
		this.materialNameHintEnabled = false;
	}

	/**
	 * Full screen only for sources other than 1, with the 16:9 ratio pref and without the
	 * aspect-check skip.
	 */
	public boolean shouldUseFullscreen() {
		if (imageSource == 1) {
			return false;
		}
		final boolean fullAspectRatio = 1.7777778F ==
				CameraSettings.ratioConfig.getFloat().floatValue();
		return fullAspectRatio && !skipAspectCheck;
	}

	/**
	 * Blocks up to 5 seconds for a GL capture and returns null if none arrived.
	 */
	@Nullable
	public Bitmap getPreviewBitmap() {
		final CountDownLatch latch = new CountDownLatch(1);
		final AtomicReference<Bitmap> ref = new AtomicReference<>();
		previewRenderer.capturePreview(bitmap -> storeBitmapAndRelease(ref, latch, bitmap));
		try {
			latch.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Logger2.debug("PictureData", "get preview bitmap from gl time out");
			e.printStackTrace();
		}
		return ref.get();
	}

	public boolean isPostProcessPending() {
		return postProcessPending;
	}

	/**
	 * Swaps to the rotated size and refits it. For example, 1080x810 in a 1080x1440 surface
	 * becomes 810x1080, then min(1.333, 1.333) gives 1080x1440; false reuses the current size.
	 */
	public void swapCropDimensions(boolean updateLayout) {
    		if (updateLayout) {
    			float tmp = scaledWidth;
				scaledWidth = scaledHeight;
				scaledHeight = tmp;
				float ratio = computeFitScale((int) scaledWidth, (int) scaledHeight,
						cameraSurfaceView.getWidth(), cameraSurfaceView.getHeight());
				scaledWidth *= ratio;
				scaledHeight *= ratio;
			}
			initCutImage((int) scaledWidth, (int) scaledHeight);
	}

	public void setFilterName(String name) {
		if (filterNameText != null) {
			filterNameText.setText(name);
		}
	}

	/**
	 * Releases GL only when preserve is true.
	 */
	public void releaseGlSurface(boolean preserve) {
		if (preserve && cameraSurfaceView != null) {
			cameraSurfaceView.releaseGL();
		}
	}

	public boolean isFaceVisible() {
		return faceViewVisible;
	}

	/**
	 * Showing reveals the original overlay only for source 1 or when no galtaRenApplied sticker is
	 * set, and hides the bubble. Hiding restores the bubble and turns off the renderer's original
	 * view; the flag records the request either way.
	 */
	public void setFaceVisible(boolean visible) {
		if (visible) {
			if (isStickerSource() || PictureData.getInstance().galtaRenApplied.value == null) {
				filterFaceView.setVisibility(View.VISIBLE);
				if (PictureData.getInstance().pickerBubbleBitmap.value != null) {
					bubbleFaceView.setVisibility(View.GONE);
				}
			}
		} else {
			filterFaceView.setVisibility(View.GONE);
			if (PictureData.getInstance().pickerBubbleBitmap.value != null) {
				bubbleFaceView.setVisibility(View.VISIBLE);
			}
			previewRenderer.setShowOriginal(false);
		}
		faceViewVisible = visible;
	}

    /**
     * Buckets a 0..100 value into levels 0..6, for example 45 gives 3 and 90 gives 6; 0 and
     * anything outside 1..100 give -1.
     */
    public int mapBeautyLevel(int beautyUI) {
        if (beautyUI == 0) {
            return -1;
        } else if (beautyUI > 0 && beautyUI <= 15) {
            return 0;
        } else if (beautyUI > 15 && beautyUI <= 28) {
            return 1;
        } else if (beautyUI > 28 && beautyUI <= 40) {
            return 2;
        } else if (beautyUI > 40 && beautyUI <= 50) {
            return 3;
        } else if (beautyUI > 50 && beautyUI <= 68) {
            return 4;
        } else if (beautyUI > 68 && beautyUI <= 80) {
            return 5;
        } else if (beautyUI > 80 && beautyUI <= 100) {
            return 6;
        }
        return -1;
    }

    public void restoreCameraSurface() {
        if (this.cameraSurfaceView != null) {
            interactionView.setMtCameraSurfaceView(this.cameraSurfaceView);
        }
    }

    /**
     * Releases GL and detaches the surface from gestures; restoreCameraSurface reattaches it.
     */
    public void releaseCameraSurface() {
        if (this.cameraSurfaceView != null) {
            cameraSurfaceView.releaseGL();
            interactionView.setMtCameraSurfaceView(null);
        }
    }

	public void setGestureListener(FlingImageView.GestureListener listener) {
		if (interactionView != null) {
			interactionView.setExternalGestureListener(listener);
			interactionView.setMtCameraSurfaceView(cameraSurfaceView);
			interactionView.setOriginalView(filterFaceView);
		}
	}

	public void hideFaceView() {
		if (filterFaceView != null) {
			filterFaceView.setVisibility(View.GONE);
		}
	}

	public void setShowAfterRender(boolean showAfterRender) {
		this.showPreviewOnRender = showAfterRender;
	}

	public void setRendererAlpha(int alpha) {
		previewRenderer.setAlpha(alpha);
	}

	/**
	 * Applies one colour to the GL surface, the face overlay and the renderer, converting to argb
	 * order for the view.
	 */
	public void setBackgroundColor2(int r, int g, int b, int a) {
		if (cameraSurfaceView != null) {
			cameraSurfaceView.setBackgroundColor(r, g, b, a);
		}
		if (filterFaceView != null) {
			filterFaceView.setBackgroundColor(Color.argb(a, r, g, b));
		}
		if (previewRenderer != null) {
			previewRenderer.setBackgroundColor(r, g, b, a);
		}
	}

	public void setBubbleBitmap(Bitmap bitmap) {
		if (bubbleFaceView != null && bitmap != null) {
			bubbleFaceView.setBitmap(bitmap, false, true);
		}
	}

	public void setFilterBitmap(Bitmap bitmap) {
		if (filterFaceView != null) {
			filterFaceView.setBitmap(bitmap, false, true);
		}
	}

	public void clearCrop() {
		seniorEditView.resetCrop(false, null);
	}

	@Nullable
	public BlurFilterParams getBlurParams() {
		return blurParams;
	}

	@Nullable
	public CameraSticker getCurrentSticker() {
		return currentSticker;
	}

	public void setCurrentSticker(CameraSticker material) {
		this.currentSticker = material;
	}
}
