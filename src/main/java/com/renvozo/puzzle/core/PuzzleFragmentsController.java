/*
 * Drives the puzzle editor's bottom material panel. A radio-button tab bar picks one of four
 * selector fragments (template, poster, free background, joint) that share one container, and a
 * separate photo-edit fragment slides in over its own container. initViews wires the clicks and
 * the tab listener during construction, and initSelectors must run before any tab switch, because
 * switchToSelector, updateSelectorVisibility and both notify methods dereference the four selector
 * fields it fills. A tab change goes from the RadioGroup listener through switchToSelector, which
 * shows exactly one selector and loads its materials the first time. The expanded and animating
 * flags, shared by the slide animator, toggleMaterialPanel and the click handlers, decide which
 * way the panel slides and stop toggles from overlapping, while videoMode makes the joint tab
 * refuse selection.
 */
package com.renvozo.puzzle.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;
import com.renvozo.library.uxkit.widget.DotRadioButton;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.entities.NewPuzzleBackgroundEntity;
import com.renvozo.meitupic.meltenor.core.entities.PatchedWorldEntity;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.PosterPhotoPatch;
import com.renvozo.meitupic.meltenor.core.redirect.AbsRedirectModuleActivity;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.puzzle.PuzzleFreeBackgroundFragment;
import com.renvozo.puzzle.PuzzleJointSelectorFragment;
import com.renvozo.puzzle.PuzzlePhotoEditFragment;
import com.renvozo.puzzle.PuzzlePosterMaterialFragment;
import com.renvozo.puzzle.R;
import com.renvozo.puzzle.TemplateSelectorFragment;
import com.renvozo.util.ViewAnimUtils;

