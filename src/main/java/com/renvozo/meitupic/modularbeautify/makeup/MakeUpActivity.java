/*
 * Lets the user apply makeup materials (an all-in-one set or single parts: mouth, eyebrow, eye,
 * facial) to one or more faces in a photo, previews the render, and hands the result back to the
 * caller. onCreate builds the views and the material fragment, then initData loads the photo from
 * BitmapCache, a weakly held processing procedure or a cache path, running face detection first
 * when no face data exists. setupFaces prepares FaceDataManager and the renderer. Materials are
 * applied only after both imageReady (from onImageLoaded) and facesReady (after a single face or a
 * face choice) are set. The current part's per-material intensities live in materialIndices and
 * the current positions in five index fields; both are copied into a per-face MakeupSnapshot in
 * faceStates. Rendered bitmaps return through onResult2 and the handler, and confirming goes
 * through a login check before saveResult writes the image back.
 */
package com.renvozo.meitupic.modularbeautify.makeup;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.renvozo.account.AccountEvent;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.ar.ARMakeupFilter;
import com.renvozo.ar.ARModuleLoader;
import com.renvozo.business.ads.meitu.MtbAdLinkUtils;
import com.renvozo.common.BitmapCache;
import com.renvozo.core.MTExifCore.MTExifUserCommentManager;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.event.FunctionEvent;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.gdpr.GdprUtils;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.types.CacheIndex;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.library.uxkit.dialog.SecureDialog;
import com.renvozo.library.uxkit.widget.DotRadioButton;
import com.renvozo.meitupic.meltenor.core.redirect.LoadingDialog;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.TopicEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.MakeupEntity;
import com.renvozo.meitupic.meltenor.core.redirect.AbsRedirectModuleActivity;
import com.renvozo.meitupic.meltenor.module.ModuleDownloadManager;
import com.renvozo.meitupic.meltenor.module.ModuleEnum;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.modularbeautify.R;
import com.renvozo.meitupic.modularbeautify.remold.FaceChooseDialog;
import com.renvozo.meitupic.monitor.ImageProcessMonitor;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.mtcommunity.accounts.AbsMakeupLoginActivity;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import account.eventbus.AccountSdkFacade;
import com.renvozo.pug.core.PugLog;
import com.renvozo.tips.widget.MTHorizontalScrollView;
import com.renvozo.util.FaceDataManager;
import com.renvozo.util.ImageMatrixHelper;
import com.renvozo.util.LanguageUtils;
import com.renvozo.util.ListUtils;
import com.renvozo.util.ViewAnimUtils;
import com.renvozo.view.MultiFaceBaseView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.ThreadMode;

import analytics.AnalyticsUtil;
import animation.ViewAnimationUtils;
import events.EventCenter;
import org.greenrobot.eventbus.Subscribe;
import display.DensityUtils;
import app.callback5.ValueListener;
import app.async.BackgroundExecutor;
import com.bumptech.glide.Glide;
import app.bitmap.BitmapUtil;
import app.bitmap.FaceDetector;
import makeupconfig.MakeupConfigReader;
import app.material.MaterialDataControl;
import utils.NetworkUtils;
import constants.FileConstants;
import app.prefs.PreferenceUtils;
import report2.EditDetailReporter;
import am.StickerEditListener;
import app.stats.ListStatItem;
import app.stats.StatGroup;
import storage.StorageUtil;
import toast.ToastUtil;
import screen.ScreenConfig;
import ui.BitmapUtils;
import app.ui.handler.WeakActivityHandler;

/**
 * The activity is its own listener for the radio menu, clicks, photo touches, renderer results,
 * the material fragment and the fine-tune fragment, so all of these events meet in the fields
 * declared below. Many handlers read faceStates, materialIndices and the index fields without
 * owning them, so the order in which callbacks arrive (fragment list setup, commitMakeup, face
 * choice, material taps) decides what state they see.
 */
public class MakeUpActivity extends MTImageProcessActivity implements RadioGroup.OnCheckedChangeListener,
        View.OnClickListener, MultiFaceView.OnTouchBitmapListener, MakeupRenderer.RenderCallback,
        MakeupCategoryFragment.MakeupCallback, MakeupCallback, StickerEditListener {
    /**
     * Used both to add the material fragment and to find it again, so a recreated activity reuses
     * the fragment the FragmentManager restored instead of stacking a second one in the container.
     */
    private static final String TAG_FRAGMENT = MakeupCategoryFragment.class.getSimpleName();
    /**
     * categoryToButtonId returns this for category 0, so a redirect with no category lands on the
     * all-in-one tab.
     */
    private static final int DEFAULT_CHECKED_ID = R.id.rbtn_beauty_auto;//默认选中按钮id
    /**
     * Face index to MakeupSnapshot. It stays null until initFaceStates runs from commitMakeup,
     * which is why most readers go through hasFaceState; once built it holds copies of
     * defaultState for faces 0 to 9.
     */
    private Map<Integer, MakeupSnapshot> faceStates;
    /**
     * Template snapshot. The init*AlphaList methods bind materialIndices to it and zero its
     * levels, and initFaceStates copies it for every face slot, so it must be filled before
     * commitMakeup.
     */
    private MakeupSnapshot defaultState;
    /**
     * Download prompt for missing modules; checkModulesReady refuses to build a second one while
     * this one is showing.
     */
    private SecureDialog moduleDownloadDialog;
    /**
     * Fine-tune fragment. When it is added, render results go to it (handler message 2) and the
     * back key closes it instead of the activity.
     */
    private BeautyAdjustFragment makeupFragment;
    /**
     * Native copy of the photo used for face detection, renderer input and the hair mask.
     * onDestroy recycles it unless hair detection is still running, in which case
     * detectEyebrowColor recycles it when done.
     */
    private NativeBitmap sourceBitmap;
    private MTFaceData faceData;
    private RadioGroup bottomMenu;
    /**
     * Set by account events 5 and 7. While true, confirming always routes to login, and onDestroy
     * counts one more declined login prompt.
     */
    private boolean accountLoginRequested;
    private DotRadioButton btnAuto;
    private View rootLayout;
    private DotRadioButton btnMouth;
    private DotRadioButton btnEyebrow;
    private DotRadioButton btnEyes;
    private DotRadioButton btnFace;
    /**
     * Id of the checked bottom tab; handler message 0 reads it to tell the renderer which part to
     * edit, and setupMaterialFragment uses it to pick the first subcategory.
     */
    private int checkedButtonId;
    /**
     * True while detectEyebrowColor works on a background thread; it decides whether onDestroy or
     * the detector itself recycles sourceBitmap.
     */
    private boolean isProcessingHair;
    private View chooseFaceButton;
    /**
     * Sub-material ids of the last all-in-one material, read from its config. The first four
     * characters of each id are its category, e.g. an id starting with 4003 is handled as the eye
     * part by typeOfMaterial.
     */
    List<String> materialPaths;
    /**
     * Unmodified photo, shown while the compare button is held or the photo is touched.
     */
    private Bitmap originBitmap;
    private MaterialEntity currentMaterial;
    /**
     * Latest rendered result; onResult2 replaces it and saveResult writes it out.
     */
    private Bitmap workingBitmap;
    private View shopLargeLayout;
    private View shopSmallLayout;
    MTHorizontalScrollView scrollView;
    private ImageView shopIcon;
    private FaceChooseDialog multiFacesDialog;
    private ImageView shopCloseIcon;
    private MultiFaceView photoView;
    private View contrastView;
    private RoundedCorners roundedCorners;
    /**
     * Written by setTimeout and set to 0 when a part is cleared.
     */
    long resetTime;
    private SeekBar intensitySeekBar;
    private MakeupCategoryFragment materialFragment;
    private MakeupRenderer makeupProcessor;
    private TextView intensityText;
    private LoadingDialog progressDialog9;
    /**
     * Makeup type to a list with one intensity per material position in that type's list, -1
     * meaning no intensity stored yet. Values are slider progress; reports divide them by 100, so
     * 70 becomes 0.7. The same map object is stored into the snapshot of the face being edited.
     */
    private HashMap<ARMakeupFilter.MakeupTypeEnum, List<Integer>> materialIndices;
    /**
     * The five hex strings below are what colorNameOf returns for the renderer palette entries;
     * they are stored as the face's eyebrow label and compared in applyEyebrowColor.
     */
    private final String colorBlack = "#000000";
    private final String colorTaupe = "#974E30";
    private final String colorRedBrown = "#691C19";
    private final String colorLightMaroon = "#B27747";
    private final String colorDarkBrown = "#713C2D";
    /**
     * Number of faces from the face data; 1 enables hair color detection and the single-face
     * adjust path, more than 1 brings up the face chooser.
     */
    private int faceCount = 0;
    protected int currentFace = 0;//当前处理人脸
    @SuppressLint("HashMapInitialCapacity")
    private HashMap<Integer, Integer> faceColorIndex = new HashMap<>();//人脸对应眉毛颜色序号
    /**
     * Handles message 0 (push the checked part to the renderer), 1 (show a new render), 2 (refresh
     * the fine-tune page) and 18 (storage problem, finish); also used to post selection changes
     * after the list has switched.
     */
    private final Handler handler = new MakeUpHandler(this);
    private ARMakeupFilter.MakeupTypeEnum currentType = ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_AUTO;
    /**
     * Tab that was active before; onCheckedChanged restores the list selection and slider only
     * when the tab really changes, so re-checking the same tab keeps the user's current state.
     */
    private ARMakeupFilter.MakeupTypeEnum lastType = ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_AUTO;
    /**
     * Position of the chosen material in the current tab's list and the index into materialIndices
     * for that type; the slider and the alpha callbacks read and write this slot.
     */
    private int selectedIndex = 0;//选中的材质
    /**
     * The five position fields below hold the chosen item per part: 0 means none, a positive value
     * is a list position, and -1 means the part was set by an all-in-one material whose item is
     * not in that part's list, in which case reports fall back to the all-in-one intensity.
     */
    private int autoIndex = 0;
    private int mouthIndex = 0;
    private int eyeIndex = 0;
    private int eyebrowIndex = 0;
    private int cheekIndex = 0;
    /**
     * Faces the user actually chose in the dialog (face 0 for a single face); reports only cover
     * these, and face 0 is added if the set is still empty at report time.
     */
    private final Set<Integer> appliedFaces = new HashSet<Integer>();
    /**
     * Current eyebrow tint, starting at palette entry 0; replaced by hair color matching or by
     * applyEyebrowColor and reapplied whenever an eyebrow material is applied.
     */
    private float[] currentColor = MakeupRenderer.palette[0];
    /**
     * Face rectangles in bitmap coordinates for the chooser dialog; filled once by initFaceRects
     * and reused on later openings.
     */
    private ArrayList<RectF> faceRects = new ArrayList<>();
    /**
     * The three flags below gate tryStartMaterialInit: faces confirmed, image loaded, and whether
     * the initial material was already applied.
     */
    private boolean facesReady = false;
    private boolean imageReady = false;
    private boolean initStarted = false;
    /**
     * Translation that slides the large shop banner out of view, 162 dp to the left, used by both
     * hide and collapse.
     */
    private int shopHiddenX = -DensityUtils.dip2px(162.0F);

    private SeekBar.OnSeekBarChangeListener intensityListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Runs for every progress change, including programmatic setProgress, so the label
            // always shows the slider value through the intensity format string.
            intensityText.setText(String.format(BaseApplication.getApplication().getString(R.string.meitu_makeup__intensity), progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The label is only visible while dragging; onStopTrackingTouch hides it again.
            intensityText.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {//调整完成后，设置透明度，应用透明度
            // The loading dialog stays up until the render returns; handler message 1 hides it.
            showLoading(true);
            int progressValue = seekBar.getProgress();

            // In the all-in-one tab the value is stored at autoIndex and also copied into each
            // part slot of the set, so reports and later tab switches show the same intensity.
            // Example: autoIndex 3, progress 70, set containing an eye id while eyeIndex is 5
            // gives materialIndices[AUTO][3] = 70 and materialIndices[EYE][5] = 70.
            if (currentType == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_AUTO) {
                materialIndices.get(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_AUTO).set(autoIndex, progressValue);
                applyIntensityToMaterials(materialPaths, progressValue);
                makeupProcessor.setEffectEnabled(true);
                makeupProcessor.setStrength(progressValue);
                makeupProcessor.exportResult();
            } else {

                // For a single part the value is stored only when selectedIndex fits the list;
                // outside that range it is still sent to the renderer but not remembered.
                List<Integer> currentMakeupItems = materialIndices.get(currentType);
                if (currentMakeupItems != null && selectedIndex < currentMakeupItems.size()) {
                    currentMakeupItems.set(selectedIndex, progressValue);
                }
                makeupProcessor.setEffectEnabled(false);
                makeupProcessor.setStrength(progressValue);
                makeupProcessor.exportResult();
            }

            intensityText.setVisibility(View.GONE);
        }
    };

    /**
     * Receives the face chooser result; on a valid choice it saves the old face's intensities,
     * loads the new face's snapshot into the index fields and restores the list selection and
     * slider for the current tab.
     */
    private FaceChooseDialog.FaceChooseCallback faceChooseListener = new FaceChooseDialog.FaceChooseCallback() {
        // The small helpers below are posted through the handler so the list selection changes
        // after the category switch and adapter refresh already queued.
        private void selectAutoItem() {
            materialFragment.getMaterialSelector().selectMaterialAt(autoIndex, true, true);
        }

        private void clearMouthItem() {
            materialFragment.getMaterialSelector().clearSelection();
        }

        private void selectMouthItem() {
            materialFragment.getMaterialSelector().selectMaterialAt(mouthIndex, true, true);
        }

        private void clearEyebrowItem() {
            materialFragment.getMaterialSelector().clearSelection();
        }

        private void selectEyebrowItem() {
            materialFragment.getMaterialSelector().selectMaterialAt(eyebrowIndex, true, true);
        }

        private void clearEyeItem() {
            materialFragment.getMaterialSelector().clearSelection();
        }

        private void selectEyeItem() {
            materialFragment.getMaterialSelector().selectMaterialAt(eyeIndex, true, true);
        }

        private void clearCheekItem() {
            materialFragment.getMaterialSelector().clearSelection();
        }

        private void selectCheekItem() {
            materialFragment.getMaterialSelector().selectMaterialAt(cheekIndex, true, true);
        }

        @Override
        public void onCancel() {
            // Cancelling counts as keeping the current face, so facesReady is set and the initial
            // material can still be applied.
            facesReady = true;
            tryStartMaterialInit();
            showFaceEditTip(false);
            chooseFaceButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFaceSelected(int index) {
            // Restores the face's eyebrow palette choice in the list; the adapter is refreshed
            // only when the eyebrow list is the one on screen.
            Integer colorIndex = faceColorIndex.get(index);
            if (colorIndex != null && materialFragment != null && materialFragment.panelAnimator.materialAdapter != null) {//保持已设置的材质ui上选中
                materialFragment.setColorIndex(colorIndex);
                if (currentType == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYEBROW) {
                    materialFragment.panelAnimator.materialAdapter.notifyDataSetChanged();
                }
            }
            // Stores the shared materialIndices into the face being left before currentFace
            // changes, so its intensities are kept.
            if (hasFaceState(faceStates, currentFace)) {
                faceStates.get(currentFace).setMakeupItems(materialIndices);//保存选中状态
            }
            currentFace = index;
            facesReady = true;
            FaceDataManager.getInstance().setSelectedFace(index);
            showFaceEditTip(false);
            if (!hasFaceState(faceStates, currentFace)) {
                return;
            }
            MakeupSnapshot currentFaceState = faceStates.get(currentFace);
            if (currentFaceState == null) {
                return;
            }
            // Taps closer than 250 ms end here after currentFace and the selected face were
            // already switched, so the zoom, renderer face and list restore below are skipped for
            // that tap.
            if (AbsRedirectModuleActivity.isWithinClickInterval(250L)) {
                return;
            }

            // Slider reset to the middle first; the branches below overwrite it with the stored
            // value when the part has a chosen item.
            intensitySeekBar.setProgress(50);
            appliedFaces.add(currentFace);
            // Zooms the photo to the chosen face.
            photoView.fitRect(FaceDataManager.getInstance().getFaceRect(index));
            photoView.invalidate();
            // Tells the renderer which face index to edit; refreshFace and the adjust button pass
            // currentFace the same way.
            makeupProcessor.setIntensity(currentFace);
            chooseFaceButton.setVisibility(View.VISIBLE);
            if (!hasFaceState(faceStates, currentFace)) {
                return;
            }
            // Loads the chosen face into the fields using the pairing every writer in this class
            // follows: autoIndex in BrowLevel, mouth in BlushLevel, eye in EyeshadowLevel, eyebrow
            // in LipstickLevel, facial in EyelinerLevel.
            materialIndices = currentFaceState.getMakeupItems();//读取当前脸的状态
            autoIndex = currentFaceState.getBrowLevel();
            mouthIndex = currentFaceState.getBlushLevel();
            eyeIndex = currentFaceState.getEyeshadowLevel();
            eyebrowIndex = currentFaceState.getLipstickLevel();
            cheekIndex = currentFaceState.getEyelinerLevel();

            // Each branch below sets selectedIndex to the part's position, shows the slider with
            // the stored intensity only for a positive position, and hides it for 0 or -1.
            if (currentType == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_AUTO) {
                selectedIndex = autoIndex;
                if (autoIndex > 0) {
                    intensitySeekBar.setProgress(materialIndices.get(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_AUTO).get(autoIndex));
                    intensitySeekBar.setVisibility(View.VISIBLE);
                } else {
                    intensitySeekBar.setVisibility(View.GONE);
                }
                handler.post(() -> selectAutoItem());
            } else if (currentType == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_MOUTH) {
                selectedIndex = mouthIndex;
                // Only this branch switches the list to the mouth category and sends message 0 to
                // push the part to the renderer.
                materialFragment.getMaterialSelector().switchCategory(Category.MAKEUP_MOUTH, true);
                if (mouthIndex <= -1) {
                    materialFragment.panelAnimator.materialAdapter.clearSelection(true);
                    // For -1 the adapter selection is cleared at once, then the posted clear and
                    // select run in queue order.
                    handler.post(() -> clearMouthItem());
                }
                handler.post(() -> selectMouthItem());
                if (mouthIndex > 0) {
                    intensitySeekBar.setProgress(materialIndices.get(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_MOUTH).get(mouthIndex));
                    intensitySeekBar.setVisibility(View.VISIBLE);
                } else {
                    intensitySeekBar.setVisibility(View.GONE);
                }
                handler.sendEmptyMessage(0);
                lastType = currentType;
            } else if (currentType == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYEBROW) {
                selectedIndex = eyebrowIndex;
                if (eyebrowIndex <= -1) {
                    materialFragment.panelAnimator.materialAdapter.clearSelection(true);
                    handler.post(() -> clearEyebrowItem());
                }
                handler.post(() -> selectEyebrowItem());
                if (eyebrowIndex > 0) {
                    intensitySeekBar.setProgress(materialIndices.get(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYEBROW).get(eyebrowIndex));
                    intensitySeekBar.setVisibility(View.VISIBLE);
                } else {
                    intensitySeekBar.setVisibility(View.GONE);
                }
            } else if (currentType == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYE) {
                selectedIndex = eyeIndex;
                if (eyeIndex <= -1) {
                    materialFragment.panelAnimator.materialAdapter.clearSelection(true);
                    handler.post(() -> clearEyeItem());
                }
                handler.post(() -> selectEyeItem());
                if (eyeIndex > 0) {
                    intensitySeekBar.setProgress(materialIndices.get(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYE).get(eyeIndex));
                    intensitySeekBar.setVisibility(View.VISIBLE);
                } else {
                    intensitySeekBar.setVisibility(View.GONE);
                }
            } else if (currentType == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_CHEEK) {
                selectedIndex = cheekIndex;
                if (cheekIndex <= -1) {
                    materialFragment.panelAnimator.materialAdapter.clearSelection(true);
                    handler.post(() -> clearCheekItem());
                }
                handler.post(() -> selectCheekItem());
                if (cheekIndex > 0) {
                    intensitySeekBar.setProgress(materialIndices.get(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_CHEEK).get(cheekIndex));
                    intensitySeekBar.setVisibility(View.VISIBLE);
                } else {
                    intensitySeekBar.setVisibility(View.GONE);
                }
            }
            // facesReady is now true, so this can start the initial material if the image is also
            // loaded.
            tryStartMaterialInit();
            multiFacesDialog.dismissAllowingStateLoss();
        }
    };

    /**
     * Posted 5 seconds after the large banner opens and removed when another banner is shown or
     * the activity is destroyed.
     */
    private final Runnable hideShopRunnable = new Runnable() {
        @Override
        public void run() {
            collapseShopBanner();
        }
    };

    /**
     * Stops saveResult from running again while a save is in progress; reset in its finally block.
     */
    private boolean isSaving = false;

    /**
     * Exact float compare of the first three channels, so only colors equal to a palette entry
     * match.
     */
    private boolean colorEquals(float[] c1, float[] c2) {
        return c1[0] == c2[0] && c1[1] == c2[1] && c1[2] == c2[2];
    }

    private void clearEyebrowSelection() {
        materialFragment.getMaterialSelector().clearSelection();
    }

    /**
     * Maps a palette color to its hex name, e.g. palette entry 1 gives "#000000"; any other color
     * gives "", which applyEyebrowColor uses to skip rendering.
     */
    private String colorNameOf(float[] color) {
        if (colorEquals(color, MakeupRenderer.palette[0])) return colorDarkBrown;
        if (colorEquals(color, MakeupRenderer.palette[1])) return colorBlack;
        if (colorEquals(color, MakeupRenderer.palette[2])) return colorTaupe;
        if (colorEquals(color, MakeupRenderer.palette[3])) return colorRedBrown;
        if (colorEquals(color, MakeupRenderer.palette[4])) return colorLightMaroon;
        return "";
    }

    /**
     * Posted from onCheckedChanged when the eyebrow tab opens with a set position;
     * reselectEyebrowMaterial below does the same and is posted right after it.
     */
    private void selectEyebrowMaterial() {
        materialFragment.getMaterialSelector().selectMaterialAt(eyebrowIndex, true, true);
    }

    private void reselectEyebrowMaterial() {
        materialFragment.getMaterialSelector().selectMaterialAt(eyebrowIndex, true, true);
    }

    /**
     * False before initFaceStates (null map) and for face indexes without a slot, i.e. 10 or more.
     */
    private boolean hasFaceState(Map<Integer, MakeupSnapshot> states, int faceIndex) {
        return states != null && states.get(faceIndex) != null;
    }

    /**
     * Clears the category's new flag in MaterialDataControl; callers run it on BackgroundExecutor.
     * The other open*Category methods do the same for their category.
     */
    private static void openEyebrowCategory() {
        MaterialDataControl.setCategoryNewFlag(Category.MAKEUP_EYEBROW.getCategoryId(), false);
    }

    private void clearEyeSelection() {
        materialFragment.getMaterialSelector().clearSelection();
    }

    private void selectEyeMaterial() {
        materialFragment.getMaterialSelector().selectMaterialAt(eyeIndex, true, true);
    }

    /**
     * Switches the renderer to the given part and zeroes that part's position field and snapshot
     * level. The all-in-one type matches no branch, so only the renderer call happens for it.
     */
    private void resetTypeIndex(ARMakeupFilter.MakeupTypeEnum type) {
        makeupProcessor.applyMakeupType(type);
        if (hasFaceState(faceStates, currentFace)) {
            MakeupSnapshot currentFaceState = faceStates.get(currentFace);
            if (currentFaceState != null) {
                if (type == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_MOUTH) {
                    mouthIndex = 0;
                    currentFaceState.setBlushLevel(0);
                } else if (type == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYE) {
                    eyeIndex = 0;
                    currentFaceState.setEyeshadowLevel(0);
                } else if (type == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYEBROW) {
                    eyebrowIndex = 0;
                    currentFaceState.setLipstickLevel(0);
                } else if (type == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_CHEEK) {
                    cheekIndex = 0;
                    currentFaceState.setEyelinerLevel(0);
                }
            }
        }
    }

    private static void openEyeCategory() {
        MaterialDataControl.setCategoryNewFlag(Category.MAKEUP_EYE.getCategoryId(), false);
    }

    // 保存前按需引导登录
    private void confirmWithLoginCheck() {
        int guideCount = PreferenceUtils.getInt(this, AbsMakeupLoginActivity.makeupLoginCancelTimesKey);
        if (GdprUtils.isInGdprRegion()) {
            saveAndFinish();
        } else if (!AccountSdkFacade.isLogin() && guideCount < 1
                && PreferenceUtils.getInt(this, AbsMakeupLoginActivity.makeupAppCreateStateKey) > 1) {
            AccountLoginHelper.loginFrom(this, 22, "default_tag");
        } else if (!AccountSdkFacade.isLogin() && guideCount == -1) {
            AccountLoginHelper.loginFrom(this, 22, "default_tag");
        } else if (accountLoginRequested) {
            AccountLoginHelper.loginFrom(this, 22, "default_tag");
        } else {
            saveAndFinish();
        }
    }

    private void clearFacialSelection() {
        materialFragment.getMaterialSelector().clearSelection();
    }

    /**
     * With changes, the work runs inside a progress dialog: reportApplyEvent fills alphaMap, which
     * makes saveResult attach the makeup flag to the exif comment. Without changes no result is
     * set before finishing.
     */
    private void saveAndFinish() {
        if (hasAnyAdjustment()) {
            new MtprogressDialog(this, false) {
                @Override
                public void runTask() {
                    ImageProcessMonitor.Companion monitor = ImageProcessMonitor.Companion;
                    // The monitor records size before the save and the action after finish with
                    // the same key, bracketing the processing.
                    monitor.getInstance().recordProcessedSize("\u7f8e\u5986", MakeUpActivity.this.processProcedure);
                    HashMap<ARMakeupFilter.MakeupTypeEnum, Float> alphaMap = new HashMap<>();
                    MakeUpActivity.this.reportApplyEvent(alphaMap);
                    MakeUpActivity.this.reportAppliedStats();
                    MakeUpActivity.this.saveResult(alphaMap);
                    dismissDialog();
                    MakeUpActivity.this.finish();
                    monitor.getInstance().recordAction("\u7f8e\u5986", null, null, MakeUpActivity.this.processProcedure);
                }
            }.show();
        } else {
            reportApplyEvent(null);
            finish();
        }
    }

    private void selectFacialMaterial() {
        materialFragment.getMaterialSelector().selectMaterialAt(cheekIndex, true, true);
    }

    @SuppressLint("HashMapInitialCapacity")
    private void applyAutoMaterials(final MakeupEntity autoMaterial, List<String> list) {
        if (list != null && list.size() > 0) {
            intensitySeekBar.setVisibility(View.VISIBLE);
        }
        makeupProcessor.clearMakeup();
        for (int i = 0; i < list.size(); i++) {

            String configPath = autoMaterial.getContentDir() + list.get(i) + "/makeup.mtdata";//配置文件路径。
            String resourcePath = autoMaterial.getContentDir() + list.get(i);//资源文件路径

            // The whole id is parsed as an int and its first four characters as the category, so
            // ids must be numeric and at least four characters long.
            int materialId = Integer.valueOf(list.get(i));
            ARMakeupFilter.MakeupTypeEnum positionType = typeOfMaterial(Long.valueOf(list.get(i).substring(0, 4)));
            PugLog.recordLevel1("---mtmu---", "setPositionType-auto:" + positionType);
            final int lastIndex = i;
            // Each sub-material reports its default alpha; a stored intensity (not -1) for the
            // current slot wins over the default. Only the callback of the last sub-material
            // updates the slider and copies the value into the part slots.
            makeupProcessor.applyMakeup(materialId, configPath, resourcePath, positionType, new ARMakeupFilter.AlphaCallback() {
                @Override
                public void onDefaultAlpha(int defaultAlpha) {//设置透明度，应用透明度
                    int findAlpha = materialIndices.get(currentType).get(selectedIndex);
                    if (findAlpha != -1) {
                        defaultAlpha = findAlpha;
                    }
                    makeupProcessor.setStrength(defaultAlpha);
                    if (list.size() > 0) {
                        if (lastIndex == (list.size() - 1)) {//最后一种微调完成，透明度的应用到其余材质
                            intensitySeekBar.setProgress(defaultAlpha);
                            materialIndices.get(currentType).set(selectedIndex, defaultAlpha);
                            updateSubMaterialAlpha(materialPaths, defaultAlpha);
                        }
                    }
                }
            });
        }
        // Asks the renderer for one output after all sub-materials were queued; the result comes
        // back through onResult2.
        makeupProcessor.exportResult();
    }

    private static void openFacialCategory() {
        MaterialDataControl.setCategoryNewFlag(Category.MAKEUP_FACIAL.getCategoryId(), false);
    }

    /**
     * Called after a login completes; does what the dialog task of saveAndFinish does, minus the
     * monitor calls.
     */
    private void saveAfterLogin() {
        new MtprogressDialog(this, false) {
            @Override
            public void runTask() {
                HashMap<ARMakeupFilter.MakeupTypeEnum, Float> alphaMap = new HashMap<>();
                MakeUpActivity.this.reportApplyEvent(alphaMap);
                MakeUpActivity.this.reportAppliedStats();
                MakeUpActivity.this.saveResult(alphaMap);
                dismissDialog();
                MakeUpActivity.this.finish();
            }
        }.show();
    }

    /**
     * Sends one event per applied face with material ids and intensities for all five parts; when
     * alphaMap is given it also fills part to intensity/100. A part at position 0 gets a fixed
     * placeholder instead of values, and a part at -1 uses the all-in-one intensity.
     */
    private void reportApplyEvent(@Nullable Map<ARMakeupFilter.MakeupTypeEnum, Float> alphaMap) {
        EventReporter.onEvent("mr_makeupyes");
        // Nothing beyond the confirm event is sent before face states exist or before any
        // intensity list was registered.
        if (faceStates == null || defaultState.getMakeupItems() == null || defaultState.getMakeupItems().size() <= 0) {
            return;
        }
        // A single-face session that never opened the chooser still reports face 0.
        if (appliedFaces.isEmpty()) {
            appliedFaces.add(0);
        }
        for (Map.Entry<Integer, MakeupSnapshot> entry : faceStates.entrySet()) {
            if (entry == null || !appliedFaces.contains(entry.getKey())) {
                continue;
            }
            HashMap<String, String> params = new HashMap<>();
            MakeupSnapshot snapshot = entry.getValue();

            int browIndex = snapshot.getBrowLevel();
            ARMakeupFilter.MakeupTypeEnum autoType = ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_AUTO;
            List<Integer> autoItems = snapshot.getMakeupItems().get(autoType);
            // An empty list for any part returns from the whole method, so the faces after this
            // one are not reported either.
            if (autoItems == null || autoItems.size() == 0) {
                return;
            }
            // The all-in-one intensity at its position; it is also the fallback for parts set by
            // the set (-1).
            int intensity = snapshot.getMakeupItems().get(autoType).get(browIndex);
            long autoId = snapshot.getStartTime();
            if (browIndex != 0) {
                params.put("\u4e00\u952e\u7f8e\u5986\u7d20\u6750", String.valueOf(autoId));
                params.put("\u4e00\u952e\u7f8e\u5986\u6ed1\u6746\u503c", String.valueOf(intensity));
                if (alphaMap != null) {
                    // Example: intensity 70 stores 0.7 for the all-in-one type.
                    alphaMap.put(autoType, intensity * 1.0F / 100.0F);
                }
            } else {
                params.put("\u4e00\u952e\u7f8e\u5986\u7d20\u6750", "\u65e0");
                params.put("\u4e00\u952e\u7f8e\u5986\u6ed1\u6746\u503c", "\u65e0");
            }

            int blushIndex = snapshot.getBlushLevel();
            ARMakeupFilter.MakeupTypeEnum mouthType = ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_MOUTH;
            List<Integer> mouthItems = snapshot.getMakeupItems().get(mouthType);
            if (mouthItems == null || mouthItems.size() == 0) {
                return;
            }
            long mouthId = snapshot.getEndTime();
            int mouthIntensity;
            // -1 means the lipstick came from the all-in-one set without a list position, so its
            // intensity is the set's.
            if (blushIndex != -1) {
                mouthIntensity = snapshot.getMakeupItems().get(mouthType).get(blushIndex);
            } else {
                mouthIntensity = intensity;
            }
            if (blushIndex != 0) {
                params.put("\u5507\u5f69\u7d20\u6750", String.valueOf(mouthId));
                params.put("\u5507\u5f69\u900f\u660e\u5ea6", String.valueOf(mouthIntensity));
                if (alphaMap != null) {
                    alphaMap.put(mouthType, mouthIntensity * 1.0F / 100.0F);
                }
            } else {
                params.put("\u5507\u5f69\u7d20\u6750", "\u65e0");
                params.put("\u5507\u5f69\u900f\u660e\u5ea6", "\u65e0");
            }

            int eyeshadowIndex = snapshot.getEyeshadowLevel();
            ARMakeupFilter.MakeupTypeEnum eyeType = ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYE;
            List<Integer> eyeItems = snapshot.getMakeupItems().get(eyeType);
            if (eyeItems == null || eyeItems.size() == 0) {
                return;
            }
            long eyeId = snapshot.getTotalTime();
            int eyeIntensity;
            if (eyeshadowIndex != -1) {
                eyeIntensity = snapshot.getMakeupItems().get(eyeType).get(eyeshadowIndex);
            } else {
                eyeIntensity = intensity;
            }
            if (eyeshadowIndex != 0) {
                params.put("\u773c\u5f71\u7d20\u6750", String.valueOf(eyeId));
                params.put("\u773c\u5f71\u900f\u660e\u5ea6", String.valueOf(eyeIntensity));
                if (alphaMap != null) {
                    alphaMap.put(eyeType, eyeIntensity * 1.0F / 100.0F);
                }
            } else {
                params.put("\u773c\u5f71\u7d20\u6750", "\u65e0");
                params.put("\u773c\u5f71\u900f\u660e\u5ea6", "\u65e0");
            }

            int browLevel = snapshot.getLipstickLevel();
            ARMakeupFilter.MakeupTypeEnum eyebrowType = ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYEBROW;
            List<Integer> eyebrowItems = snapshot.getMakeupItems().get(eyebrowType);
            if (eyebrowItems == null || eyebrowItems.size() == 0) {
                return;
            }
            long eyebrowId = snapshot.getStepTime();
            int eyebrowIntensity;
            if (browLevel != -1) {
                eyebrowIntensity = snapshot.getMakeupItems().get(eyebrowType).get(browLevel);
            } else {
                eyebrowIntensity = intensity;
            }
            String color = snapshot.getLabel();
            if (browLevel != 0) {
                params.put("\u7709\u6bdb\u7d20\u6750", String.valueOf(eyebrowId));
                params.put("\u7709\u6bdb\u900f\u660e\u5ea6", String.valueOf(eyebrowIntensity));
                params.put("\u7709\u6bdb\u989c\u8272", color);
                if (alphaMap != null) {
                    alphaMap.put(eyebrowType, eyebrowIntensity * 1.0F / 100.0F);
                }
            } else {
                params.put("\u7709\u6bdb\u7d20\u6750", "\u65e0");
                params.put("\u7709\u6bdb\u900f\u660e\u5ea6", "\u65e0");
                params.put("\u7709\u6bdb\u989c\u8272", "\u65e0");
            }

            int facialIndex = snapshot.getEyelinerLevel();
            ARMakeupFilter.MakeupTypeEnum cheekType = ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_CHEEK;
            List<Integer> cheekItems = snapshot.getMakeupItems().get(cheekType);
            if (cheekItems == null || cheekItems.size() == 0) {
                return;
            }
            long cheekId = snapshot.getPauseTime();
            if (facialIndex != -1) {
                // The facial branch reuses the intensity variable, overwriting the all-in-one
                // value when its position is not -1.
                intensity = snapshot.getMakeupItems().get(cheekType).get(facialIndex);
            }
            if (facialIndex != 0) {
                params.put("\u4e94\u5b98\u7acb\u4f53\u7d20\u6750", String.valueOf(cheekId));
                params.put("\u4e94\u5b98\u7acb\u4f53\u900f\u660e\u5ea6", String.valueOf(intensity));
                if (alphaMap != null) {
                    alphaMap.put(cheekType, intensity * 1.0F / 100.0F);
                }
            } else {
                params.put("\u4e94\u5b98\u7acb\u4f53\u7d20\u6750", "\u65e0");
                params.put("\u4e94\u5b98\u7acb\u4f53\u900f\u660e\u5ea6", "\u65e0");
            }
            for (Map.Entry<String, String> param : params.entrySet()) {
                PugLog.recordLevel2("---mtmu---",
                        "\u7edf\u8ba1\u4fe1\u606f\uff1akey:" + param.getKey() + "  value:" + param.getValue());
            }
            // One event per face, sent after the params are logged.
            EventReporter.onEvent("mr_makeupvalue", params);
        }
    }

    /**
     * Picks the first list entry unless something past it is already selected; posted from
     * commitMakeup once the face states exist.
     */
    private void selectFirstMaterialIfNone() {
        if (materialFragment.getMaterialSelector().getSelectedMaterialPosition() <= 0) {
            materialFragment.getMaterialSelector().selectMaterialAt(0, true, true);
        }
    }

    /**
     * Adds the material id under a key for its part category; categories other than 4001 to 4004
     * add nothing.
     */
    private void putTryStat(HashMap<String, String> map, Long categoryId, Long materialId) {

        if (categoryId == 4001) {
            map.put("唇彩", materialId + "");
        } else if (categoryId == 4002) {
            map.put("眉毛", materialId + "");
        } else if (categoryId == 4003) {
            map.put("眼影", materialId + "");
        } else if (categoryId == 4004) {
            map.put("五官立体", materialId + "");
        }
    }

    private void showFaceTip() {
        showFaceEditTip(true);
    }

    /**
     * An all-in-one material (category 4005) reports its own id plus each sub-material under its
     * part key; other materials report only themselves.
     */
    private void reportMaterialTry(MakeupEntity materialResp) {
        HashMap<String, String> map = new HashMap<>();
        if (materialResp.getCategoryId() == 4005) {
            map.put("一键美妆", materialResp.getMaterialId() + "");
            if (materialPaths != null && materialPaths.size() > 0) {
                for (String materialPath : materialPaths) {
                    putTryStat(map, Long.valueOf(materialPath.substring(0, 4)), Long.valueOf(materialPath));
                }
            }
        } else {
            putTryStat(map, materialResp.getCategoryId(), materialResp.getMaterialId());
        }
        EventReporter.onEvent("mr_makeup_try", map);
    }

    /**
     * Retried 100 ms later through notifyItemInsertedSafely, which checks the layout state again
     * and may defer once more.
     */
    private void retryNotifyItemInserted(RecyclerView view, int categoryId, int position) {
        notifyItemInsertedSafely(view, categoryId, position);
    }

    /**
     * Looks up the adapter by the category's default subcategory and notifies a change (not an
     * insert) at the position; an unknown category maps to -1 and finds no adapter.
     */
    private void notifyMaterialInserted(int categoryId, int position) {
        RecyclerView.Adapter adapter = materialFragment.panelAnimator.materialAdaptersByCategory.get(subCategoryIdOf(categoryId));
        if (adapter != null) {
            adapter.notifyItemChanged(position);
        }
    }

    private static void clearMaterialNewFlags(MaterialEntity entity) {
        MaterialDataControl.markMaterialsNotNew(entity.getMaterialId());
    }

    /**
     * Returns -1 for categories without a tab, which onRedirectCategory ignores.
     */
    private int categoryToButtonId(long categoryId) {
        if (categoryId == 0L) {
            return DEFAULT_CHECKED_ID;
        }
        if (categoryId == 4005L) {
            return R.id.rbtn_beauty_auto;
        }
        if (categoryId == 4001L) {
            return R.id.rbtn_beauty_mouth;
        }
        if (categoryId == 4002L) {
            return R.id.rbtn_beauty_eyebrow;
        }
        if (categoryId == 4003L) {
            return R.id.rbtn_beauty_eyes;
        }
        if (categoryId == 4004L) {
            return R.id.rbtn_beauty_face;
        }
        return -1;
    }

    private static void openAutoCategory() {
        MaterialDataControl.setCategoryNewFlag(Category.MAKEUP_AUTO.getCategoryId(), false);
    }

    /**
     * Fills only when the list is empty, so later openings reuse the first result; each face rect
     * is converted from view to bitmap coordinates.
     */
    private void initFaceRects() {
        ArrayList<RectF> rects = faceRects;
        if (rects != null && rects.isEmpty()) {
            for (int i = 0; i < faceCount; i++) {
                RectF faceRect = FaceDataManager.getInstance().getFaceRect(i);
                if (faceRect != null) {
                    faceRects.add(i, photoView.scaleRectToBitmap(faceRect));
                }
            }
        }
    }

    private static void openMouthCategory() {
        MaterialDataControl.setCategoryNewFlag(Category.MAKEUP_MOUTH.getCategoryId(), false);
    }

    /**
     * True only for a material with a non-empty buy link; guards the banner, click and resume
     * report.
     */
    private boolean hasBuyLink(MaterialEntity item) {
        return item != null && !TextUtils.isEmpty(item.getJumpBuyAddr());
    }

    private static void openEyebrowCategoryNow() {
        MaterialDataControl.setCategoryNewFlag(Category.MAKEUP_EYEBROW.getCategoryId(), false);
    }

    private static void openEyeCategoryNow() {
        MaterialDataControl.setCategoryNewFlag(Category.MAKEUP_EYE.getCategoryId(), false);
    }

    /**
     * Fast path: with a valid cached image it builds the native copy and an immutable ARGB_8888
     * working copy. If the cache is invalid, sourceBitmap stays as it was and initData takes the
     * fallback path.
     */
    private void loadSourceBitmap() {//加载图片
        originBitmap = BitmapCache.getImage();
        if (BitmapUtil.isValid(originBitmap)) {
            sourceBitmap = NativeBitmap.createBitmap(originBitmap);
            photoView.setBitmapSilently(originBitmap, true);
            photoView.setOnTouchBitmapInterface(this);
            workingBitmap = originBitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    private static void openFacialCategoryNow() {
        MaterialDataControl.setCategoryNewFlag(Category.MAKEUP_FACIAL.getCategoryId(), false);
    }

    /**
     * Runs the initial material at most once, after both image and faces are ready; onImageLoaded,
     * onFaceViewReady and the face dialog callbacks all call it.
     */
    private void tryStartMaterialInit() {//若人脸和渲染均准备完成，应用素材
        if (!initStarted && imageReady && facesReady) {
            initStarted = true;
            PugLog.recordLevel1("MakeupActivity", "face confirm,start init material");
            securelyRunOnUiThread(() -> applyInitialMaterial());
        }
    }

    /**
     * Shows a new-dot only on unchecked tabs. For the checked tab that has new content, its
     * category flag is cleared on a background thread instead; the else-if chain clears at most
     * one category per call.
     */
    private void updateRadioDots(boolean showAuto, boolean showMouth, boolean showEyebrow, boolean showEye, boolean showFace) {
        btnAuto.setShowSmallDot(showAuto && !btnAuto.isChecked());
        btnMouth.setShowSmallDot(showMouth && !btnMouth.isChecked());
        btnEyebrow.setShowSmallDot(showEyebrow && !btnEyebrow.isChecked());
        btnEyes.setShowSmallDot(showEye && !btnEyes.isChecked());
        btnFace.setShowSmallDot(showFace && !btnFace.isChecked());
        if (showAuto && btnAuto.isChecked()) {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    openAutoCategory();
                }
            });

        } else if (showMouth && btnMouth.isChecked()) {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    openMouthCategory();
                }
            });

        } else if (showEyebrow && btnEyebrow.isChecked()) {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    openEyebrowCategoryNow();
                }
            });

        } else if (showEye && btnEyes.isChecked()) {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    openEyeCategoryNow();
                }
            });

        } else if (showFace && btnFace.isChecked()) {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    openFacialCategoryNow();
                }
            });
        }
    }

    /**
     * Fallback after loading from a procedure or cache: an invalid source ends the activity with a
     * toast; otherwise the cached image is preferred, then the source's own image.
     */
    private void initBitmapFromSource() {//加载图片
        if (!com.renvozo.image_process.BitmapUtil.isValid(sourceBitmap)) {
            ToastUtil.showToastWithContext(BaseApplication.getApplication(),
                    BaseApplication.getApplication().getString(R.string.load_pic_failed_restart_app));
            finish();
            return;
        }
        if (BitmapUtil.isValid(BitmapCache.getImage())) {
            originBitmap = BitmapCache.getImage();
        } else {
            originBitmap = sourceBitmap.getImage();
        }
        workingBitmap = originBitmap.copy(Bitmap.Config.ARGB_8888, false);
        photoView.setBitmapAndInvalidate(originBitmap, true);
        photoView.setOnTouchBitmapInterface(this);
    }

    // RecyclerView 正在布局时延后刷新
    private void notifyItemInsertedSafely(RecyclerView view, int categoryId, int position) {
        if (view == null) {
            return;
        }
        if (view.isComputingLayout()) {
            view.postDelayed(() -> retryNotifyItemInserted(view, categoryId, position), 100L);
        } else {
            runOnUiThread(() -> notifyMaterialInserted(categoryId, position));
        }
    }

    /**
     * Uses 1x1 as the size when the original is invalid. Without face data it only hides loading.
     * With data, a single-face photo is fitted into the view once the layout is known,
     * FaceDataManager is prepared before the renderer is built, and checking the all-in-one tab
     * runs onCheckedChanged.
     */
    private void setupFaces() {
        int faceWidth = BitmapUtils.isValid(originBitmap) ? originBitmap.getWidth() : 1;
        int faceHeight = BitmapUtils.isValid(originBitmap) ? originBitmap.getHeight() : 1;
        if (faceData == null) {
            showLoading(false);
            return;
        } else {
            faceCount = faceData.getFaceCounts();
            photoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Only a single face is fitted here; for more faces the chooser and fitRect
                    // handle zoom.
                    if (faceCount <= 1) {
                        photoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        Matrix matrix = ImageMatrixHelper.getInstance().computeFitMatrix(photoView.getWidth(), photoView.getHeight(),
                                photoView.getBitmapWidth(), photoView.getBitmapHeight());
                        if (matrix != null) {
                            photoView.setBitmapMatrix(matrix);
                            photoView.fitToView(false, false, 0f, true);
                            photoView.invalidate();
                        }
                    }
                }
            });
        }
        FaceDataManager.getInstance().init(faceData, faceWidth, faceHeight);
        FaceDataManager.getInstance().prepare();
        initRenderer();
        bottomMenu.check(R.id.rbtn_beauty_auto);
    }

    /**
     * Cancels any pending collapse, then either shows the icon, expands the banner and schedules a
     * collapse after 5000 ms, or hides the banner for materials without a buy link.
     */
    private void showShopBanner(final MakeupEntity item) {
        shopLargeLayout.removeCallbacks(hideShopRunnable);
        if (hasBuyLink(item)) {
            ViewAnimUtils.setVisible(shopLargeLayout);
            Glide.with(this)
                    .load(item.getJumpBuyIcon())
                    .transform(roundedCorners)
                    .into(shopIcon);

            expandShopBanner();
            shopLargeLayout.postDelayed(hideShopRunnable, 5000L);
            AnalyticsUtil.reportBuySameStyleShow(item.getMaterialId());
        } else {
            hideShopBanner();
        }
    }

    /**
     * Null-safe and skips bitmaps already recycled, so it can be called from several teardown
     * paths.
     */
    private void recycleBitmap(NativeBitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * The flag is set before the task is queued so onDestroy sees it even if the task has not
     * started.
     */
    private void detectEyebrowColorAsync() {
        isProcessingHair = true;
        BackgroundExecutor.execute(() -> detectEyebrowColor());
    }

    /**
     * Unlike collapseShopBanner, this also fades the small entry out, hiding both.
     */
    private void hideShopBanner() {
        shopLargeLayout.clearAnimation();
        shopSmallLayout.clearAnimation();
        shopLargeLayout.animate().translationX(shopHiddenX);
        shopSmallLayout.animate().alpha(0f);
    }

    /**
     * onFaceViewReady is posted so it runs after the work already queued on the view, such as the
     * layout the fit listener waits for.
     */
    private void initFaceView() {
        setupFaces();
        photoView.post(() -> onFaceViewReady());
    }

    /**
     * Builds one stat group with five child lists and adds entries per applied face: id and
     * intensity joined by a backspace character, plus the color for eyebrows. Only positive
     * intensities are added and -1 positions use the all-in-one intensity. Example: material 123
     * at 70 adds "123\b70".
     */
    private void reportAppliedStats() {
        if (faceStates == null
                || defaultState.getMakeupItems() == null
                || defaultState.getMakeupItems().size() <= 0) {
            return;
        }
        if (appliedFaces.isEmpty()) {
            appliedFaces.add(0);
        }

        StatGroup makeupGroup = new StatGroup("03015028");
        EditDetailReporter.getInstance().addEvent(makeupGroup);
        ListStatItem makeupAutoItem = new ListStatItem("03015057");
        makeupGroup.getChildren().add(makeupAutoItem);
        ListStatItem mouthItem = new ListStatItem("03015028");
        makeupGroup.getChildren().add(mouthItem);
        ListStatItem eyebrowItem = new ListStatItem("03015029");
        makeupGroup.getChildren().add(eyebrowItem);
        ListStatItem eyeItem = new ListStatItem("03015030");
        makeupGroup.getChildren().add(eyeItem);
        ListStatItem cheekItem = new ListStatItem("03015031");
        makeupGroup.getChildren().add(cheekItem);

        for (Map.Entry<Integer, MakeupSnapshot> faceStatesAryEntry : faceStates.entrySet()) {
            if (faceStatesAryEntry != null && appliedFaces.contains(faceStatesAryEntry.getKey())) {
                MakeupSnapshot makeupSnapshot = faceStatesAryEntry.getValue();
                int browIndex = makeupSnapshot.getBrowLevel();
                List<Integer> items = makeupSnapshot.getMakeupItems().get(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_AUTO);
                // Like reportApplyEvent, an empty part list returns from the whole method and
                // skips the remaining faces.
                if (items == null || items.size() == 0) {
                    return;
                }
                int autoIntensity = items.get(browIndex);
                int intensity = makeupSnapshot.getMakeupItems().get(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_AUTO).get(browIndex);
                long beginTime = makeupSnapshot.getStartTime();
                if (intensity > 0) {
                    makeupAutoItem.getItems().add(beginTime + "\b" + intensity);
                }

                int blushIndex = makeupSnapshot.getBlushLevel();
                items = makeupSnapshot.getMakeupItems().get(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_MOUTH);
                if (items == null || items.size() == 0) {
                    return;
                }
                if (blushIndex != 0) {
                    long endTime = makeupSnapshot.getEndTime();
                    intensity = blushIndex == -1 ? autoIntensity : makeupSnapshot.getMakeupItems().get(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_MOUTH).get(blushIndex);
                    if (intensity > 0) {
                        mouthItem.getItems().add(endTime + "\b" + intensity);
                    }
                }

                int eyeIndex = makeupSnapshot.getEyeshadowLevel();
                items = makeupSnapshot.getMakeupItems().get(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYE);
                if (items == null || items.size() == 0) {
                    return;
                }
                if (eyeIndex != 0) {
                    long totalTime = makeupSnapshot.getTotalTime();
                    intensity = eyeIndex == -1 ? autoIntensity : makeupSnapshot.getMakeupItems().get(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYE).get(eyeIndex);
                    if (intensity > 0) {
                        eyeItem.getItems().add(totalTime + "\b" + intensity);
                    }
                }

                int eyebrowIndex = makeupSnapshot.getLipstickLevel();
                items = makeupSnapshot.getMakeupItems().get(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYEBROW);
                if (items == null || items.size() == 0) {
                    return;
                }
                if (eyebrowIndex != 0) {
                    long stepTime = makeupSnapshot.getStepTime();
                    intensity = eyebrowIndex == -1 ? autoIntensity : makeupSnapshot.getMakeupItems().get(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYEBROW).get(eyebrowIndex);
                    String color = makeupSnapshot.getLabel();
                    if (intensity > 0) {
                        eyebrowItem.getItems().add(stepTime + "\b" + color + "\b" + intensity);
                        PugLog.recordLevel1("---mtmu---", "\u4e0a\u62a5\u4fe1\u606f\u7709\u6bdb:" + stepTime + "\b" + color + "\bpross:" + intensity);
                    }
                }

                int cheekIndex = makeupSnapshot.getEyelinerLevel();
                items = makeupSnapshot.getMakeupItems().get(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_CHEEK);
                if (items == null || items.size() == 0) {
                    return;
                }
                if (cheekIndex != 0) {
                    long pauseTime = makeupSnapshot.getPauseTime();
                    intensity = cheekIndex != -1 ? makeupSnapshot.getMakeupItems().get(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_CHEEK).get(cheekIndex) : autoIntensity;
                    if (intensity > 0) {
                        cheekItem.getItems().add(pauseTime + "\b" + intensity);
                    }
                }
            }
        }
    }

    /**
     * Renderer input is loaded on a background thread; hair color matching runs only for a single
     * face, since it needs an unambiguous face.
     */
    private void initRenderer() {
        makeupProcessor = new MakeupRenderer(getApplicationContext());
        makeupProcessor.setCallback(this);
        makeupProcessor.setIntensity(currentFace);
        BackgroundExecutor.execute(() -> initRendererInput());
        if (faceCount == 1) {
            detectEyebrowColorAsync();
        }
    }

    /**
     * Reuses the restored fragment when present. For a new one the initial subcategory follows
     * checkedButtonId; from onCreate it is still 0, which matches no tab and keeps the all-in-one
     * default. The listener is set in both cases because it is not part of the arguments.
     */
    private void setupMaterialFragment() {
        setLoadingStateOnUiThread(true);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        String tag = TAG_FRAGMENT;
        materialFragment = (MakeupCategoryFragment) supportFragmentManager.findFragmentByTag(tag);
        if (materialFragment == null) {
            materialFragment = new MakeupCategoryFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("boolean_arg_key_has_subcategory_list_ui", false);
            bundle.putLong("long_arg_key_involved_sub_module", SubModule.MAKEUP.getSubModuleId());
            bundle.putBoolean("arg_key_download_on_non_wifi", true);
            bundle.putBoolean("arg_key_animate_materials_prepared", false);
            Category category = Category.MAKEUP_AUTO;
            long defaultSubCategoryId = category.getDefaultSubCategoryId();
            int checkedId = checkedButtonId;
            if (checkedId == R.id.rbtn_beauty_auto) {
                defaultSubCategoryId = category.getDefaultSubCategoryId();
            } else if (checkedId == R.id.rbtn_beauty_mouth) {
                defaultSubCategoryId = Category.MAKEUP_MOUTH.getDefaultSubCategoryId();
            } else if (checkedId == R.id.rbtn_beauty_eyes) {
                defaultSubCategoryId = Category.MAKEUP_EYE.getDefaultSubCategoryId();
            } else if (checkedId == R.id.rbtn_beauty_eyebrow) {
                defaultSubCategoryId = Category.MAKEUP_EYEBROW.getDefaultSubCategoryId();
            } else if (checkedId == R.id.rbtn_beauty_face) {
                defaultSubCategoryId = Category.MAKEUP_FACIAL.getDefaultSubCategoryId();
            }
            bundle.putLong("arg_key_initial_selected_subcategory_id", defaultSubCategoryId);
            materialFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.v3_beauty_function_fl, materialFragment, tag)
                    .commitAllowingStateLoss();
        }
        materialFragment.setListener(this);
    }

    // 一键美妆包含的各部位素材，同步到当前人脸状态
    private void syncAutoSubMaterials(List<String> list, MakeupSnapshot state) {
        if (list != null) {
            BaseMaterialFragment fragment = materialFragment;
            if (fragment != null && fragment.panelAnimator != null) {
                for (String s : list) {
                    int i = 0;
                    long categoryId = Long.valueOf(s.substring(0, 4));
                    long materialId = Long.valueOf(s);
                    // The adapter for the category's default subcategory must already exist, since
                    // get returns null otherwise.
                    List<?> materials = materialFragment.panelAnimator.materialAdaptersByCategory.get(subCategoryIdOf(categoryId)).getAllMaterials();
                    ARMakeupFilter.MakeupTypeEnum type = typeOfMaterial(categoryId);
                    if (type == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_CHEEK) {
                        cheekIndex = -1;
                        state.setEyelinerLevel(-1);
                        state.setPauseTime(materialId);
                    } else if (type == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYE) {
                        eyeIndex = -1;
                        state.setEyeshadowLevel(-1);
                        state.setTotalTime(materialId);
                    } else if (type == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYEBROW) {
                        eyebrowIndex = -1;
                        state.setLipstickLevel(-1);
                        state.setStepTime(materialId);
                        state.setLabel(colorNameOf(currentColor));
                    } else if (type == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_MOUTH) {
                        mouthIndex = -1;
                        state.setBlushLevel(-1);
                        state.setEndTime(materialId);
                    }
                    for (; i < materials.size(); i++) {
                        if (materialId == ((MaterialEntity) materials.get(i)).getMaterialId()) {
                            if (categoryId == 4001L) {
                                mouthIndex = i;
                                state.setBlushLevel(i);
                                break;
                            }
                            if (categoryId == 4002L) {
                                eyebrowIndex = i;
                                state.setLipstickLevel(i);
                                break;
                            }
                            if (categoryId == 4003L) {
                                eyeIndex = i;
                                state.setEyeshadowLevel(i);
                                break;
                            }
                            if (categoryId == 4004L) {
                                cheekIndex = i;
                                state.setEyelinerLevel(i);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the new flag for material types 0 and 1 on the serial background executor, refreshes
     * the row, then marks the entity's download status as 2 and persists it.
     */
    private void onSubMaterialAlphaSet(int categoryId, int position, MaterialEntity entity) {
        if ((entity.getMaterialType() == 0 || entity.getMaterialType() == 1) && entity.isMelteNorNew()) {
            entity.setMelteNorNew(false);
            BackgroundExecutor.executeOnSerial(() -> clearMaterialNewFlags(entity));
        }
        RecyclerView recyclerView = materialFragment.panelAnimator.materialRecycler;
        if (recyclerView != null) {
            notifyItemInsertedSafely(recyclerView, categoryId, position);
        }
        entity.setDownloadStatus(2);
        MaterialDataControl.saveMaterialDownloadStatus(entity);
    }

    private void initShopViews() {
        shopLargeLayout = findViewById(R.id.layout_shop_large);
        shopIcon = (ImageView) findViewById(R.id.iv_shop_icon);
        shopCloseIcon = (ImageView) findViewById(R.id.iv_shop_close);
        shopSmallLayout = findViewById(R.id.layout_shop_small);
        shopLargeLayout.setOnClickListener(this);
        shopCloseIcon.setOnClickListener(this);
        shopSmallLayout.setOnClickListener(this);
    }

    /**
     * Copies the slider value into each part slot of the set; parts at -1 have no list position
     * and are skipped.
     */
    private void applyIntensityToMaterials(List<String> list, int alpha) {
        if (list != null) {
            BaseMaterialFragment fragment = materialFragment;
            if (fragment != null && fragment.panelAnimator != null) {
                for (String s : list) {
                    long categoryId = Integer.valueOf(s.substring(0, 4)).intValue();
                    if (categoryId == 4001L) {
                        if (mouthIndex != -1) {
                            materialIndices.get(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_MOUTH).set(mouthIndex, alpha);
                        }
                    } else if (categoryId == 4002L) {
                        if (eyebrowIndex != -1) {
                            materialIndices.get(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYEBROW).set(eyebrowIndex, alpha);
                        }
                    } else if (categoryId == 4003L) {
                        if (eyeIndex != -1) {
                            materialIndices.get(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYE).set(eyeIndex, alpha);
                        }
                    } else if (categoryId == 4004L && cheekIndex != -1) {
                        materialIndices.get(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_CHEEK).set(cheekIndex, alpha);
                    }
                }
            }
        }
    }

    /**
     * Opens the current material's buy link and reports the click; nothing happens without a link.
     */
    private void openBuyLink() {
        if (hasBuyLink(currentMaterial)) {
            MtbAdLinkUtils.launchByUri(this, Uri.parse(currentMaterial.getJumpBuyAddr()), null, null);
            AnalyticsUtil.reportBuySameStyleClick(currentMaterial.getMaterialId());
        }
    }

    /**
     * For each sub-material of a set, finds its position in the part's list and writes the alpha
     * there, then refreshes that row; 4001 keeps the MOUTH default type. Only the first match is
     * updated.
     */
    private void updateSubMaterialAlpha(List<String> list, int alpha) {
        if (list != null) {
            BaseMaterialFragment fragment = materialFragment;
            if (fragment != null && fragment.panelAnimator != null) {
                for (String s : list) {
                    int categoryId = Integer.valueOf(s.substring(0, 4));
                    long materialId = Long.valueOf(s);
                    LongSparseArray<GroupedMaterialAdapter> adapters = materialFragment.panelAnimator.materialAdaptersByCategory;
                    long category = categoryId;
                    List<?> materials = adapters.get(subCategoryIdOf(category)).getAllMaterials();
                    for (int i = 0; i < materials.size(); i++) {
                        MaterialEntity entity = (MaterialEntity) materials.get(i);
                        ARMakeupFilter.MakeupTypeEnum type = ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_MOUTH;
                        if (materialId == entity.getMaterialId()) {
                            if (category == 4002L) {
                                type = ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYEBROW;
                            } else if (category == 4003L) {
                                type = ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYE;
                            } else if (category == 4004L) {
                                type = ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_CHEEK;
                            }
                            List<Integer> alphas = materialIndices.get(type);
                            if (alphas != null && alphas.size() > 0 && i < alphas.size()) {
                                alphas.set(i, alpha);
                                onSubMaterialAlphaSet(categoryId, i, entity);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    private void applyLoadingState(boolean loading) {
        showProgress(loading);
    }

    /**
     * Reuses a dialog restored under the tag when the field is empty, and sets the listener on
     * every opening so the callback points at this activity.
     */
    private void showFaceChooseDialog() {
        initFaceRects();
        if (multiFacesDialog == null) {
            multiFacesDialog = (FaceChooseDialog) getSupportFragmentManager().findFragmentByTag("MultiFacesChooseDialogFragment");
        }
        FaceChooseDialog dialog = multiFacesDialog;
        if (dialog != null) {
            dialog.show(getSupportFragmentManager(), "MultiFacesChooseDialogFragment");
            multiFacesDialog.setListener(faceChooseListener);
        } else {
            multiFacesDialog = FaceChooseDialog.newInstance(faceRects);
            multiFacesDialog.setListener(faceChooseListener);
            multiFacesDialog.show(getSupportFragmentManager(), "MultiFacesChooseDialogFragment");
        }
    }

    /**
     * Two loading paths: with a cached bitmap and known face data it sets up faces at once;
     * otherwise it loads the bitmap from the weak procedure cache or the cache path and detects
     * faces asynchronously, finishing with a toast if neither gives a valid bitmap.
     */
    private void initData() {
        defaultState = new MakeupSnapshot();
        faceData = FaceDataManager.getInstance().getFaceData();
        // Keeps the face chosen earlier only when more than one face is known.
        if (FaceDataManager.getInstance().getSelectedFace() >= 0 && FaceDataManager.getInstance().getFaceCount() > 1) {
            currentFace = FaceDataManager.getInstance().getSelectedFace();
        }
        loadSourceBitmap();
        if (com.renvozo.image_process.BitmapUtil.isValid(sourceBitmap) && faceData != null) {
            showLoading(true);
            initFaceView();
        } else {
            showLoading(true);
            Intent intent = getIntent();
            if (intent != null) {
                String procedureId = intent.getStringExtra("extra_process_source_procedure_id");
                String cachePath = intent.getStringExtra("extra_cache_path_as_original");
                HashMap<String, WeakReference<ImageProcessProcedure>> procedures = BitmapCache.weakProcedureCache;
                WeakReference<ImageProcessProcedure> reference = procedures.get(procedureId);
                if (reference != null && reference.get() != null) {
                    sourceBitmap = reference.get().mProcessPipeline.processed();
                } else {
                    // The stale weak entry is removed before falling back to the cache path.
                    procedures.remove(procedureId);
                    if (cachePath != null) {
                        sourceBitmap = CacheIndex.create(cachePath).loadNativeBitmap();
                    }
                }
            }
            initBitmapFromSource();
            if (com.renvozo.image_process.BitmapUtil.isValid(sourceBitmap)) {
                // Detection callbacks are moved to the UI thread; no face ends the activity, a
                // success stores the face data and sets up faces.
                FaceDetector.getInstance().detectFacesAsync(sourceBitmap, new FaceDetector.FaceDetectCallback() {
                    private void handleDetectFailed() {
                        MakeUpActivity.this.showLoading(false);
                        ToastUtil.showToastWithContext(BaseApplication.getApplication(),
                                BaseApplication.getApplication().getString(R.string.load_pic_failed_restart_app));
                        MakeUpActivity.this.finish();
                    }

                    private void handleDetectSuccess(int faceCount) {
                        EventReporter.onEvent("mr_facecnt", "\u4eba\u8138\u6570", String.valueOf(faceCount));
                        MakeUpActivity.this.faceData = FaceDetector.getInstance().getFaceData();
                        FaceDataManager.getInstance().setFaceData(MakeUpActivity.this.faceData);
                        MakeUpActivity.this.initFaceView();
                        MakeUpActivity.this.showLoading(false);
                    }

                    @Override
                    public void onNoFace() {
                        MakeUpActivity.this.runOnUiThread(() -> handleDetectFailed());
                    }

                    @Override
                    public void onFaceDetected(int faceCount) {
                        MakeUpActivity.this.runOnUiThread(() -> handleDetectSuccess(faceCount));
                    }
                });
            } else {
                showLoading(false);
                ToastUtil.showToastWithContext(BaseApplication.getApplication(),
                        BaseApplication.getApplication().getString(R.string.load_pic_failed_restart_app));
                finish();
            }
        }
    }

    /**
     * Binds views and listeners; the facial tab shows a new-dot until the preference is set the
     * first time that tab is tapped.
     */
    private void initView() {
        rootLayout = findViewById(R.id.rootView);
        scrollView = (MTHorizontalScrollView) findViewById(R.id.scrollview_makeup);
        bottomMenu = (RadioGroup) findViewById(R.id.bottom_menu);
        bottomMenu.setOnCheckedChangeListener(this);
        btnAuto = (DotRadioButton) findViewById(R.id.rbtn_beauty_auto);
        btnMouth = (DotRadioButton) findViewById(R.id.rbtn_beauty_mouth);
        btnEyebrow = (DotRadioButton) findViewById(R.id.rbtn_beauty_eyebrow);
        btnEyes = (DotRadioButton) findViewById(R.id.rbtn_beauty_eyes);
        btnFace = (DotRadioButton) findViewById(R.id.rbtn_beauty_face);
        if (!PreferenceUtils.getBooleanDefault(BaseApplication.getApplication(), "sp_key_new_facial_tried")) {
            btnFace.setShowSmallDot(true);
        }
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        chooseFaceButton = findViewById(R.id.btn_choose_face);
        chooseFaceButton.setOnClickListener(this);
        chooseFaceButton.setVisibility(View.GONE);
        photoView = (MultiFaceView) findViewById(R.id.img_photo);
        photoView.setDoubleClick(true);
        intensitySeekBar = (SeekBar) findViewById(R.id.seekbar_intensity);
        intensitySeekBar.setOnSeekBarChangeListener(intensityListener);
        intensitySeekBar.setVisibility(View.GONE);
        findViewById(R.id.btn_choose_face_detail).setOnClickListener(this);
        intensityText = (TextView) findViewById(R.id.v3_beauty_title_anim_tv);
        contrastView = findViewById(R.id.constrast_iv);
        contrastView.setOnTouchListener(new ContrastTouchListener());
        contrastView.setEnabled(false);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        // The label starts visible; later label changes hide or animate it.
        intensityText.setVisibility(View.VISIBLE);
        if (!LanguageUtils.isChinese()) {
            intensityText.setTextSize(20.0F);
        }
        initShopViews();
    }

    /**
     * Back released cancels the dialog, which fires the cancel listener that detaches the download
     * listener; returns false so default key handling still runs.
     */
    private boolean onDownloadDialogKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            try {
                moduleDownloadDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Shown only when FaceEditTipPopup allows it; it is anchored to the detail button, shifted
     * left by half a menu item width, and stays for 3000 ms. singleFace picks the single-face
     * layout.
     */
    private void showFaceEditTip(boolean singleFace) {
        if (FaceEditTipPopup.shouldShow()) {
            FaceEditTipPopup tipPopup = new FaceEditTipPopup(this);
            tipPopup.setTipListener(new FaceEditTipPopup.OnTipListener() {
                @Override
                public void onShow() {
                    PugLog.recordLevel1("MakeupActivity", "onShow");
                    FaceEditTipPopup.recordShow();
                    FaceEditTipPopup.saveShowTime();
                }

                @Override
                public void onDismiss() {
                    PugLog.recordLevel1("MakeupActivity", "onDismiss");
                }
            });
            View anchor = findViewById(R.id.btn_choose_face_detail);
            int offsetX = -BaseApplication.getApplication().getResources()
                    .getDimensionPixelSize(R.dimen.bottom_main_menu_item_width) / 2;
            if (anchor != null) {
                if (singleFace) {
                    tipPopup.setLayout(R.layout.makeup_face_edit_tip_single_layout);
                } else {
                    tipPopup.setLayout(R.layout.makeup_face_edit_tip_layout);
                }
                tipPopup.show(anchor, offsetX, 0, 3000);
            }
        }
    }

    private void dismissDownloadDialog(DialogInterface dialogInterface, int which) {
        moduleDownloadDialog.dismiss();
    }

    /**
     * Runs after the user accepts downloading over mobile data; switches the dialog into progress
     * mode and starts the download.
     */
    private void startDownloadOnMobile(TextView okButton, TextView cancelButton, TextView titleView, TextView textView,
            LinearLayout progressLayout, ValueListener callback, ModuleEnum[] modules,
            DialogInterface dialogInterface, int which) {
        okButton.setVisibility(View.GONE);
        cancelButton.setText(getString(R.string.meitu_body__cancel_download));
        titleView.setText(getString(R.string.meitu_body__downloading));
        textView.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        ModuleDownloadManager.getInstance().startDownload(callback, modules);
    }

    /**
     * Off Wi-Fi, a download needs a connection and an earlier acceptance. Example: on mobile data
     * with the preference already set and connected, the condition is false and the download
     * starts at once; with no connection a toast is shown; otherwise a confirm dialog asks first.
     */
    private void onDownloadClicked(TextView okButton, TextView cancelButton, TextView titleView, TextView textView,
            LinearLayout progressLayout, ValueListener callback, ModuleEnum[] modules, View clickedView) {
        Application application = BaseApplication.getApplication();
        if (!NetworkUtils.isWifi(application)
                && (!PreferenceUtils.getBooleanDefault(application, "sp_key_show_wifi_dialog") || !NetworkUtils.isConnected(application))) {
            if (!NetworkUtils.isConnected(application)) {
                ToastUtil.showResToast(R.string.meitu_app__no_network);
            } else {
                new CommonAlertDialog.Builder(this).setMessage(getString(R.string.meitu_blur__empitiness_effect_non_wifi_alert))
                        .setNegativeButton(R.string.meitu_cancel, (dialogInterface, which) -> dismissDownloadDialog(dialogInterface, which))
                        .setPositiveButton(R.string.continue_download,
                                (dialogInterface, which) -> startDownloadOnMobile(okButton, cancelButton, titleView, textView,
                                        progressLayout, callback, modules, dialogInterface, which))
                        .create().show();
            }
        } else {
            okButton.setVisibility(View.GONE);
            cancelButton.setText(getString(R.string.meitu_body__cancel_download));
            titleView.setText(getString(R.string.meitu_body__downloading));
            textView.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            // Downloading without the dialog stores the acceptance, so later mobile downloads skip
            // the prompt.
            PreferenceUtils.putBoolean(application, "sp_key_show_wifi_dialog", true);
            ModuleDownloadManager.getInstance().startDownload(callback, modules);
        }
    }

    private void onCancelDownloadClicked(View view) {
        moduleDownloadDialog.cancel();
    }

    /**
     * Detaches the progress listener when the dialog is cancelled, so callbacks stop updating it.
     */
    private static void cancelModuleDownload(ValueListener callback, DialogInterface dialogInterface) {
        ModuleDownloadManager.getInstance().removeListener(callback);
    }

    /**
     * Position 0 is the "none" entry, so only a real selection is applied when the image and faces
     * become ready.
     */
    private void applyInitialMaterial() {
        MaterialEntity entity = materialFragment.getMaterialSelector().getSelectedMaterial();
        int position = materialFragment.getMaterialSelector().getSelectedMaterialPosition();
        if (position > 0) {
            PugLog.recordLevel1("---mtmu---", "MakeupActivity#initChoseMaterial#applyMaterial");
            applyMaterial((MakeupEntity) entity, position);
        }
    }

    // 根据头发区域计算眉毛默认颜色
    private void detectEyebrowColor() {
        // Runs on a background thread; a valid hair mask gives a palette color that becomes the
        // current tint and the list's color index. The finally block clears the flag and recycles
        // the source if the activity was destroyed meanwhile, since onDestroy left it alone.
        isProcessingHair = true;
        try {
            NativeBitmap hairMask = ModuleDownloadManager.extractMask(sourceBitmap, ModuleEnum.MODULE_HAIR);
            if (com.renvozo.image_process.BitmapUtil.isValid(hairMask)) {
                float[] color = currentColor = makeupProcessor.matchHairColor(hairMask, sourceBitmap);
                makeupProcessor.setColorTint(color);
                materialFragment.setColorIndex(makeupProcessor.getColorIndex());
                recycleBitmap(hairMask);
            }
        } finally {
            isProcessingHair = false;
            if (isDestroyed()) {
                recycleBitmap(sourceBitmap);
            }
        }
    }

    /**
     * More than one face waits for the chooser; a single face is marked applied and ready right
     * away.
     */
    private void onFaceViewReady() {
        if (faceCount > 1) {
            showFaceChooseDialog();
        } else {
            appliedFaces.add(0);
            facesReady = true;
            tryStartMaterialInit();
        }
    }

    /**
     * Runs on a background thread; the renderer gets the original bitmap and face data, and the
     * outcome is posted to the UI thread.
     */
    private void initRendererInput() {
        if (com.renvozo.image_process.BitmapUtil.isValid(sourceBitmap)) {
            makeupProcessor.loadPhoto(originBitmap, faceData);
            runOnUiThread(() -> onRendererInputReady());
        } else {
            runOnUiThread(() -> onRendererInputFailed());
        }
    }

    /**
     * Static entry that resolves the bitmap the same way initData does and starts face detection
     * with the caller's callback; when no bitmap is found the callback is not called.
     */
    @ExportedMethod
    public static void startMakeUpActivity(String procedureId, String cachePath, FaceDetector.FaceDetectCallback callback) {
        HashMap<String, WeakReference<ImageProcessProcedure>> procedures = BitmapCache.weakProcedureCache;
        WeakReference<ImageProcessProcedure> reference = procedures.get(procedureId);
        NativeBitmap bitmap;
        if (reference != null && reference.get() != null) {
            bitmap = reference.get().mProcessPipeline.processed();
        } else {
            procedures.remove(procedureId);
            if (cachePath != null) {
                bitmap = CacheIndex.create(cachePath).loadNativeBitmap();
            } else {
                bitmap = null;
            }
        }
        if (bitmap != null) {
            FaceDetector.getInstance().detectFacesAsync(bitmap, callback);
        }
    }

    private void onRendererInputReady() {
        showLoading(false);
    }

    private void onRendererInputFailed() {
        ToastUtil.showToastWithContext(BaseApplication.getApplication(),
                BaseApplication.getApplication().getString(R.string.load_pic_failed_restart_app));
        showLoading(false);
        finish();
    }

    private void selectAutoMaterial() {
        materialFragment.getMaterialSelector().selectMaterialAt(autoIndex, true, true);
    }

    private static void openAutoCategoryOnChecked() {
        MaterialDataControl.setCategoryNewFlag(Category.MAKEUP_AUTO.getCategoryId(), false);
    }

    /**
     * Synchronized because it is called from several callbacks; the dialog is created on first use
     * and kept for reuse until onDestroy.
     */
    private synchronized void showLoading(boolean show) {
        if (show) {
            if (this.progressDialog9 == null) {
                this.progressDialog9 = new LoadingDialog(this);
            }
            this.progressDialog9.show();
        } else {
            LoadingDialog dialog = this.progressDialog9;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    private void clearMouthSelection() {
        materialFragment.getMaterialSelector().clearSelection();
    }

    // 收起大购买条，显示小入口
    private void collapseShopBanner() {
        // Slides the large banner out and fades the small entry in, making it visible as the fade
        // starts.
        shopLargeLayout.clearAnimation();
        shopSmallLayout.clearAnimation();
        shopLargeLayout.animate().translationX(shopHiddenX);
        shopSmallLayout.animate().alpha(1.0F).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                ViewAnimUtils.setVisible(shopSmallLayout);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    private void selectMouthMaterial() {
        materialFragment.getMaterialSelector().selectMaterialAt(mouthIndex, true, true);
    }

    // 展开大购买条，隐藏小入口
    private void expandShopBanner() {
        // The reverse of collapseShopBanner: the large banner slides back to 0 and the small entry
        // fades out and is set gone when the fade ends or is cancelled.
        shopLargeLayout.clearAnimation();
        shopSmallLayout.clearAnimation();
        ViewAnimUtils.setVisible(shopLargeLayout);
        shopLargeLayout.animate().translationX(0.0F);
        shopSmallLayout.animate().alpha(0.0F).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
                ViewAnimUtils.setGone(shopSmallLayout);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                ViewAnimUtils.setGone(shopSmallLayout);
            }

            @Override
            public void onAnimationStart(Animator animator) {
                ViewAnimUtils.setVisible(shopSmallLayout);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    private static void openMouthCategoryOnChecked() {
        MaterialDataControl.setCategoryNewFlag(Category.MAKEUP_MOUTH.getCategoryId(), false);
    }

    /**
     * True when any face has a part position other than 0, including -1 from an all-in-one set;
     * the all-in-one position itself is not checked. Example: one face with EyeshadowLevel -1
     * gives true.
     */
    public boolean hasAnyAdjustment() {
        Map<Integer, MakeupSnapshot> states = faceStates;
        if (states == null) {
            return false;
        }
        synchronized (states) {
            for (Map.Entry<Integer, MakeupSnapshot> entry : faceStates.entrySet()) {
                MakeupSnapshot makeupSnapshot = entry.getValue();
                if (makeupSnapshot != null && (makeupSnapshot.getLipstickLevel() != 0 || makeupSnapshot.getEyeshadowLevel() != 0
                        || makeupSnapshot.getBlushLevel() != 0 || makeupSnapshot.getEyelinerLevel() != 0)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void onRedirectCategory(long categoryId) {
        PugLog.recordLevel1("MakeupActivity", "doFunctionRedirect:  categoryId " + categoryId);
        int buttonId = categoryToButtonId(categoryId);
        if (buttonId != -1) {
            if (buttonId != checkedButtonId) {
                checkedButtonId = buttonId;
            }
            RadioGroup group = bottomMenu;
            if (group != null) {
                group.check(buttonId);
            }
        }
    }

    /**
     * Returns true only when every module is usable. Otherwise it shows a download dialog (unless
     * one is showing) and returns false; a successful download loads the AR 3D module and a
     * failure shows a toast.
     */
    public boolean checkModulesReady(ModuleEnum[] modules, int textRes, int titleRes) {
        boolean allUsable = true;
        for (ModuleEnum module : modules) {
            if (!module.isUsable()) {
                allUsable = false;
                break;
            }
        }
        if (allUsable) {
            return true;
        }
        Dialog dialog = moduleDownloadDialog;
        if (dialog != null && dialog.isShowing()) {
            return false;
        }
        moduleDownloadDialog = new SecureDialog(this, R.style.material_style_dialog);
        moduleDownloadDialog.setContentView(R.layout.meitu_beauty__dialog_module_download);
        moduleDownloadDialog.setCanceledOnTouchOutside(false);
        moduleDownloadDialog.setOnKeyListener((dialogInterface, keyCode, event) -> onDownloadDialogKey(dialogInterface, keyCode, event));
        TextView okButton = (TextView) moduleDownloadDialog.findViewById(R.id.btn_ok);
        TextView cancelButton = (TextView) moduleDownloadDialog.findViewById(R.id.btn_cancel);
        ProgressBar progressBar = (ProgressBar) moduleDownloadDialog.findViewById(R.id.download_progress_view);
        TextView progressText = (TextView) moduleDownloadDialog.findViewById(R.id.progress_text);
        LinearLayout progressLayout = (LinearLayout) moduleDownloadDialog.findViewById(R.id.progress_ll);
        TextView downloadText = (TextView) moduleDownloadDialog.findViewById(R.id.download_text);
        TextView downloadTitle = (TextView) moduleDownloadDialog.findViewById(R.id.download_title);
        downloadText.setText(getString(textRes));
        downloadTitle.setText(getString(titleRes));
        ValueListener callback = new ValueListener() {
            private void handleDownloadResult(boolean success) {
                MakeUpActivity.this.moduleDownloadDialog.dismiss();
                if (success) {
                    ARModuleLoader.with(MakeUpActivity.this).loadModule(ModuleEnum.MODULE_AR_3D_V2.getModulePath());
                } else {
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(), MakeUpActivity.this.getString(R.string.download_fail));
                }
            }

            private void updateProgress(ProgressBar bar, int progress, TextView view) {
                bar.setProgress(progress);
                view.setText(progress + "%");
            }

            @Override
            public void onIndexChanged(int progress) {
                PugLog.recordLevel1("MakeupActivity", "download percent:" + progress);
                MakeUpActivity.this.securelyRunOnUiThread(() -> updateProgress(progressBar, progress, progressText));
            }

            @Override
            public void onToggled(boolean success) {
                MakeUpActivity.this.securelyRunOnUiThread(() -> handleDownloadResult(success));
            }
        };
        okButton.setOnClickListener(view -> onDownloadClicked(okButton, cancelButton, downloadTitle, downloadText,
                progressLayout, callback, modules, view));
        cancelButton.setOnClickListener(view -> onCancelDownloadClicked(view));
        moduleDownloadDialog.setOnCancelListener(dialogInterface -> cancelModuleDownload(callback, dialogInterface));
        moduleDownloadDialog.show();
        return false;
    }

    // 一键美妆下各部位都已清空时，重置一键美妆选中
    public void resetAutoIndexIfEmpty(List<String> list) {
        // Used after one part is cleared. If the auto slot is set and the absolute levels of the
        // set's parts add up to 0, the auto selection is reset as well. Example: mouth 0 and eye 0
        // give 0, so it resets; mouth 0 and eye 3 give 3, so it stays. A null list always resets.
        MakeupSnapshot state = faceStates.get(currentFace);
        // Requires faceStates to exist; a face without a snapshot does nothing. Categories other
        // than 4001 to 4004 in the list are skipped.
        if (state == null) {
            return;
        }
        if (list == null) {
            autoIndex = 0;
            state.setBrowLevel(0);
            return;
        }
        if (state.getBrowLevel() > 0) {
            int levelSum = 0;
            for (int i = 0; i < list.size(); i++) {
                long categoryId = Long.parseLong(list.get(i).substring(0, 4));
                int level;
                if (categoryId == 4001L) {
                    level = state.getBlushLevel();
                } else if (categoryId == 4002L) {
                    level = state.getLipstickLevel();
                } else if (categoryId == 4003L) {
                    level = state.getEyeshadowLevel();
                } else {
                    if (categoryId != 4004L) {
                        continue;
                    }
                    level = state.getEyelinerLevel();
                }
                levelSum += Math.abs(level);
            }
            if (levelSum == 0) {
                autoIndex = 0;
                state.setBrowLevel(0);
            }
        }
    }

    @Override
    public void setSelectionState(boolean showAuto, boolean showMouth, boolean showEyebrow, boolean showEye, boolean showFace) {
        securelyRunOnUiThread(() -> updateRadioDots(showAuto, showMouth, showEyebrow, showEye, showFace));
    }

    @Override
    public void applyEyebrowColor(float[] color, int index) {
        if (!hasFaceState(faceStates, currentFace)) {
            return;
        }
        String colorName = colorNameOf(color);
        int tipRes = R.string.meitu_velnedor_makeup_switch_black;
        if (!"#000000".equals(colorName)) {
            if ("#713C2D".equals(colorName)) {
                tipRes = R.string.meitu_velnedor_makeup_switch_dark_brown;
            } else if ("#B27747".equals(colorName)) {
                tipRes = R.string.meitu_velnedor_makeup_switch_light_maroom;
            } else if ("#691C19".equals(colorName)) {
                tipRes = R.string.meitu_velnedor_makeup_switch_red_brown;
            } else if ("#974E30".equals(colorName)) {
                tipRes = R.string.meitu_velnedor_makeup_switch_taupe;
            }
        }
        faceColorIndex.put(currentFace, index);
        intensityText.setText(tipRes);
        ViewAnimationUtils.startAnimation(intensityText, R.anim.meitu_makeup__anim_fade_in_short2x_time, 2, null, 300L);
        ViewAnimationUtils.startAnimation(intensityText, R.anim.meitu_makeup__anim_fade_out_short_time, 1, null, 1300L);
        showLoading(true);
        currentColor = color;
        if (!TextUtils.isEmpty(colorName)) {
            MakeupSnapshot state = faceStates.get(currentFace);
            if (state != null) {
                state.setLabel(colorName);
            }
            makeupProcessor.setColorTint(color);
            makeupProcessor.exportResult();
        }
    }

    /**
     * Moves the progress change onto the UI thread for callers on other threads.
     */
    public void setLoadingStateOnUiThread(boolean loading) {
        runOnUiThread(() -> applyLoadingState(loading));
    }

    /**
     * Removes the fine-tune fragment if present and clears the field, so back and render results
     * return to the main view.
     */
    public void removeAdjustFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment adjustFragment = fragmentManager.findFragmentById(R.id.v3_beauty_fragment_adjust);
        if (adjustFragment != null) {
            fragmentManager.beginTransaction().remove(adjustFragment).commitAllowingStateLoss();
            makeupFragment = null;
        }
    }

    @Override
    public void onResult2(Bitmap bitmap) {
        workingBitmap = bitmap;
        Fragment fragment = makeupFragment;
        if (fragment != null && fragment.isAdded()) {
            Message message = new Message();
            message.what = 2;
            handler.sendMessage(message);
        } else {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    }

    /**
     * Maps a part category to its default subcategory, the key of materialAdaptersByCategory; any
     * other category gives -1.
     */
    public long subCategoryIdOf(long categoryId) {
        if (categoryId == 4001L) {
            return Category.MAKEUP_MOUTH.getDefaultSubCategoryId();
        }
        if (categoryId == 4002L) {
            return Category.MAKEUP_EYEBROW.getDefaultSubCategoryId();
        }
        if (categoryId == 4003L) {
            return Category.MAKEUP_EYE.getDefaultSubCategoryId();
        }
        if (categoryId == 4004L) {
            return Category.MAKEUP_FACIAL.getDefaultSubCategoryId();
        }
        return -1L;
    }

    /**
     * Maps a part category to a makeup type; any unknown category is treated as MOUTH.
     */
    public ARMakeupFilter.MakeupTypeEnum typeOfMaterial(Long categoryId) {
        if (categoryId.longValue() == 4001L) {
            return ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_MOUTH;
        }
        if (categoryId.longValue() == 4002L) {
            return ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYEBROW;
        }
        if (categoryId.longValue() == 4003L) {
            return ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYE;
        }
        if (categoryId.longValue() == 4004L) {
            return ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_CHEEK;
        }
        return ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_MOUTH;
    }

    @SuppressLint({"UseSparseArrays", "HashMapInitialCapacity"})
    public void initAutoAlphaList(int count) {
        if (materialIndices == null) {
            HashMap<ARMakeupFilter.MakeupTypeEnum, List<Integer>> map = materialIndices = new HashMap<>();
            defaultState.setMakeupItems(map);
            defaultState.setBrowLevel(0);
            defaultState.setLipstickLevel(0);
            defaultState.setEyeshadowLevel(0);
            defaultState.setBlushLevel(0);
        }
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(Integer.valueOf(-1));
        }
        materialIndices.put(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_AUTO, list);
    }

    @Override
    public void onViewBound() {
        if (makeupFragment == null) {
            makeupFragment = (BeautyAdjustFragment) getSupportFragmentManager()
                    .findFragmentByTag(BeautyAdjustFragment.TAG);
        }
        BeautyAdjustFragment fragment = makeupFragment;
        if (fragment != null) {
            fragment.setBitmap(workingBitmap, true);
        }
    }

    @SuppressLint({"UseSparseArrays", "HashMapInitialCapacity"})
    public void initEyeAlphaList(int count) {
        if (materialIndices == null) {
            HashMap<ARMakeupFilter.MakeupTypeEnum, List<Integer>> map = materialIndices = new HashMap<>();
            defaultState.setMakeupItems(map);
            defaultState.setBrowLevel(0);
            defaultState.setLipstickLevel(0);
            defaultState.setEyeshadowLevel(0);
            defaultState.setBlushLevel(0);
        }
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(Integer.valueOf(-1));
        }
        materialIndices.put(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYE, list);
    }

    @SuppressLint({"UseSparseArrays", "HashMapInitialCapacity"})
    public void initEyebrowAlphaList(int count) {
        if (materialIndices == null) {
            HashMap<ARMakeupFilter.MakeupTypeEnum, List<Integer>> map = materialIndices = new HashMap<>();
            defaultState.setMakeupItems(map);
            defaultState.setBrowLevel(0);
            defaultState.setLipstickLevel(0);
            defaultState.setEyeshadowLevel(0);
            defaultState.setBlushLevel(0);
        }
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(Integer.valueOf(-1));
        }
        materialIndices.put(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYEBROW, list);
    }

    @SuppressLint({"UseSparseArrays", "HashMapInitialCapacity"})
    public void initCheekAlphaList(int count) {
        if (materialIndices == null) {
            HashMap<ARMakeupFilter.MakeupTypeEnum, List<Integer>> map = materialIndices = new HashMap<>();
            defaultState.setMakeupItems(map);
            defaultState.setBrowLevel(0);
            defaultState.setLipstickLevel(0);
            defaultState.setEyeshadowLevel(0);
            defaultState.setBlushLevel(0);
        }
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(Integer.valueOf(-1));
        }
        materialIndices.put(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_CHEEK, list);
    }

    @Override
    public void onTouchBitmap(boolean showOriginal) {
        if (hasAnyAdjustment()) {
            if (showOriginal) {
                photoView.setBitmapAndInvalidate(originBitmap, false);
                contrastView.setEnabled(false);
            } else {
                photoView.setBitmapAndInvalidate(workingBitmap, false);
                contrastView.setEnabled(true);
            }
        }
    }

    @Override
    public void refreshFace(int index) {
        makeupProcessor.setIntensity(currentFace);
        makeupProcessor.setFaceData(FaceDataManager.getInstance().getEditedFaceData());
        makeupProcessor.exportResult();
    }

    @Override
    public void commitMakeup() {
        initFaceStates();
        handler.post(() -> selectFirstMaterialIfNone());
        setLoadingStateOnUiThread(false);
        if (FaceDataManager.getInstance().getFaceCount() <= 1) {
            runOnUiThread(() -> showFaceTip());
        }
    }

    @SuppressLint({"UseSparseArrays", "HashMapInitialCapacity"})
    public void initFaceStates() {
        faceStates = new ConcurrentHashMap<>();
        for (int i = 0; i < 10; i++) {
            faceStates.put(i, defaultState.copy());
        }
    }

    /**
     * Pushes the current render to the fine-tune page when it is open and the bitmap is valid.
     */
    public void refreshAdjustBitmap() {
        if (makeupFragment != null && BitmapUtil.isValid(workingBitmap)) {
            makeupFragment.setBitmap(workingBitmap, false);
        }
    }

    /**
     * Writes the render only when the renderer has a result. With a live procedure it hands the
     * bitmap and exif manager over, attaches the selected material's topic extras and sets result
     * -1 (RESULT_OK). Otherwise it caches the bitmap under a fixed name with the original's exif
     * comment and returns the cache index in the intent. Exceptions are printed and the guard is
     * always released.
     */
    public void saveResult(@Nullable Map<ARMakeupFilter.MakeupTypeEnum, Float> alphaMap) {
        if (!isSaving) {
            isSaving = true;
            try {
                MakeupRenderer renderer = this.makeupProcessor;
                if (renderer == null) {
                    return;
                }
                if (renderer.isResultReady()) {
                    NativeBitmap bitmap = NativeBitmap.createBitmap();
                    bitmap.setImage(workingBitmap);
                    MTExifUserCommentManager manager = null;
                    // The exif manager exists only when alphaMap is passed, i.e. on the save paths
                    // that reported intensities.
                    if (alphaMap != null) {
                        manager = new MTExifUserCommentManager();
                        manager.setIsUseMakeup(true);
                    }
                    String procedureId = getIntent().getStringExtra("extra_process_source_procedure_id");
                    HashMap<String, WeakReference<ImageProcessProcedure>> procedures = BitmapCache.weakProcedureCache;
                    WeakReference<ImageProcessProcedure> reference = procedures.get(procedureId);
                    if (reference != null && reference.get() != null) {
                        ImageProcessProcedure procedure = reference.get();
                        procedure.accept(bitmap, manager);
                        MaterialEntity entity = materialFragment.getMaterialSelector().getSelectedMaterial();
                        Bundle bundle = new Bundle(1);
                        bundle.putSerializable("image_process_extra__material",
                                new TopicEntity().processTopicScheme(entity.getTopicScheme()));
                        procedure.appendExtraData(bundle);
                        setResult(-1);
                        return;
                    }
                    procedures.remove(procedureId);
                    if (getIntent().getStringExtra("extra_cache_path_as_original") != null) {
                        CacheIndex index = CacheIndex.createDelegated(FileConstants.CACHE_DIR + File.separator
                                + "\u7f8e\u5bb9-\u7f8e\u5986_" + ImageState.PROCESSED.name());
                        index.cache(bitmap);
                        index.setExifComment(MTExifUserCommentManager.parseExifInfoFromManager(
                                processProcedure.mProcessPipeline.fetchComment(ImageState.ORIGINAL), manager));
                        Intent intent = new Intent();
                        intent.putExtra("extra_cache_path_as_process_result", index);
                        setResult(-1, intent);
                        recycleBitmap(bitmap);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                isSaving = false;
            }
        }
    }

    @Override
    public void applyDefaultSubCategory(int count, long subCategoryId) {
        if (subCategoryId == Category.MAKEUP_AUTO.getDefaultSubCategoryId()) {
            initAutoAlphaList(count);
        } else if (subCategoryId == Category.MAKEUP_MOUTH.getDefaultSubCategoryId()) {
            initMouthAlphaList(count);
        } else if (subCategoryId == Category.MAKEUP_EYEBROW.getDefaultSubCategoryId()) {
            initEyebrowAlphaList(count);
        } else if (subCategoryId == Category.MAKEUP_EYE.getDefaultSubCategoryId()) {
            initEyeAlphaList(count);
        } else if (subCategoryId == Category.MAKEUP_FACIAL.getDefaultSubCategoryId()) {
            initCheekAlphaList(count);
        }
    }

    @SuppressLint({"UseSparseArrays", "HashMapInitialCapacity"})
    public void initMouthAlphaList(int count) {
        if (materialIndices == null) {
            HashMap<ARMakeupFilter.MakeupTypeEnum, List<Integer>> map = materialIndices = new HashMap<>();
            defaultState.setMakeupItems(map);
            defaultState.setBrowLevel(0);
            defaultState.setLipstickLevel(0);
            defaultState.setEyeshadowLevel(0);
            defaultState.setBlushLevel(0);
        }
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(Integer.valueOf(-1));
        }
        materialIndices.put(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_MOUTH, list);
    }

    @Override
    public void setTimeout(long millis) {
        resetTime = millis;
    }

    @Override
    public void showLoading3() {
        showLoading(true);
    }

    @Override
    public void hideLoading3() {
        showLoading(false);
    }

    @Override
    public void applyChanges() {
        photoView.setBitmapAndInvalidate(workingBitmap, false);
    }

    @Override
    public void setDirty(boolean changed) {
        photoView.setVisibility(View.VISIBLE);
        rootLayout.setBackgroundResource(R.color.beauty_velnedor_bg);
        removeAdjustFragment();
    }

    @Override
    public void onAnimationFinished() {
        if (makeupFragment != null) {
            rootLayout.setBackgroundDrawable(null);
            photoView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        DotRadioButton button = (DotRadioButton) group.findViewById(checkedId);
        if (button != null && button.isChecked()) {
            intensitySeekBar.setProgress(50);
            intensitySeekBar.setVisibility(View.GONE);
            checkedButtonId = checkedId;
            // 用于判断横向滚动方向的相邻按钮
            int previousId = R.id.rbtn_beauty_auto;
            if (checkedId == R.id.rbtn_beauty_auto) {
                if (button.isPressed()) {
                    EventReporter.onEvent("mr_makeupbuttonclick", "\u70b9\u51fb", "\u4e00\u952e\u7f8e\u5986");
                }
                ARMakeupFilter.MakeupTypeEnum type = currentType = ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_AUTO;
                BaseMaterialFragment fragment = materialFragment;
                if (fragment != null) {
                    fragment.getMaterialSelector().switchCategory(Category.MAKEUP_AUTO, true);
                    if (lastType != currentType) {
                        handler.post(() -> selectAutoMaterial());
                        if (autoIndex > 0) {
                            selectedIndex = autoIndex;
                            intensitySeekBar.setProgress(materialIndices.get(type).get(autoIndex).intValue());
                            intensitySeekBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Message 0 makes the handler push the part of the checked tab to the renderer;
                // for the all-in-one tab it matches no branch.
                handler.sendEmptyMessage(0);
                lastType = currentType;
                if (button.isShowSmallDot()) {
                    BackgroundExecutor.execute(() -> openAutoCategoryOnChecked());
                }
            } else if (checkedId == R.id.rbtn_beauty_mouth) {
                if (button.isPressed()) {
                    EventReporter.onEvent("mr_makeupbuttonclick", "\u70b9\u51fb", "\u5507\u5f69");
                }
                ARMakeupFilter.MakeupTypeEnum type = currentType = ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_MOUTH;
                BaseMaterialFragment fragment = materialFragment;
                if (fragment != null) {
                    fragment.getMaterialSelector().switchCategory(Category.MAKEUP_MOUTH, true);
                    if (lastType != currentType) {
                        if (mouthIndex <= -1) {
                            handler.post(() -> clearMouthSelection());
                        } else {
                            handler.post(() -> selectMouthMaterial());
                        }
                        if (mouthIndex > 0) {
                            selectedIndex = mouthIndex;
                            intensitySeekBar.setProgress(materialIndices.get(type).get(mouthIndex).intValue());
                            intensitySeekBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
                handler.sendEmptyMessage(0);
                lastType = currentType;
                if (button.isShowSmallDot()) {
                    BackgroundExecutor.execute(() -> openMouthCategoryOnChecked());
                }
            } else if (checkedId == R.id.rbtn_beauty_eyebrow) {
                if (button.isPressed()) {
                    EventReporter.onEvent("mr_makeupbuttonclick", "\u70b9\u51fb", "\u7709\u6bdb");
                }
                ARMakeupFilter.MakeupTypeEnum type = currentType = ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYEBROW;
                BaseMaterialFragment fragment = materialFragment;
                if (fragment != null) {
                    fragment.getMaterialSelector().switchCategory(Category.MAKEUP_EYEBROW, true);
                    if (lastType != currentType) {
                        if (eyebrowIndex <= -1) {
                            handler.post(() -> clearEyebrowSelection());
                        } else {
                            handler.post(() -> selectEyebrowMaterial());
                        }
                        handler.post(() -> reselectEyebrowMaterial());
                        if (eyebrowIndex > 0) {
                            selectedIndex = eyebrowIndex;
                            intensitySeekBar.setProgress(materialIndices.get(type).get(eyebrowIndex).intValue());
                            intensitySeekBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
                handler.sendEmptyMessage(0);
                lastType = currentType;
                if (button.isShowSmallDot()) {
                    BackgroundExecutor.execute(() -> openEyebrowCategory());
                }
                previousId = R.id.rbtn_beauty_mouth;
            } else if (checkedId == R.id.rbtn_beauty_eyes) {
                if (button.isPressed()) {
                    EventReporter.onEvent("mr_makeupbuttonclick", "\u70b9\u51fb", "\u773c\u5986");
                }
                ARMakeupFilter.MakeupTypeEnum type = currentType = ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYE;
                BaseMaterialFragment fragment = materialFragment;
                if (fragment != null) {
                    fragment.getMaterialSelector().switchCategory(Category.MAKEUP_EYE, true);
                    if (lastType != currentType) {
                        if (eyeIndex <= -1) {
                            handler.post(() -> clearEyeSelection());
                        } else {
                            handler.post(() -> selectEyeMaterial());
                        }
                        if (eyeIndex > 0) {
                            selectedIndex = eyeIndex;
                            intensitySeekBar.setProgress(materialIndices.get(type).get(eyeIndex).intValue());
                            intensitySeekBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
                handler.sendEmptyMessage(0);
                lastType = currentType;
                if (button.isShowSmallDot()) {
                    BackgroundExecutor.execute(() -> openEyeCategory());
                }
                previousId = R.id.rbtn_beauty_eyebrow;
            } else if (checkedId != R.id.rbtn_beauty_face) {
                previousId = 0;
            } else {
                if (button.isPressed()) {
                    EventReporter.onEvent("mr_makeupbuttonclick", "\u70b9\u51fb", "\u4e94\u5b98\u7acb\u4f53");
                    PreferenceUtils.putBoolean(BaseApplication.getApplication(), "sp_key_new_facial_tried", true);
                }
                ARMakeupFilter.MakeupTypeEnum type = currentType = ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_CHEEK;
                BaseMaterialFragment fragment = materialFragment;
                if (fragment != null) {
                    fragment.getMaterialSelector().switchCategory(Category.MAKEUP_FACIAL, true);
                    if (lastType != currentType) {
                        if (cheekIndex <= -1) {
                            handler.post(() -> clearFacialSelection());
                        } else {
                            handler.post(() -> selectFacialMaterial());
                        }
                        if (cheekIndex > 0) {
                            selectedIndex = cheekIndex;
                            intensitySeekBar.setProgress(materialIndices.get(type).get(cheekIndex).intValue());
                            intensitySeekBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
                handler.sendEmptyMessage(0);
                lastType = currentType;
                if (button.isShowSmallDot()) {
                    BackgroundExecutor.execute(() -> openFacialCategory());
                }
                previousId = R.id.rbtn_beauty_eyes;
            }
            // Only when the menu is wider than its scroll view: if the neighbour is fully visible,
            // scroll right by half its width, else left. Example: checking eyes with the eyebrow
            // tab fully visible scrolls right by half a tab.
            if (bottomMenu.getWidth() > scrollView.getWidth()) {
                View view = (RadioButton) findViewById(previousId);
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                if (previousId != checkedId && rect.width() >= view.getWidth()) {
                    scrollView.smoothScrollBy(view.getWidth() / 2, 0);
                } else {
                    scrollView.smoothScrollBy(-view.getWidth() / 2, 0);
                }
            }
            // The dot of a tab disappears once it is checked.
            button.setShowSmallDot(false);
        }
    }

    @Override
    public void onClick(View view) {
        if (isWithinClickInterval(400L)) {
            return;
        }
        showLoading(false);
        int id = view.getId();
        if (id == R.id.btn_cancel) {
            EventReporter.onEvent("mr_makeupno");
            finish();
        } else if (id == R.id.btn_choose_face) {
            EventReporter.onEvent("mr_facechangeclic", "\u5206\u7c7b", "\u7f8e\u5986");
            // The chooser only opens with several faces; the photo is fitted back to full view and
            // the choose button hides until a face is picked or the dialog is cancelled.
            if (faceCount > 1) {
                photoView.fitToView(false, true, 0.0F, false);
                photoView.invalidate();
                showFaceChooseDialog();
                chooseFaceButton.setVisibility(View.GONE);
            }
        } else if (id == R.id.btn_choose_face_detail) {
            EventReporter.onEvent("mr_makeupface");
            int count = faceCount;
            // One face opens the fine-tune page for face 0; several faces first point the renderer
            // and FaceDataManager at the current face.
            if (count == 1) {
                makeupFragment = (BeautyAdjustFragment) getSupportFragmentManager()
                        .findFragmentByTag(BeautyAdjustFragment.TAG);
                if (makeupFragment == null) {
                    makeupFragment = BeautyAdjustFragment.newInstance(0, false);
                }
                makeupFragment.setMakeupType(currentType);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.v3_beauty_fragment_adjust, makeupFragment, BeautyAdjustFragment.TAG)
                        .commitAllowingStateLoss();
            } else if (count > 1) {
                makeupProcessor.setIntensity(currentFace);
                FaceDataManager.getInstance().setEditFaceIndex(currentFace);
                makeupFragment = (BeautyAdjustFragment) getSupportFragmentManager()
                        .findFragmentByTag(BeautyAdjustFragment.TAG);
                if (makeupFragment == null) {
                    makeupFragment = BeautyAdjustFragment.newInstance(currentFace, false);
                }
                makeupFragment.setMakeupType(currentType);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.v3_beauty_fragment_adjust, makeupFragment, BeautyAdjustFragment.TAG)
                        .commitAllowingStateLoss();
            }
        } else if (id == R.id.btn_ok) {
            // The function event is posted right after the confirm flow starts, whether it saves
            // or goes to login.
            confirmWithLoginCheck();
            EventCenter.getDefault().post(new FunctionEvent(400L));
        } else if (id != R.id.layout_shop_large && id != R.id.layout_shop_small) {
            if (id == R.id.iv_shop_close) {
                collapseShopBanner();
            }
        } else {
            openBuyLink();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.meitu_makeup__activity_makeup);
        roundedCorners = new RoundedCorners(DensityUtils.dip2px(4.0F));
        EventCenter.getDefault().register(this);
        initView();
        setupMaterialFragment();
        initData();
        super.readIntentAndNotify();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventCenter.getDefault().unregister(this);
        if (accountLoginRequested) {
            int guideCount = PreferenceUtils.getInt(this, AbsMakeupLoginActivity.makeupLoginCancelTimesKey);
            PreferenceUtils.putInt(this, AbsMakeupLoginActivity.makeupLoginCancelTimesKey, guideCount + 1);
            PreferenceUtils.putInt(this, AbsMakeupLoginActivity.makeupAppCreateStateKey, -1);
        }
        LoadingDialog dialog = this.progressDialog9;
        if (dialog != null) {
            dialog.dismiss();
            this.progressDialog9 = null;
        }
        FaceDataManager.getInstance().setSelectedFace(0);
        if (!isProcessingHair) {
            recycleBitmap(sourceBitmap);
        }
        if (isFinishing()) {
            BitmapCache.setImage(null);
            MultiFaceBaseView faceView = photoView;
            if (faceView != null) {
                faceView.recycle();
            }
        }
        View largeLayout = shopLargeLayout;
        if (largeLayout != null) {
            largeLayout.clearAnimation();
            shopLargeLayout.removeCallbacks(hideShopRunnable);
        }
        View smallLayout = shopSmallLayout;
        if (smallLayout != null) {
            smallLayout.clearAnimation();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AccountEvent event) {
        if (event == null) {
            return;
        }
        if (event.getType() != 0 && event.getType() != 7 && event.getType() != 4) {
            if (event.getType() == 5) {
                accountLoginRequested = true;
            }
        } else {
            if (event.getType() == 7) {
                accountLoginRequested = true;
            }
            if (hasAnyAdjustment()) {
                handler.postDelayed(() -> saveAfterLogin(), 300L);
            } else {
                reportApplyEvent(null);
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Fragment fragment = makeupFragment;
            if (fragment != null && fragment.isAdded()) {
                EventReporter.onEvent("mr_makeupfaceadno");
                rootLayout.setBackgroundResource(R.color.beauty_velnedor_bg);
                photoView.setVisibility(View.VISIBLE);
                makeupFragment.finishEdit(true);
                return true;
            }
        }
        EventReporter.onEvent("mr_makeupno");
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            MakeupRenderer renderer = this.makeupProcessor;
            if (renderer != null) {
                renderer.release();
            }
        }
        Matrix bitmapMatrix = photoView.getBitmapMatrix();
        float fitScale = photoView.getFitScale();
        if (bitmapMatrix != null) {
            ImageMatrixHelper.getInstance().setMatrix(bitmapMatrix).setOffset(photoView.getAnchorX(), photoView.getAnchorY()).setScale(fitScale);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasBuyLink(currentMaterial)) {
            AnalyticsUtil.reportBuySameStyleShow(currentMaterial.getMaterialId());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        long availableSpace = StorageUtil.getAvailableSpace();
        if (availableSpace < 0L) {
            ToastUtil.showShortToast(getString(R.string.img_storage_unavailable));
            Message message = Message.obtain();
            message.what = 18;
            handler.sendMessageDelayed(message, 2000L);
        } else if (availableSpace < 20480L) {
            ToastUtil.showShortToast(getString(R.string.img_storage_notenough));
            Message message = Message.obtain();
            message.what = 18;
            handler.sendMessageDelayed(message, 2000L);
        }
        if (ScreenConfig.cachedInstance == null) {
            ToastUtil.showShortToast(getString(R.string.cant_load_pic));
            finish();
            StorageUtil.reset();
        }
    }

    // 点击“无”素材，清除当前部位的妆容
    @Override
    public void clearMakeupSelection() {
        resetTime = 0L;
        MakeupSnapshot state = faceStates.get(currentFace);
        if (state != null && intensitySeekBar.getVisibility() == View.GONE) {
            if (currentType == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_MOUTH && state.getBlushLevel() == 0) {
                return;
            }
            if (currentType == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYE && state.getEyeshadowLevel() == 0) {
                return;
            }
            if (currentType == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYEBROW && state.getLipstickLevel() == 0) {
                return;
            }
            if (currentType == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_CHEEK && state.getEyelinerLevel() == 0) {
                return;
            }
            if (currentType == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_AUTO && state.getBrowLevel() == 0) {
                return;
            }
        }
        showLoading(true);
        intensitySeekBar.setVisibility(View.GONE);
        if (currentType == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_AUTO) {
            autoIndex = 0;
            if (materialPaths != null) {
                makeupProcessor.setEffectEnabled(true);
                for (String materialPath : materialPaths) {
                    ARMakeupFilter.MakeupTypeEnum type = typeOfMaterial(Long.valueOf(materialPath.substring(0, 4)));
                    resetTypeIndex(type);
                    PugLog.recordLevel1("---mtmu---", "clearpositionType:" + type);
                    makeupProcessor.setMakeupType(type);
                }
                makeupProcessor.exportResult();
            }
            if (hasFaceState(faceStates, currentFace)) {
                faceStates.get(currentFace).setBrowLevel(0);
            }
        } else {
            makeupProcessor.setEffectEnabled(false);
            resetTypeIndex(currentType);
            makeupProcessor.setMakeupType(currentType);
            makeupProcessor.exportResult();
            resetAutoIndexIfEmpty(materialPaths);
            PugLog.recordLevel1("---mtmu---", "clearpositionType:" + currentType);
        }
        if (hasAnyAdjustment()) {
            contrastView.setEnabled(true);
        } else {
            contrastView.setEnabled(false);
        }
    }

    @Override
    public ImageProcessProcedure createProcedure() {
        return new ImageProcessProcedure("\u7f8e\u5bb9-\u7f8e\u5986", FileConstants.defaultDir, 128, 0, false);
    }

    @Override
    public void onImageLoaded() {
        imageReady = true;
        tryStartMaterialInit();
    }

    @Override
    public void applyMaterial(MakeupEntity entity, int index) {
        currentMaterial = entity;
        PugLog.recordLevel2("---mtmu---", "MakeUpActivity#applyMaterial " + entity.getMaterialId());
        if (facesReady && imageReady) {
            selectedIndex = index;
            if (faceStates != null && makeupProcessor != null) {
                if (materialIndices != null && materialIndices.get(currentType) != null
                        && ListUtils.isValidIndex(materialIndices.get(currentType), selectedIndex)) {
                    showLoading(true);
                    MakeupSnapshot state = faceStates.get(currentFace);
                    if (state == null) {
                        return;
                    }
                    contrastView.setEnabled(true);
                    intensityText.setVisibility(View.INVISIBLE);
                    if (entity.getCategoryId() == 4005L) {
                        materialPaths = MakeupConfigReader.readSubMaterials(this, entity.getContentDir(), !entity.isOnline());
                        makeupProcessor.setEffectEnabled(true);
                        applyAutoMaterials(entity, materialPaths);
                        autoIndex = selectedIndex;
                        state.setBrowLevel(autoIndex);
                        state.setMakeupItems(materialIndices);
                        state.setStartTime(entity.getMaterialId());
                        syncAutoSubMaterials(materialPaths, state);
                    } else {
                        String configPath = entity.getContentDir() + "makeup.mtdata";
                        String contentDir = entity.getContentDir();
                        // Drops the last character of the content dir, e.g. "/x/abc/" becomes
                        // "/x/abc", as the resource path.
                        String resourcePath = contentDir.substring(0, contentDir.length() - 1);
                        intensitySeekBar.setVisibility(View.VISIBLE);
                        makeupProcessor.setEffectEnabled(false);
                        PugLog.recordLevel1("---mtmu---", "setPositionType-auto:" + currentType);
                        makeupProcessor.applyStyle((int) entity.getMaterialId(), configPath, resourcePath, new ARMakeupFilter.AlphaCallback() {
                            @Override
                            public void onDefaultAlpha(int defaultAlpha) {//设置透明度，应用透明度
                                // A stored intensity wins over the default; out-of-range positions
                                // fall back to the default.
                                List<Integer> alphas = materialIndices.get(currentType);
                                int savedAlpha;
                                if (alphas != null && selectedIndex < alphas.size()) {
                                    savedAlpha = alphas.get(selectedIndex);
                                } else {
                                    savedAlpha = -1;
                                }
                                if (savedAlpha != -1) {
                                    defaultAlpha = savedAlpha;
                                }
                                materialIndices.get(currentType).set(selectedIndex, defaultAlpha);
                                intensitySeekBar.setProgress(defaultAlpha);
                                makeupProcessor.setStrength(defaultAlpha);
                                makeupProcessor.exportResult();
                            }
                        });
                        // Eyebrow materials are tinted with the current color so a palette or hair
                        // choice is kept when the shape changes.
                        if (currentType == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYEBROW) {
                            float[] color = currentColor;
                            if (color != null) {
                                makeupProcessor.setColorTint(color);
                            }
                        }
                        makeupProcessor.exportResult();
                        if (currentType == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_MOUTH) {
                            mouthIndex = selectedIndex;
                            state.setMakeupItems(materialIndices);
                            state.setBlushLevel(mouthIndex);
                            state.setEndTime(entity.getMaterialId());
                        } else if (currentType == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYE) {
                            eyeIndex = selectedIndex;
                            state.setMakeupItems(materialIndices);
                            state.setEyeshadowLevel(eyeIndex);
                            state.setTotalTime(entity.getMaterialId());
                        } else if (currentType == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYEBROW) {
                            eyebrowIndex = selectedIndex;
                            state.setMakeupItems(materialIndices);
                            state.setLipstickLevel(eyebrowIndex);
                            state.setStepTime(entity.getMaterialId());
                            state.setLabel(colorNameOf(currentColor));
                        } else if (currentType == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_CHEEK) {
                            cheekIndex = selectedIndex;
                            state.setMakeupItems(materialIndices);
                            state.setEyelinerLevel(cheekIndex);
                            state.setPauseTime(entity.getMaterialId());
                        }
                    }
                    intensityText.setVisibility(View.INVISIBLE);
                    reportMaterialTry(entity);
                    showShopBanner(entity);
                }
            }
            return;
        }
        PugLog.recordLevel1("MakeupActivity", "can't apply material before load image end, jump it");
    }

    public void onRedirectFinished() {
    }

    public void onSubCategoryChanged(int position) {
    }

    @Override
    public boolean isAutoCloseActivity() {
        return false;
    }

    public void onMaterialPanelShown() {
    }

    // 按下显示原图，抬起显示效果图
    private class ContrastTouchListener implements View.OnTouchListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    photoView.setBitmapAndInvalidate(originBitmap, false);
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    photoView.setBitmapAndInvalidate(workingBitmap, false);
                    break;
                }
            }
            return false;
        }
    }

    /**
     * Holds the activity through WeakActivityHandler, so queued messages do not keep a destroyed
     * activity alive.
     */
    private static class MakeUpHandler extends WeakActivityHandler<MakeUpActivity> {

        public MakeUpHandler(MakeUpActivity activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(MakeUpActivity activity, Message message) {
            int what = message.what;
            if (what == 0) {//切换当前部位
                if (activity.checkedButtonId == R.id.rbtn_beauty_mouth) {
                    if (activity.makeupProcessor != null) {
                        activity.makeupProcessor.applyMakeupType(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_MOUTH);
                    }
                } else if (activity.checkedButtonId == R.id.rbtn_beauty_eyebrow) {
                    if (activity.makeupProcessor != null) {
                        activity.makeupProcessor.applyMakeupType(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYEBROW);
                    }
                } else if (activity.checkedButtonId == R.id.rbtn_beauty_eyes) {
                    if (activity.makeupProcessor != null) {
                        activity.makeupProcessor.applyMakeupType(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYE);
                    }
                } else if (activity.checkedButtonId == R.id.rbtn_beauty_face && activity.makeupProcessor != null) {
                    activity.makeupProcessor.applyMakeupType(ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_CHEEK);
                }
            } else if (what == 18) {//存储不可用，退出
                activity.finish();
                StorageUtil.reset();
            } else if (what == 1) {//渲染完成，刷新效果图
                activity.showLoading(false);
                activity.photoView.setBitmapAndInvalidate(activity.workingBitmap, false);
            } else if (what == 2) {//渲染完成，刷新微调页
                activity.refreshAdjustBitmap();
            }
        }
    }
}