import anim.EmojiPagerAdapter;
import animation.ViewAnimationUtils;
import app.async.BackgroundExecutor;
import display.DensityUtils;
import logging.Logger2;
import app.material.MaterialDataControl;
import app.prefs.PreferenceUtils;
import toast.ToastUtil;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class PuzzleFragmentsController extends AbsUIController implements View.OnClickListener {
    /**
     * Fragment-manager tags, also used as the selector keys that switchToSelector and the two
     * notify methods compare against.
     */
    private static final String TAG_TEMPLATE = "FragmentPuzzleTemplateSelector";
    private static final String TAG_POSTER = "FragmentPuzzlePosterSelector";
    private static final String TAG_FREE = "FragmentPuzzleFreeSelector";
    private static final String TAG_JOINT = "FragmentPuzzleJointSelector";
    private static final String TAG_PHOTO_EDIT = "FragmentPuzzlePhotoEditSelector";
    /**
     * Preference key holding the wall-clock millis when checkGuideTip last showed the guide mask.
     */
    private static final String SP_KEY_PUZZLE_CURRENT_TIME = "SP_KEY_PUZZLE_CURRENT_TIME";

    /**
     * One 0→1 animator serves both directions; the update listener reads expanded on every frame
     * to pick the direction.
     */
    @NonNull
    private final ValueAnimator slideAnimator = ValueAnimator.ofFloat(0f, 1f);
    @NonNull
    private final EmojiPagerAdapter fadeInListener = new EmojiPagerAdapter();
    @NonNull
    private final EmojiPagerAdapter fadeOutListener = new EmojiPagerAdapter();
    @Nullable
    private ArrayList<ImageInfo> imageInfos;
    @Nullable
    private TextView toastView;
    @Nullable
    private Group maskGroup;

    @Nullable
    private RadioGroup bottomMenu;
    /**
     * Last tab the listener accepted, restored when a change is refused (click too soon, or joint
     * in video mode).
     */
    @IdRes
    private int selectedTabId = R.id.rb_puzzle_template;
    @NonNull
    private View fragmentSwitch;
    @NonNull
    private View rootView;
    @NonNull
    private View editLayout;
    @NonNull
    private View dividerTop;
    @NonNull
    private View materialContainer;
    @Nullable
    private DotRadioButton jointButton;
    @Nullable
    private ImageView switchImage;
    private PuzzleJointSelectorFragment jointSelector;
    private PuzzleFreeBackgroundFragment freeSelector;
    private PuzzlePosterMaterialFragment posterSelector;
    private TemplateSelectorFragment templateSelector;
    @Nullable
    private PuzzlePhotoEditFragment photoEditSelector;
    private PuzzlePreviewController previewController;
    /**
     * Vertical travel of the panel views when fully slid away; on a density of 3 it is roughly 361
     * px.
     */
    private final float slideDistance = DensityUtils.dp2px(120.5f);
    /**
     * Passed to every selector factory in initSelectors and offset by 3010 to form the poster
     * category whose new flag is cleared.
     */
    private final int materialType;
    /**
     * Used only when showPhotoEdit has to create the photo-edit fragment itself.
     */
    private final int photoEditMode;
    /**
     * When true, the slide animation moves the material views down and fades them out; when false,
     * it brings them back.
     */
    private boolean expanded = false;
    /**
     * Set once the poster selector shown through switchToSelector has called loadMaterials.
     */
    private boolean initialized;
    /**
     * Guards against loading free or joint materials more than once; set after the load call,
     * unlike the poster flag.
     */
    private boolean freeInitialized;
    private boolean jointInitialized;
    /**
     * Runs the delayed fade-out that showToast schedules.
     */
    private Handler handler = new Handler();
    /**
     * Rewritten by updateJointTab; read by the animator, the tab listener and onClick to refuse
     * the joint tab and control the edit layout.
     */
    private boolean videoMode;
    /**
     * Set by toggleMaterialPanel and cleared in onAnimationEnd, so toggles that arrive mid-slide
     * are dropped.
     */
    private boolean animating = false;

    public PuzzleFragmentsController(@NonNull Activity activity,
                                     WrappedUi container,
                                     int photoEditMode,
                                     int materialType,
                                     boolean videoMode,
                                     ArrayList<ImageInfo> imageInfos
    ) {
        // videoMode and imageInfos are set before initViews because updateJointTab reads
        // videoMode; the two final ints are assigned afterwards, so anything initViews runs
        // synchronously still sees them as 0.
        super(activity, container);
        this.videoMode = videoMode;
        this.imageInfos = imageInfos;
        this.initViews();
        this.photoEditMode = photoEditMode;
        this.materialType = materialType;
    }

    /**
     * Over 200 ms with deceleration, moves the material container, divider, switch bar and edit
     * layout by the same offset, and fades the container and edit layout.
     */
    private void initSlideAnimator() {
        slideAnimator.setDuration(200);
        slideAnimator.setStartDelay(0);
        slideAnimator.setInterpolator(new DecelerateInterpolator());
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                Logger2.debug("PuzzleFragmentsController", "onAnimationUpdate: " + value);
                float translationY;
                // Sliding away: value 0.5 gives half of slideDistance and alpha 0.5; value 1 gives
                // the full distance and alpha 0.
                if (expanded) {
                    translationY = value * slideDistance;
                    Logger2.debug("PuzzleFragmentsController", "translationY: " + translationY);
                    materialContainer.setAlpha(1f - value);
                    editLayout.setAlpha(1f - value);
                    // In video mode the edit layout is removed from layout only once it has fully
                    // faded out.
                    if (videoMode && value == 1) {
                        editLayout.setVisibility(View.GONE);
                    }
                } else {
                    // Coming back, the offset runs from slideDistance down to 0 while alpha rises
                    // from 0 to 1.
                    translationY = (1F - value) * slideDistance;
                    Logger2.debug("PuzzleFragmentsController", "translationY: " + translationY);
                    materialContainer.setAlpha(value);
                    editLayout.setAlpha(value);
                    // The video-mode edit layout is made visible on the first frame, so it can
                    // fade in with the rest.
                    if (videoMode && value == 0) {
                        editLayout.setVisibility(View.VISIBLE);
                    }
                }
                materialContainer.setTranslationY(translationY);
                dividerTop.setTranslationY(translationY);
                fragmentSwitch.setTranslationY(translationY);
                editLayout.setTranslationY(translationY);
            }
        });
        // The container is made invisible only after it has slid away, and toggleMaterialPanel
        // makes it visible again before it returns; the switch icon is swapped to match the end
        // state.
        slideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (expanded) {
                    findViewById(R.id.fl_material_container).setVisibility(View.INVISIBLE);
                    switchImage.setImageResource(R.drawable.meitu_puzzle__fragment_swtich_up);
                } else {
                    switchImage.setImageResource(R.drawable.meitu_puzzle__fragment_swtich_down);
                }
                animating = false;
            }
        });
    }

    /**
     * The listener validates a tab change, switches the selector, clears the tab's new dot,
     * collapses the panel and moves the underline.
     */
    private void initBottomMenu() {
        bottomMenu = (RadioGroup) findViewById(R.id.bottom_menu);
        bottomMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                final RadioButton checkedBtn = group.findViewById(checkedId);
                // RadioGroup also reports changes for a button that ends up unchecked; those calls
                // are ignored.
                if (checkedBtn != null && !checkedBtn.isChecked()) {
                    return;
                }
                // A change inside 300 ms of the last accepted click is undone by re-checking the
                // previous tab.
                if (AbsRedirectModuleActivity.isWithinClickInterval(300)) {
                    ((RadioButton) group.findViewById(selectedTabId)).setChecked(true);
                    return;
                }
                if (checkedId == R.id.rb_puzzle_template) {
                    selectedTabId = checkedId;
                    switchToSelector(TAG_TEMPLATE);
                } else if (checkedId == R.id.rb_puzzle_poster) {
                    selectedTabId = checkedId;
                    switchToSelector(TAG_POSTER);
                    if (checkedBtn instanceof DotRadioButton && ((DotRadioButton) checkedBtn).isShowSmallDot()) {
                        BackgroundExecutor.execute(() -> clearPosterNewFlag());
                    }
                } else if (checkedId == R.id.rb_puzzle_free) {
                    selectedTabId = checkedId;
                    switchToSelector(TAG_FREE);
                    if (checkedBtn instanceof DotRadioButton && ((DotRadioButton) checkedBtn).isShowSmallDot()) {
                        BackgroundExecutor.execute(() -> clearFreeNewFlag());
                    }
                } else if (checkedId == R.id.rb_puzzle_joint) {
                    // Joint is refused in video mode: the previous tab is checked again and a
                    // toast explains why, with no selector switch.
                    if (videoMode) {
                        bottomMenu.check(selectedTabId);
                        ToastUtil.showResToast(R.string.meitu_puzzle_video_nonsupport_joint);
                        return;
                    }
                    selectedTabId = checkedId;
                    switchToSelector(TAG_JOINT);
                    if (checkedBtn instanceof DotRadioButton && ((DotRadioButton) checkedBtn).isShowSmallDot()) {
                        BackgroundExecutor.execute(() -> clearJointNewFlag());
                    }
                }

                // The dot is hidden at once on the UI thread, while the persistent category flag
                // is cleared on a background thread.
                if (checkedBtn instanceof DotRadioButton) {
                    ((DotRadioButton) checkedBtn).setShowSmallDot(false);
                }
                // Any tab change returns a slid-away panel to view before the underline is moved
                // under the new tab.
                collapseIfExpanded();
                updateSelectorVisibility(checkedId);
                selectedTabId = checkedId;
                updateTabLine();
            }

            private static void clearFreeNewFlag() {
                MaterialDataControl.setCategoryNewFlag(Category.NEW_PUZZLE_FREE_BACKGROUND.getCategoryId(), false);
            }

            private static void clearJointNewFlag() {
                MaterialDataControl.setCategoryNewFlag(Category.NEW_PUZZLE_JOINT.getCategoryId(), false);
            }

            // For example, materialType 2 gives category 3012, inside the 3011–3019 range that
            // getSelectorByCategory maps to the poster selector.
            private void clearPosterNewFlag() {
                MaterialDataControl.setCategoryNewFlag(materialType + 3010, false);
            }
        });
        // Seeds the restore target from the layout's initial check; the underline is placed after
        // a post so button widths are measured.
        selectedTabId = bottomMenu.getCheckedRadioButtonId();
        editLayout.post(() -> updateTabLine());
    }

    /**
     * Returns false so the touch that dismisses the mask still reaches the views underneath it.
     */
    private boolean onMaskTouch(View v, MotionEvent event) {
        maskGroup.setVisibility(View.GONE);
        return false;
    }

    /**
     * Clears the selected state on all four selectors and then sets it on the one matching
     * checkedId; an unknown id leaves all four unselected.
     */
    private void updateSelectorVisibility(int checkedId) {
        templateSelector.setTabSelected(false);
        posterSelector.setTabSelected(false);
        freeSelector.setTabSelected(false);
        jointSelector.setTabSelected(false);
        if (checkedId == R.id.rb_puzzle_template) {
            templateSelector.setTabSelected(true);
        } else if (checkedId == R.id.rb_puzzle_poster) {
            posterSelector.setTabSelected(true);
        } else if (checkedId == R.id.rb_puzzle_free) {
            freeSelector.setTabSelected(true);
        } else if (checkedId == R.id.rb_puzzle_joint) {
            jointSelector.setTabSelected(true);
        }
    }

    /**
     * Centres the underline under the checked button: a button with right edge 300 and width 200
     * has centre 200, so a 40 px line gets left margin 180.
     */
    private void updateTabLine() {
        if (bottomMenu != null) {
            View textView = findViewById(bottomMenu.getCheckedRadioButtonId());
            View lineView = findViewById(R.id.view_tab_bottom_line);
            // Both views must exist; otherwise the line stays where it is.
            boolean show = textView != null & lineView != null;
            if (show) {
                int x = textView.getRight() - (textView.getWidth() / 2) - (lineView.getWidth() / 2);
                ViewAnimUtils.setLeftMargin(lineView, x);
            }
        }
    }
    /**
     * Looks up every panel view, routes the switch bar and the four tab buttons to onClick, then
     * builds the animator and the tab listener before updateJointTab, which relies on bottomMenu
     * and jointButton.
     */
    private void initViews() {
        rootView = findViewById(R.id.root_view);
        toastView = rootView.findViewById(R.id.tv_toast);
        maskGroup = rootView.findViewById(R.id.group_mask);
        editLayout = findViewById(R.id.ly_edit);
        fragmentSwitch = findViewById(R.id.fl_fragment_switch);
        fragmentSwitch.setOnClickListener(this);
        dividerTop = findViewById(R.id.divider_material_fragment_top);
        materialContainer = findViewById(R.id.fl_material_container);
        switchImage = (ImageView) findViewById(R.id.iv_fragment_switch);
        findViewById(R.id.rb_puzzle_template).setOnClickListener(this);
        findViewById(R.id.rb_puzzle_poster).setOnClickListener(this);
        findViewById(R.id.rb_puzzle_free).setOnClickListener(this);
        jointButton = (DotRadioButton) findViewById(R.id.rb_puzzle_joint);
        jointButton.setOnClickListener(this);
        rootView.findViewById(R.id.view_mask).setOnTouchListener((v, event) -> onMaskTouch(v, event));
        initSlideAnimator();
        initBottomMenu();
        updateJointTab(videoMode, false);
    }

    /**
     * Order of the arguments does not matter because of abs; the division truncates, so 119,999 ms
     * counts as 1 minute.
     */
    private static long minutesBetween(long startTime, long endTime) {
        long ms = Math.abs(endTime - startTime);
        return ms / 1000 / 60;
    }

    // Refreshes the selection of every selector except the one with the given tag.
    public void notifySelectorShown(@NonNull String tag) {
        // An unrecognised tag, the photo-edit tag included, matches none of the four, so all four
        // get refreshed.
        boolean isTemplate = TAG_TEMPLATE.equals(tag);
        boolean isPoster = TAG_POSTER.equals(tag);
        boolean isFree = TAG_FREE.equals(tag);
        boolean isJoint = TAG_JOINT.equals(tag);
        final boolean refreshTemplate = !isTemplate;
        final boolean refreshPoster = !isPoster;
        final boolean refreshFree = !isFree;
        final boolean refreshJoint = !isJoint;

        if (refreshTemplate) templateSelector.getMaterialSelector().refreshSelection();
        if (refreshPoster) posterSelector.getMaterialSelector().refreshSelection();
        if (refreshFree) freeSelector.getMaterialSelector().refreshSelection();
        if (refreshJoint) jointSelector.getMaterialSelector().refreshSelection();
    }

    /**
     * 3001 maps to template, 3003 to free, 3004 to joint and 3011–3019 to poster; any other id,
     * such as 3002 or 3020, gives null.
     */
    @Nullable
    public BaseMaterialFragment getSelectorByCategory(long categoryId) {
        if (categoryId == 3001L) {
            return templateSelector;
        } else if (categoryId == 3003L) {
            return freeSelector;
        } else if (categoryId == 3004L) {
            return jointSelector;
        } else if (categoryId >= 3011L
                && categoryId <= 3019L) {
            return posterSelector;
        }
        return null;
    }

    /**
     * Starts the slide-away only when the panel is not already away; expanded is flipped after
     * start, and the listener reads it on each frame.
     */
    public void showSlideMaterial() {
        if (!expanded) {
            slideAnimator.start();
            switchImage.setVisibility(View.VISIBLE);
            expanded = true;
        }
    }

    /**
     * Re-reads the fragment by tag so the field matches the instance the fragment manager actually
     * holds, then hides it with the slide animations if it is showing.
     */
    public void hidePhotoEdit() {
        FragmentActivity activity = (FragmentActivity) getSecureContextForUI();
        if (activity == null) {
            return;
        }

        photoEditSelector = (PuzzlePhotoEditFragment) activity
                .getSupportFragmentManager().findFragmentByTag(TAG_PHOTO_EDIT);
        if (photoEditSelector != null && !photoEditSelector.isHidden()) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.top_up, R.anim.top_down,
                    R.anim.top_up, R.anim.top_down);
            ft.hide(photoEditSelector);
            // commitAllowingStateLoss lets the hide go through even after the activity saved its
            // state, at the cost of the change possibly not being restored.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Returns the photo-edit fragment to its first panel; does nothing before the fragment exists.
     */
    public void resetPhotoEdit() {
        if (photoEditSelector != null) {
            photoEditSelector.switchPanel(false);
        }
    }

    /**
     * Builds or reuses all five fragments in one transaction; a fragment already held under its
     * tag, for example after the activity is recreated, is reused rather than added again.
     */
    public void initSelectors() {
        FragmentActivity activity = (FragmentActivity) getSecureContextForUI();
        if (activity == null) {
            return;
        }
        FragmentTransaction templateFt = activity.getSupportFragmentManager().beginTransaction();
        FragmentManager manager = activity.getSupportFragmentManager();
        templateSelector = (TemplateSelectorFragment) manager.findFragmentByTag(TAG_TEMPLATE);
        if (templateSelector == null) {
            templateSelector = TemplateSelectorFragment.newInstance(materialType);
            templateFt.add(R.id.fl_material_container, templateSelector, TAG_TEMPLATE).hide(templateSelector);
        }
        // The image list is handed over whether the template selector was just created or found
        // again.
        templateSelector.setImageInfos(imageInfos);

        posterSelector = (PuzzlePosterMaterialFragment) manager.findFragmentByTag(TAG_POSTER);
        if (posterSelector == null) {
            posterSelector = PuzzlePosterMaterialFragment.newInstance(materialType);
            // Unlike the other three, a newly added poster selector is not hidden, so it is the
            // one left visible after this commit.
            templateFt.add(R.id.fl_material_container, posterSelector, TAG_POSTER);
        }

        freeSelector = (PuzzleFreeBackgroundFragment) manager.findFragmentByTag(TAG_FREE);
        if (freeSelector == null) {
            freeSelector = PuzzleFreeBackgroundFragment.newInstance(materialType);
            templateFt.add(R.id.fl_material_container, freeSelector, TAG_FREE).hide(freeSelector);
        }

        jointSelector = (PuzzleJointSelectorFragment) manager.findFragmentByTag(TAG_JOINT);
        if (jointSelector == null) {
            jointSelector = PuzzleJointSelectorFragment.newInstance(materialType);
            templateFt.add(R.id.fl_material_container, jointSelector, TAG_JOINT).hide(jointSelector);
        }

        photoEditSelector = (PuzzlePhotoEditFragment) manager.findFragmentByTag(TAG_PHOTO_EDIT);
        // The photo-edit fragment goes into its own container with replace and starts hidden until
        // showPhotoEdit.
        if (photoEditSelector == null) {
            photoEditSelector = PuzzlePhotoEditFragment.newInstance(materialType);
            templateFt.replace(R.id.fl_photo_edit_container, photoEditSelector, TAG_PHOTO_EDIT).hide(photoEditSelector);
        }
        templateFt.commitAllowingStateLoss();
    }

    /**
     * True only when the photo-edit fragment exists and is not hidden.
     */
    public boolean isPhotoEditShowing() {
        return (photoEditSelector != null && !photoEditSelector.isHidden());
    }

    /**
     * Consumes back only while the photo edit is showing: it hides it and clears the preview's
     * edit focus; returns false with no activity.
     */
    public boolean handleBack() {
        FragmentActivity activity = (FragmentActivity) getSecureContextForUI();
        if (activity == null) {
            return false;
        }
        if (photoEditSelector != null && !photoEditSelector.isHidden()) {
            hidePhotoEdit();
            if (previewController != null) {
                previewController.clearPreviewEditFocus();
            }
            return true;
        }
        return false;
    }

    /**
     * Forwards a filter id and intensity to the photo-edit fragment; ignored before it exists.
     */
    public void setPhotoEditProgress(long value, float progress) {
        if (photoEditSelector != null) {
            photoEditSelector.selectFilter(value, progress);
        }
    }

    /**
     * Selects a fixed material id in the default subcategory of the advanced filter category; a
     * fresh AtomicBoolean is passed on each call.
     */
    public void applyDefaultFilter() {
        if (photoEditSelector != null) {
            photoEditSelector.getMaterialSelector().selectMaterialInCategory(Category.CAMERA_ADVANCED_FILTER_M.getCategoryId(), Category.CAMERA_ADVANCED_FILTER_M.getDefaultSubCategoryId(),
                    2007601000L, new AtomicBoolean());
        }
    }

    /**
     * Stored for handleBack, which clears the preview's edit focus when the photo edit closes.
     */
    public void setPreviewController(PuzzlePreviewController previewController) {
        this.previewController = previewController;
    }

    /**
     * Sets the text and fades the toast view in at once.
     */
    public void showToast(int id) {
        if (toastView != null) {
            toastView.setText(id);
            ViewAnimationUtils.playAnimation(toastView, R.anim.fade_in, 2,
                    null, fadeInListener, handler, 0);
            // The fade-out is scheduled 1500 ms later through handler, so the text stays readable
            // between the two animations.
            ViewAnimationUtils.playAnimation(toastView, R.anim.fade_out, 1,
                    null, fadeOutListener, handler, 1500);
        }
    }

    // Shows the guide mask at most once a week.
    public void checkGuideTip() {
        // 10080 minutes is 7 × 24 × 60, one week.
        final int WEEK_MIN = 10080;
        long lastTime = PreferenceUtils.getLong(BaseApplication.getApplication(), SP_KEY_PUZZLE_CURRENT_TIME);
        long currentTime = System.currentTimeMillis();
        // A stored -1 is treated as never shown: now is recorded and the mask appears.
        if (lastTime != -1) {
            long minutes = minutesBetween(lastTime, currentTime);
            // For example, a stamp 8 days old gives 11,520 minutes, which passes, so the stamp is
            // reset and the mask shown; at 6 days the mask is hidden.
            if (minutes >= WEEK_MIN) {
                PreferenceUtils.putLong2(BaseApplication.getApplication(), SP_KEY_PUZZLE_CURRENT_TIME, System.currentTimeMillis());
                maskGroup.setVisibility(View.VISIBLE);
            } else {
                maskGroup.setVisibility(View.GONE);
            }
        } else {
            PreferenceUtils.putLong2(BaseApplication.getApplication(), SP_KEY_PUZZLE_CURRENT_TIME, System.currentTimeMillis());
            maskGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs initSelectors to have run; returns early with no activity.
     */
    public void switchToSelector(@NonNull String selectorTag) {
        FragmentActivity activity = (FragmentActivity) getSecureContextForUI();
        if (activity == null) {
            return;
        }
        // An unrecognised tag falls back to the template selector.
        BaseMaterialFragment sl = templateSelector;
        if (TAG_TEMPLATE.equals(selectorTag)) {
            sl = templateSelector;
        } else if (TAG_POSTER.equals(selectorTag)) {
            sl = posterSelector;
        } else if (TAG_FREE.equals(selectorTag)) {
            sl = freeSelector;
        } else if (TAG_JOINT.equals(selectorTag)) {
            sl = jointSelector;
        }
        // One transaction hides all four selectors and shows the chosen one, so exactly one is
        // visible afterwards.
        if (sl != null) {
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .hide(templateSelector)
                    .hide(posterSelector)
                    .hide(freeSelector)
                    .hide(jointSelector)
                    .show(sl)
                    .commitAllowingStateLoss();
            switch (selectorTag) {
                case TAG_POSTER://海报
                    // The drawer hint is set up on every poster switch, but materials load only
                    // once.
                    posterSelector.setupDrawerHint();
                    if (!initialized) {
                        // Set first: the load replays the list, and a poster applied from it comes
                        // back here.
                        initialized = true;
                        posterSelector.loadMaterials();
                    }
                    break;
                case TAG_FREE://自由拼图
                    freeSelector.attachDotLayoutListener();
                    // The dot listener is attached on every switch; materials load only the first
                    // time.
                    if (!freeInitialized) {
                        freeSelector.loadMaterials();
                        freeInitialized = true;
                    }
                    break;
                case TAG_JOINT://多拼
                    // The push tip is shown on every switch to joint; materials load only the
                    // first time.
                    jointSelector.showPushTip();
                    if (!jointInitialized) {
                        jointSelector.loadMaterials();
                        jointInitialized = true;
                    }
                    break;
            }
        }
    }

    /**
     * Reuses toggleMaterialPanel, so a slide already in progress blocks the collapse.
     */
    public void collapseIfExpanded() {
        if (expanded) {
            toggleMaterialPanel();
        }
    }

    /**
     * Shows the photo-edit fragment with the slide animations, creating it under its tag if
     * absent, and always resets it to its first panel before the commit.
     */
    public void showPhotoEdit(boolean fromGallery) {
        FragmentActivity activity = (FragmentActivity) getSecureContextForUI();
        if (activity == null) {
            return;
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager()
                .beginTransaction();
        transaction.setCustomAnimations(R.anim.top_up, R.anim.top_down, R.anim.top_up, R.anim.top_down);
        photoEditSelector = (PuzzlePhotoEditFragment) activity
                .getSupportFragmentManager().findFragmentByTag(TAG_PHOTO_EDIT);
        if (photoEditSelector == null) {
            // Built from photoEditMode, whereas initSelectors builds its instance from
            // materialType.
            photoEditSelector = PuzzlePhotoEditFragment.newInstance(photoEditMode);
            photoEditSelector.setSeekBarVisible(fromGallery);
            transaction.replace(R.id.fl_photo_edit_container, photoEditSelector, TAG_PHOTO_EDIT);
        } else {
            photoEditSelector.setSeekBarVisible(fromGallery);
            transaction.show(photoEditSelector);
        }
        // Runs on both the new and the reused instance, so every show starts on the first panel.
        photoEditSelector.switchPanel(false);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Toggles the panel between away and visible unless a slide is already running.
     */
    public void toggleMaterialPanel() {
        if (animating) {
            return;
        }
        animating = true;
        // Flipped before start so the update listener animates toward the new state.
        expanded = !expanded;
        slideAnimator.start();
        // The container was hidden at the end of the previous slide-away, so it is made visible
        // before it slides back.
        if (!expanded) {
            View containerView = findViewById(R.id.fl_material_container);
            if (containerView != null) {
                containerView.setVisibility(View.VISIBLE);
            }
        } else {
            switchImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * No-op while editLayout has not been looked up yet.
     */
    public void setEditLayoutVisible(boolean editLayoutVisible) {
        if (editLayout != null) {
            editLayout.setVisibility(editLayoutVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Asks the photo-edit fragment to refresh its video controls; ignored before it exists.
     */
    public void refreshPhotoEdit() {
        if (photoEditSelector != null) {
            photoEditSelector.updateVideoControls();
        }
    }

    /**
     * Stores the mode and updates the edit layout, the joint dot and the joint text colour;
     * initViews calls it with showAnimation false.
     */
    public void updateJointTab(boolean isVideoMode, boolean showAnimation) {
        if (editLayout != null) {
            this.videoMode = isVideoMode;
            boolean hasNewJoint = MaterialDataControl.hasNewSubCategories(Category.NEW_PUZZLE_JOINT.getCategoryId());
            if (isVideoMode) {
                // In video mode the edit layout stays GONE when showAnimation is set, otherwise it
                // is shown.
                editLayout.setVisibility(showAnimation ? View.GONE : View.VISIBLE);
                jointButton.setShowSmallDot(false);
                // Leaving joint checked in video mode is not allowed, so poster is checked, which
                // fires the tab listener.
                if (bottomMenu.getCheckedRadioButtonId() == (jointButton.getId())) {
                    bottomMenu.check(R.id.rb_puzzle_poster);
                }
            } else {
                editLayout.setVisibility(View.GONE);
                jointButton.setShowSmallDot(hasNewJoint);
            }
        }
        // Joint text is greyed in video mode and uses the normal tab colour otherwise.
        if (jointButton != null) {
            jointButton.setTextColor(BaseApplication.getBaseApplication().getResources().
                    getColor(isVideoMode ? R.color.color_30_2c2e30 : R.color.tab_btn_text));
        }
    }

    /**
     * Clicks inside 300 ms of the last accepted one are dropped.
     */
    @Override
    public void onClick(View v) {
        if (AbsRedirectModuleActivity.isWithinClickInterval(300)) {
            return;
        }
        int id = v.getId();
        // The switch bar always toggles the panel.
        if (id == R.id.fl_fragment_switch) {//拖拽栏
            toggleMaterialPanel();
        } else if (id == R.id.rb_puzzle_template
                || id == R.id.rb_puzzle_poster
                || id == R.id.rb_puzzle_free
                || id == R.id.rb_puzzle_joint) {//菜单栏
            if (id == R.id.rb_puzzle_joint && videoMode) {
                ToastUtil.showResToast(R.string.meitu_puzzle_video_nonsupport_joint);
                return;
            }
            RadioButton btn = (RadioButton) v;
            // A tab click toggles the panel only when that button reports checked; joint in video
            // mode is refused with a toast first.
            if (btn.isChecked()) {
                toggleMaterialPanel();
            }
        }
    }

    /**
     * Only the selector named by the tag is refreshed; an unrecognised tag refreshes none.
     */
    public void notifySelectorHidden(@NonNull String tag) {
        boolean isTemplate = TAG_TEMPLATE.equals(tag);
        boolean isPoster = TAG_POSTER.equals(tag);
        boolean isFree = TAG_FREE.equals(tag);
        boolean isJoint = TAG_JOINT.equals(tag);
        final boolean refreshTemplate = isTemplate;
        final boolean refreshPoster = isPoster;
        final boolean refreshFree = isFree;
        final boolean refreshJoint = isJoint;

        if (refreshTemplate) templateSelector.getMaterialSelector().refreshSelection();
        if (refreshPoster) posterSelector.getMaterialSelector().refreshSelection();
        if (refreshFree) freeSelector.getMaterialSelector().refreshSelection();
        if (refreshJoint) jointSelector.getMaterialSelector().refreshSelection();
    }

    /**
     * Selector-to-host events: frames, backgrounds and patches being applied or selected, reset
     * and cancel, panel toggles, plus a category check with a boolean result and a poster-patch
     * getter.
     */
    public interface PuzzleFragmentCallback {
        void onFragmentReset();

        void onBackgroundApplied(@NonNull PatchedWorldEntity patchedWorld, @NonNull NewPuzzleBackgroundEntity bgEntity, boolean isApply);

        void onPatchFrameApplied(@NonNull PatchedWorldEntity patchedWorld, @NonNull PuzzleFrame frame);

        void onEditCancelled();

        void onFrameSelected(@NonNull PuzzleFrame frame);

        void onPanelToggled(boolean expanded, boolean isAnimate, boolean isAuto);

        void onPatchSelected(@NonNull PatchedWorldEntity patchedWorld);
        boolean onCategoryChecked(BaseMaterialFragment fragment, long categoryId);

        PosterPhotoPatch getPosterPhotoPatch();
    }
}
