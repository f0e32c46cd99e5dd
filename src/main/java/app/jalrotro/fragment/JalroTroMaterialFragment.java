/*
 * Hosts the avatar dress-up editor's tab strip, its paged child fragments and a shared colour
 * picker, and turns taps into rendering commands sent to ActivityCamera. initFragments builds one
 * ordered items list, and the same list feeds both the horizontal tab RecyclerView and the
 * ViewPager, so a tab index and a page index always mean the same category. selectedIndex is the
 * shared cursor: tab clicks, page changes and both colour picker callbacks read it to find the
 * current category id. Colour picks go through applyMaterialSelection, applyColorToPosition or
 * applyRaceSkin, and each builds a command string with JalroTroHelper and passes it to the
 * activity. Choices are also written to JalroTroConstant settings.
 */
package app.jalrotro.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import colorpicker.ColorListBase;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.ActivityCamera;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.mengqiqi.constant.JalroTroConstant;
import com.renvozo.app.meitucamera.widget.NoScrollViewPager;
import com.renvozo.ar.JalroTroHelper;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import com.renvozo.meitupic.modularembellish.CenterLayoutManager;
import com.renvozo.library.uxkit.widget.color.AbsColorBean;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.redirect.AbsRedirectModuleActivity;
import com.renvozo.mtxx.global.config.AppConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.peltanix.ColorPanel;
import logging.Logger2;

import static com.renvozo.app.meitucamera.mengqiqi.constant.JalroTroConstant.MTJalroTroRaceMode.MTJalroTroRaceMode_BLACK;
import static com.renvozo.app.meitucamera.mengqiqi.constant.JalroTroConstant.MTJalroTroRaceMode.MTJalroTroRaceMode_DEFAULT;
import static com.renvozo.app.meitucamera.mengqiqi.constant.JalroTroConstant.MTJalroTroRaceMode.MTJalroTroRaceMode_WHITE;

/**
 * Listens to the menu RadioGroup only so it can be registered, since onCheckedChanged has an empty
 * body; tab switching runs through the RecyclerView tabs and the pager listener instead.
 */
public class JalroTroMaterialFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {
    public static String TAG = "FragmentJalroTroMaterial";
    /**
     * Bottom fragment set through newInstance or setCallback; notifyCategoryChanged forwards to
     * it, and the mouth adjust tab is given this object rather than this fragment as its callback.
     */
    private JalroTroBottomFragment callback;
    private ColorPanel<AbsColorBean> colorPicker;
    private NoScrollViewPager viewPager;
    private JalroTroPagerAdapter pagerAdapter;

    private RecyclerView colorPickerView;
    RecyclerView tabRecycler;
    /**
     * Ordered tab list built by initFragments; each entry is also cast to Fragment for the pager,
     * and its getCurrentTime() value is used throughout as that tab's category id.
     */
    ArrayList<RefreshTimer> items;
    MaterialTabAdapter tabAdapter;
    /**
     * Receives the empty messages posted by postDelayedRefresh; its handleMessage body is empty.
     */
    @SuppressLint("HandlerLeak") Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };
    /**
     * The suit tab, which is always the first entry of items; getCurrentMaterialEntity reads its
     * selection.
     */
    private JalroTroMaterialSelectorFragment2 currentMaterialFragment;
    /**
     * Assigned in onViewCreated, so it stays null before the view exists; the apply methods check
     * for null and return early.
     */
    private ActivityCamera activity;
    /**
     * Index into items of the highlighted tab and shown page, kept in step by onTabClick and
     * onPageSelected and read by the colour picker callbacks to find the active category.
     */
    int selectedIndex = 0;
    /**
     * Checked once in onViewCreated; when set and the activity has redirected material ids, those
     * ids are applied and the flag is cleared.
     */
    private boolean pendingRedirect = false;

    /**
     * Needs the fragment's view and activity, so it returns without doing anything if either is
     * missing; it must run after initFragments because the adapter is built on the items list.
     */
    private void setupTabs() {
        View view = getView();
        if (view == null || getActivity() == null) return;
        tabRecycler = view.findViewById(R.id.recyclerView);
        CenterLayoutManager centerLayoutManager = new CenterLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        centerLayoutManager.setSpeedFactor(3.0F);
        centerLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        tabRecycler.setLayoutManager(centerLayoutManager);
        // The adapter keeps the same list reference as the pager adapter, so both report the same
        // item count and order.
        tabAdapter = new MaterialTabAdapter(items);
        tabRecycler.setAdapter(tabAdapter);
    }

    /**
     * Looks up the sub-category materials and treats colorIndex as 1-based, because picker
     * position 1 maps to list index 0. The chosen material's content directory is sent to the
     * activity as a reload command, and its material id is then saved so the choice is remembered.
     */
    private void applyMaterialSelection(long featureCategoryId, JalroTroHelper.JalroTroPosition materialPos, int colorIndex) {
        long targetCategoryId = featureCategoryId;
        ArrayList<MaterialEntity> list = JalroTroConstant.getSubCategoryMaterials(targetCategoryId);
        // Ignores a position past the end: with 5 materials, colorIndex 5 reads index 4, while
        // colorIndex 6 gives 5 <= 5 and returns.
        if (list.size() <= colorIndex - 1) return;

        MaterialEntity entity = list.get(colorIndex - 1);
        String colorCommand = JalroTroHelper.buildReloadPathCommand(materialPos, entity.getContentDir());
        this.activity.applyJalroTroAction(null, materialPos, colorCommand);

        // Eyeball and mouth-skin choices are saved as face-feature settings keyed by a name, face
        // skin is saved as a position setting keyed by the skin category id, and any other
        // position saves nothing.
        if (materialPos == JalroTroHelper.JalroTroPosition.EYEBALL) {
            String colorName = "眼睛颜色";
            JalroTroConstant.putFaceFeatureSetting(colorName, "" + entity.getMaterialId());
        } else if (materialPos == JalroTroHelper.JalroTroPosition.MOUTHSKIN) {
            String colorName = "嘴唇颜色";
            JalroTroConstant.putFaceFeatureSetting(colorName, "" + entity.getMaterialId());
        } else if (materialPos == JalroTroHelper.JalroTroPosition.FACESKIN) {
            JalroTroConstant.putPositionSetting("" + Category.JALROTRO_FEATURE_SKIN.getCategoryId(), "" + entity.getMaterialId());
        }
    }

    /**
     * Creates the ColorPanel on the rv_color_picker RecyclerView. onItemSelected resets the
     * current category to its defaults, and onItemClick applies the tapped colour; both find the
     * category from items at selectedIndex.
     */
    private void setupColorPicker() {
        View root = getView();
        if (root == null) return;
        colorPickerView = root.findViewById(R.id.rv_color_picker);
        colorPicker = new ColorPanel<>(colorPickerView, new ColorListBase.ItemListener<AbsColorBean>() {
            @Override
            public void onItemSelected(Object color, int position) {
                // Resets the active category: applyCategoryDefaults sends restore or black-colour
                // commands, the picker's remembered index for the category goes back to 0, and the
                // stored setting becomes DEFAULT_MATERIAL_ID.
                long categoryId = items.get(selectedIndex).getCurrentTime();
                applyCategoryDefaults(categoryId);

                colorPicker.getSelectedIndexes().put(categoryId, 0);

                // Face resets are stored under the skin category id as a position setting, which
                // matches how applyMaterialSelection saves a chosen face skin.
                if (categoryId == Category.JALROTRO_FEATURE_FACE.getCategoryId()) {
                    JalroTroConstant.putPositionSetting("" + Category.JALROTRO_FEATURE_SKIN.getCategoryId(), "" + JalroTroMaterialSelectorFragment2.DEFAULT_MATERIAL_ID);
                } else if (categoryId == Category.JALROTRO_FEATURE_EYE.getCategoryId()) {
                    String colorName = "眼睛颜色";
                    JalroTroConstant.putFaceFeatureSetting(colorName, "" + JalroTroMaterialSelectorFragment2.DEFAULT_MATERIAL_ID);
                } else if (categoryId == Category.JALROTRO_FEATURE_EYEBROW.getCategoryId()) { //眉毛
                    String colorName = "眉毛颜色";
                    JalroTroConstant.putFaceFeatureSetting(colorName, "" + JalroTroMaterialSelectorFragment2.DEFAULT_MATERIAL_ID);

                } else if (categoryId == Category.JALROTRO_FEATURE_MOUTHES.getCategoryId()) {//嘴唇
                    String colorName = "嘴唇颜色";
                    JalroTroConstant.putFaceFeatureSetting(colorName, "" + JalroTroMaterialSelectorFragment2.DEFAULT_MATERIAL_ID);
                }
            }

            @Override
            public void onItemClick(AbsColorBean bean, int position) {
                // Records the tapped position per category id in the panel's selectedIndexes map,
                // so the same position can be restored when the category is shown again.
                long categoryId = items.get(selectedIndex).getCurrentTime();
                colorPicker.getSelectedIndexes().put(categoryId, position);

                if (categoryId == Category.JALROTRO_FEATURE_FACE.getCategoryId()) {
                    // Face handling needs the activity both for the skin reload and for the mouth
                    // command below, so it stops early without one; the other branches rely on the
                    // null checks inside their helpers.
                    if (JalroTroMaterialFragment.this.activity == null) {
                        return;
                    }
                    applyMaterialSelection(JalroTroConstant.faceSkinCategoryId, JalroTroHelper.JalroTroPosition.FACESKIN, position);
                    // With SDK style 11, skin positions 0 to 5 set the race mode to white and 6
                    // and above set it to black; the mouth and eye are then recoloured through
                    // applyRaceSkin to match.
                    if (AppConfig.jalroTroSdkStyle == 11) {
                        if (position < 6) {
                            JalroTroConstant.raceMode = MTJalroTroRaceMode_WHITE;
                        } else {
                            JalroTroConstant.raceMode = MTJalroTroRaceMode_BLACK;
                        }
                        applyRaceSkin(JalroTroHelper.JalroTroPosition.MOUTH);
                        applyRaceSkin(JalroTroHelper.JalroTroPosition.EYE);
                    } else {
                        // Maps the picker position to a mouth material: 6 gives 2, 7 or 8 give 3,
                        // and any other position gives 1. For example, position 7 builds
                        // "MelteNor/2110/211000000003/".
                        int selection = 1;
                        if (position == 6) {
                            selection = 2;
                        } else if (position == 7 || position == 8) {
                            selection = 3;
                        }
                        // Position 7 sets selection to 3, so the built path is
                        // "MaterialCenter/2110/211000000003/"; any position other than 6, 7 or 8
                        // gives "MaterialCenter/2110/211000000001/".
                        String faceMouth = "MaterialCenter/2110/21100000000" + selection + "/";
                        JalroTroHelper.JalroTroPosition mouth = JalroTroHelper.JalroTroPosition.MOUTH;
                        String lipstick = JalroTroHelper.buildReloadPathCommand(mouth, faceMouth);
                        JalroTroMaterialFragment.this.activity.applyJalroTroAction(null, mouth, lipstick);
                    }
                } else if (categoryId == Category.JALROTRO_FEATURE_EYE.getCategoryId()) { //眼睛
                    // Style 11 swaps a whole eyeball material; other styles instead tint the eye
                    // with a colour read from a resource array.
                    if (AppConfig.jalroTroSdkStyle == 11) {
                        applyMaterialSelection(JalroTroConstant.eyeballCategoryId, JalroTroHelper.JalroTroPosition.EYEBALL, position);
                    } else {
                        JalroTroHelper.JalroTroPosition eyeball = JalroTroHelper.JalroTroPosition.EYE;
                        // The colour comes from the img_select_jalrotro_face_eye_apply array at
                        // position - 1, while the hex saved below comes from the tapped bean
                        // itself.
                        applyColorToPosition(eyeball, colorPicker.getColorBean(position - 1, R.array.img_select_jalrotro_face_eye_apply).color);
                        String colorName = "眼睛颜色";
                        JalroTroConstant.putFaceFeatureSetting(colorName, bean.getColorHex());
                    }

                } else if (categoryId == Category.JALROTRO_FEATURE_EYEBROW.getCategoryId()) { //眉毛
                    JalroTroHelper.JalroTroPosition vertical = JalroTroHelper.JalroTroPosition.EYEBROW;
                    applyColorToPosition(vertical, colorPicker.getColorBean(position - 1, R.array.img_select_jalrotro_face_eyrbrow_apply).color);
                    String colorName = "眉毛颜色";
                    JalroTroConstant.putFaceFeatureSetting(colorName, bean.getColorHex());
                } else if (categoryId == Category.JALROTRO_FEATURE_MOUTHES.getCategoryId()) {
                    // Mouth colours act only with style 11, where the race colour is reapplied
                    // before the mouth-skin material is swapped; other styles leave a mouth tap
                    // with no effect here beyond storing the position.
                    if (AppConfig.jalroTroSdkStyle == 11) {
                        applyRaceSkin(JalroTroHelper.JalroTroPosition.MOUTH);
                        applyMaterialSelection(JalroTroConstant.mouthSkinCategoryId, JalroTroHelper.JalroTroPosition.MOUTHSKIN, position);
                    }
                }
            }
        });
    }

    /**
     * Rebuilds items in fixed tab order: suit, hair, clothes, accessories and background
     * selectors, then face, eye and eyebrow features, nose only with style 11, mouth, and other
     * last. That gives 11 tabs with style 11 and 10 otherwise.
     */
    private void initFragments() {
        items = new ArrayList<>();

        currentMaterialFragment = JalroTroMaterialSelectorFragment2.newInstance(Category.JALROTRO_MATERIAL_SUIT.getCategoryId());
        currentMaterialFragment.setCallback(this);
        items.add(currentMaterialFragment);

        JalroTroMaterialSelectorFragment2 fragment = JalroTroMaterialSelectorFragment2.newInstance(Category.JALROTRO_MATERIAL_HAIR.getCategoryId());
        fragment.setCallback(this);
        items.add(fragment);

        fragment = JalroTroMaterialSelectorFragment2.newInstance(Category.JALROTRO_MATERIAL_CLOTHES.getCategoryId());
        fragment.setCallback(this);
        items.add(fragment);

        fragment = JalroTroMaterialSelectorFragment2.newInstance(Category.JALROTRO_MATERIAL_ACCESSORIES.getCategoryId());
        fragment.setCallback(this);
        items.add(fragment);

        fragment = JalroTroMaterialSelectorFragment2.newInstance(Category.JALROTRO_MATERIAL_BACKGROUND.getCategoryId());
        fragment.setCallback(this);
        items.add(fragment);

        JalroTroMaterialSelectorFragment fragment2 = JalroTroMaterialSelectorFragment.newInstance(Category.JALROTRO_FEATURE_FACE.getCategoryId());
        fragment2.setCallback(this);
        items.add(fragment2);

        fragment2 = JalroTroMaterialSelectorFragment.newInstance(Category.JALROTRO_FEATURE_EYE.getCategoryId());
        fragment2.setCallback(this);
        items.add(fragment2);

        fragment2 = JalroTroMaterialSelectorFragment.newInstance(Category.JALROTRO_FEATURE_EYEBROW.getCategoryId());
        fragment2.setCallback(this);
        items.add(fragment2);

        // Nose is added only for style 11, so every tab after eyebrow shifts by one between
        // styles; code that uses fixed indexes must count from the end.
        if (AppConfig.jalroTroSdkStyle == 11) {
            fragment2 = JalroTroMaterialSelectorFragment.newInstance(Category.JALROTRO_FEATURE_NOSE.getCategoryId());
            fragment2.setCallback(this);
            items.add(fragment2);
        }

        if (AppConfig.jalroTroSdkStyle == 11) {
            fragment2 = JalroTroMaterialSelectorFragment.newInstance(Category.JALROTRO_FEATURE_MOUTHES.getCategoryId());
            fragment2.setCallback(this);
            items.add(fragment2);
        } else {
            // Without style 11 the mouth tab is an adjust fragment instead of a selector;
            // refreshCurrentTab detects it by type at items.size() - 2.
            JalroTroAdjustFragment jalroTroAdjustFragment2 = JalroTroAdjustFragment.newInstance();
            jalroTroAdjustFragment2.setCallback(this.callback);
            jalroTroAdjustFragment2.selectCategory(Category.JALROTRO_FEATURE_MOUTHES.getCategoryId());
            items.add(jalroTroAdjustFragment2);

        }


        // The other tab must stay last, because refreshCurrentTab expects the mouth tab directly
        // before it.
        fragment2 = JalroTroMaterialSelectorFragment.newInstance(Category.JALROTRO_FEATURE_OTHER.getCategoryId());
        fragment2.setCallback(this);
        items.add(fragment2);
    }

    /**
     * Stores the bottom fragment directly on the new instance and attaches an empty Bundle, so no
     * callback data goes into the arguments.
     */
    public static JalroTroMaterialFragment newInstance(JalroTroBottomFragment jalroTroBottomFragment) {
        JalroTroMaterialFragment fragment = new JalroTroMaterialFragment();
        fragment.setCallback(jalroTroBottomFragment);
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meitu_camera_fragment_meng_material, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The order matters: initFragments fills items before the pager adapter is built, the activity
     * is cached before any picker callback can use it, and the tabs and colour picker are created
     * last from the inflated view.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initFragments();
        activity = (ActivityCamera) getActivity();
        RadioGroup menuGroup = (RadioGroup) view.findViewById(R.id.meng_material_group);
        menuGroup.setOnCheckedChangeListener(this);
        viewPager = (NoScrollViewPager) view.findViewById(R.id.viewpager_subcategory);
        // Uses the child fragment manager, so the pages belong to this fragment rather than to the
        // activity.
        pagerAdapter = new JalroTroPagerAdapter(this.getChildFragmentManager(), items);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab strip in step with swipes: it scrolls to the new tab and rebinds
                // both the old and the new tab so only one stays checked.
                tabRecycler.smoothScrollToPosition(position);

                tabAdapter.notifyItemChanged(selectedIndex);
                selectedIndex = position;
                tabAdapter.notifyItemChanged(selectedIndex);

                // refreshCurrentTab must follow the selectedIndex update, because it reads the
                // category from items at selectedIndex.
                refreshCurrentTab();
                items.get(position).refresh();
                // Logs the tab change with the page's category id converted to a string.
                EventReporter.onEvent("zaldemex_animedressuptab", "分类", items.get(position).getCurrentTime() + "");
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        if (pendingRedirect) {
            FragmentActivity redirectActivity = getActivity();
            if (redirectActivity instanceof ActivityCamera) {
                AbsRedirectModuleActivity activity = (ActivityCamera) redirectActivity;
                if (activity.getRedirectedMaterialIds() != null) {
                    // The flag is cleared before applying so the redirect runs once, and only once
                    // the activity actually reports redirected ids.
                    pendingRedirect = false;
                    activity.applyMaterials(activity.getRedirectedMaterialIds());
                }
            }
        }
        // The tab and picker setup reads getView(), which is available only once onCreateView has
        // returned.
        setupTabs();
        setupColorPicker();
    }

    /**
     * Called on every page change. It locks swiping while an adjust page is shown, copies mouth
     * adjust values into shared defaults, and points the colour picker at the new category.
     */
    private void refreshCurrentTab() {
        int curTabIndex = selectedIndex;
        long categoryId = items.get(curTabIndex).getCurrentTime();

        // Adjust pages disable ViewPager swiping, so touch gestures on them are not taken as page
        // swipes; every other tab turns swiping back on.
        if (items.get(curTabIndex) instanceof JalroTroAdjustFragment) {
            viewPager.setScroll(false);
        } else {
            viewPager.setScroll(true);
        }

        // The mouth tab is assumed to be second to last, because initFragments always appends the
        // "other" tab after it. It is an adjust fragment only when jalroTroSdkStyle is not 11. Adding
        // a tab after "other" breaks this lookup.
        if (items.get(items.size() - 2) instanceof JalroTroAdjustFragment) {
            // Copies size, height and distance into the shared JalroTroConstant.defaultResult object
            // itself, so every holder of that object sees the new values.
            JalroTroAdjustFragment fragment = (JalroTroAdjustFragment) items.get(items.size() - 2);
            // Reads the adjust fragment's values with flag 4 (1 << 2); a null result leaves the
            // shared defaults unchanged.
            JalroTroAdjustFragment.FaceValues faceValues = fragment.loadValues(1 << 2);
            if (faceValues != null) {
                JalroTroAdjustFragment.FaceValues defaultValues = JalroTroConstant.defaultResult;
                defaultValues.size = faceValues.size;
                defaultValues.height = faceValues.height;
                defaultValues.distance = faceValues.distance;
            }
        }
        // The picker needs to be set up before any page change, because colorPicker is used here
        // without a null check.
        colorPicker.setCategory(categoryId);
    }

    /**
     * Asks the bottom fragment to show the adjust panel for the category and hides the colour
     * picker; either step is skipped if its object is missing.
     */
    public void notifyCategoryChanged(long categoryId) {
        if (this.callback != null) {
            this.callback.showAdjustFragment(categoryId);
        }
        if (colorPicker != null) {
            colorPicker.updateVisibility(false);
        }
    }

    /**
     * Shows or hides the colour picker panel, and does nothing until setupColorPicker has created
     * it.
     */
    public void setColorPickerEnabled(boolean enabled) {
        if (colorPicker != null) {
            colorPicker.updateVisibility(enabled);
        }
    }

    public JalroTroBottomFragment getCallback() {
        return callback;
    }

    public void setCallback(JalroTroBottomFragment callback) {
        this.callback = callback;
    }

    /**
     * Builds a COLOR command from a colour array, for example {0, 0, 0} for black in
     * applyRaceSkin, and sends it for the given position; nothing happens before the activity is
     * set.
     */
    private void applyColorToPosition(JalroTroHelper.JalroTroPosition position, float[] colorRes) {
        if (this.activity == null) {
            return;
        }
        String colorCommand = JalroTroHelper.buildColorCommand(position, colorRes);
        this.activity.applyJalroTroAction(JalroTroHelper.JalroTroAction.COLOR, position, colorCommand);
    }

    /**
     * Picks the tab drawable by comparing the category id with each known category; an id that
     * matches none leaves the button's current drawable unchanged.
     */
    private void setTabIcon(RadioButton button, long categoryId) {
        if (Category.JALROTRO_MATERIAL_SUIT.getCategoryId() == categoryId) {
            button.setButtonDrawable(R.drawable.meitu_camera__meng_material_suit_selector);
        } else if (Category.JALROTRO_MATERIAL_HAIR.getCategoryId() == categoryId) {
            button.setButtonDrawable(R.drawable.meitu_camera__meng_material_hair_selector);
        } else if (Category.JALROTRO_MATERIAL_CLOTHES.getCategoryId() == categoryId) {
            button.setButtonDrawable(R.drawable.meitu_camera__meng_material_clothes_selector);

        } else if (Category.JALROTRO_MATERIAL_ACCESSORIES.getCategoryId() == categoryId) {
            button.setButtonDrawable(R.drawable.meitu_camera__meng_material_ass_selector);

        } else if (Category.JALROTRO_MATERIAL_BACKGROUND.getCategoryId() == categoryId) {
            button.setButtonDrawable(R.drawable.meitu_camera__meng_material_back_selector);

        } else if (Category.JALROTRO_FEATURE_FACE.getCategoryId() == categoryId) {
            button.setButtonDrawable(R.drawable.meitu_camera__frag_face_q_adjust_face_selector);
        } else if (Category.JALROTRO_FEATURE_EYE.getCategoryId() == categoryId) {
            button.setButtonDrawable(R.drawable.meitu_camera__frag_face_q_adjust_eye_selector);

        } else if (Category.JALROTRO_FEATURE_EYEBROW.getCategoryId() == categoryId) {
            button.setButtonDrawable(R.drawable.meitu_camera__frag_face_q_adjust_eyebrow_selector);

        } else if (Category.JALROTRO_FEATURE_MOUTHES.getCategoryId() == categoryId) {
            button.setButtonDrawable(R.drawable.meitu_camera__frag_face_q_adjust_mouth_selector);

        } else if (Category.JALROTRO_FEATURE_OTHER.getCategoryId() == categoryId) {
            button.setButtonDrawable(R.drawable.meitu_camera__mengqq_material_other_icon);

        } else if (Category.JALROTRO_FEATURE_NOSE.getCategoryId() == categoryId) {
            button.setButtonDrawable(R.drawable.meitu_camera__meng_material_nose_selector);

        }
    }

    class MaterialTabHolder extends RecyclerView.ViewHolder {

        MaterialTabHolder(View itemView) {
            super(itemView);
        }
    }

    public JalroTroMaterialSelectorFragment2 getCurrentMaterialFragment() {
        return currentMaterialFragment;
    }

    /**
     * Binds one RadioButton per entry of items, sized to a fixed fraction of the screen's short
     * side; the checked state comes from selectedIndex, not from the RadioButton's own state.
     */
    class MaterialTabAdapter extends RecyclerView.Adapter<MaterialTabHolder> {
        ArrayList<RefreshTimer> items;

        MaterialTabAdapter(ArrayList<RefreshTimer> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull MaterialTabHolder holder, int position) {
            View itemView = holder.itemView;
            RadioButton radioButton = itemView.findViewById(R.id.radio_button);
            setTabIcon(radioButton, items.get(position).getCurrentTime());
            // Unchecks every tab other than selectedIndex, because recycled item views can still
            // carry the checked state of an earlier binding.
            if (selectedIndex == position) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }
            // The lambda captures the position at bind time; this holds because items is not
            // changed after the adapters are built.
            holder.itemView.setOnClickListener(v -> onTabClick(position, v));
        }

        /**
         * Rebinds the old and new tabs, then switches the page without animation; if the page
         * really changes, onPageSelected also runs and refreshes the picker and the page.
         */
        private void onTabClick(int position, View v) {
            tabAdapter.notifyItemChanged(selectedIndex);
            selectedIndex = position;
            tabAdapter.notifyItemChanged(selectedIndex);
            viewPager.setCurrentItem(position, false);
        }

        @NonNull
        @Override
        public MaterialTabHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater().inflate(R.layout.meitu_caemra__material_list_item, parent, false);
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            // Fits about five and a half tabs across the short side: with a 1080 px short side
            // each tab is (int)(1080 / 5.5) = 196 px wide.
            int shortSide = (int) (ScreenInfo.getInstance().getShortSide() / 5.5);
            layoutParams.width = shortSide;
            itemView.setLayoutParams(layoutParams);
            return new MaterialTabHolder(itemView);
        }
    }


    /**
     * Returns the suit tab's selected material, or null if initFragments has not run yet.
     */
    public MaterialEntity getCurrentMaterialEntity() {
        if (currentMaterialFragment != null) {
            return currentMaterialFragment.getSelectedMaterial();
        } else {
            return null;
        }
    }

    /**
     * Collects the topic schemes from each selector-2 tab, which are the five material tabs, in
     * tab order; feature tabs add nothing.
     */
    public ArrayList<String> getMaterialPaths() {
        ArrayList<String> materialPaths = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Fragment fragment = (Fragment) items.get(i);
            if (fragment instanceof JalroTroMaterialSelectorFragment2) {
                JalroTroMaterialSelectorFragment2 jalroTroMaterialSelectorFragment = (JalroTroMaterialSelectorFragment2) fragment;
                materialPaths.addAll(jalroTroMaterialSelectorFragment.getTopicSchemes());
            }
        }
        return materialPaths;
    }

    /**
     * Calls setInitialized(true) on each selector-2 tab; feature and adjust tabs are skipped, and
     * a null items list makes this a no-op.
     */
    public void clearMaterialSelections() {
        if (items != null) {
            Iterator it = items.iterator();
            while (it.hasNext()) {
                RefreshTimer fragment = (RefreshTimer) it.next();
                if (fragment instanceof JalroTroMaterialSelectorFragment2) {
                    JalroTroMaterialSelectorFragment2 materialFragment = (JalroTroMaterialSelectorFragment2) fragment;
                    materialFragment.setInitialized(true);
                }
            }
        }
    }

    /**
     * Acts only when jalroTroSdkStyle is 11. With isBlackRace set, default mode colours the position
     * black; otherwise default mode colours it white. Explicit black or white modes always use
     * their own colour.
     */
    public void applyRaceSkin(JalroTroHelper.JalroTroPosition vertical) {
        Logger2.log("JalroTro", "blackSkinRaceWithProcess style = " + AppConfig.jalroTroSdkStyle + " , isBlackRace = " + JalroTroConstant.isBlackRace + " , nRaceMode = " + JalroTroConstant.raceMode);
        if (AppConfig.jalroTroSdkStyle == 11) {
            if (JalroTroConstant.isBlackRace) {
                if(JalroTroConstant.raceMode == MTJalroTroRaceMode_BLACK || JalroTroConstant.raceMode == MTJalroTroRaceMode_DEFAULT) {
                    applyColorToPosition(vertical, new float[]{0, 0, 0});
                }else if(JalroTroConstant.raceMode == MTJalroTroRaceMode_WHITE){
                    applyColorToPosition(vertical, new float[]{255, 255, 255});
                }
            } else {
                if(JalroTroConstant.raceMode == MTJalroTroRaceMode_BLACK){
                    applyColorToPosition(vertical, new float[]{0, 0, 0});
                }else if(JalroTroConstant.raceMode == MTJalroTroRaceMode_WHITE || JalroTroConstant.raceMode == MTJalroTroRaceMode_DEFAULT){
                    applyColorToPosition(vertical, new float[]{255, 255, 255});
                }
            }
        }
    }

    /**
     * Posts an empty message to handler with zero delay, so it is handled on a later pass of the
     * handler's message loop by a handleMessage with an empty body.
     */
    public void postDelayedRefresh() {
        Message msg = handler.obtainMessage();
        handler.sendMessageDelayed(msg, 0);
    }

    /**
     * Sends the default state for a feature category to the activity. Face restores the skin and
     * then either recolours the mouth and eye by race or restores the mouth, eye and eyebrow get
     * black, and mouth restores the mouth skin. Other categories are ignored.
     */
    public void applyCategoryDefaults(long categoryId) {
        if (JalroTroMaterialFragment.this.activity == null){
            return;
        }
        if (categoryId == Category.JALROTRO_FEATURE_FACE.getCategoryId()) {
            JalroTroHelper.JalroTroPosition faceskin = JalroTroHelper.JalroTroPosition.FACESKIN;
            String restoreCommand = JalroTroHelper.buildRestoreCommand(faceskin);
            JalroTroMaterialFragment.this.activity.applyJalroTroAction(null, faceskin, restoreCommand);
            // With style 11 the race mode goes back to default before recolouring, so
            // applyRaceSkin falls back to the isBlackRace setting.
            if (AppConfig.jalroTroSdkStyle == 11) {
                JalroTroConstant.raceMode = MTJalroTroRaceMode_DEFAULT;
                applyRaceSkin(JalroTroHelper.JalroTroPosition.MOUTH);
                applyRaceSkin(JalroTroHelper.JalroTroPosition.EYE);
            } else {
                JalroTroHelper.JalroTroPosition faceMouth = JalroTroHelper.JalroTroPosition.MOUTH;
                String lipstick = JalroTroHelper.buildRestoreCommand(faceMouth);
                JalroTroMaterialFragment.this.activity.applyJalroTroAction(null, faceMouth, lipstick);
            }
        } else if (categoryId == Category.JALROTRO_FEATURE_EYE.getCategoryId()) { //眼睛
            // Style 11 restores the eyeball material, matching the eyeball material swap in
            // onItemClick; other styles reset the eye tint to black.
            if (AppConfig.jalroTroSdkStyle == 11) {
                JalroTroHelper.JalroTroPosition eyeball = JalroTroHelper.JalroTroPosition.EYEBALL;
                String restoreCommand = JalroTroHelper.buildRestoreCommand(eyeball);
                JalroTroMaterialFragment.this.activity.applyJalroTroAction(null, eyeball, restoreCommand);

            } else {
                JalroTroHelper.JalroTroPosition eyeball = JalroTroHelper.JalroTroPosition.EYE;
                String blackColorCommand = JalroTroHelper.buildBlackColorCommand(eyeball);
                JalroTroMaterialFragment.this.activity.applyJalroTroAction(null, eyeball, blackColorCommand);
            }
        } else if (categoryId == Category.JALROTRO_FEATURE_EYEBROW.getCategoryId()) { //眉毛
            JalroTroHelper.JalroTroPosition eyebrow = JalroTroHelper.JalroTroPosition.EYEBROW;
            String blackColorCommand = JalroTroHelper.buildBlackColorCommand(eyebrow);
            JalroTroMaterialFragment.this.activity.applyJalroTroAction(null, eyebrow, blackColorCommand);
        } else if (categoryId == Category.JALROTRO_FEATURE_MOUTHES.getCategoryId()) {//嘴唇
            // The race colour is reapplied to the mouth before the mouth skin is restored, and
            // only with style 11.
            if (AppConfig.jalroTroSdkStyle == 11) {
                applyRaceSkin(JalroTroHelper.JalroTroPosition.MOUTH);
            }
            JalroTroHelper.JalroTroPosition mouthskin = JalroTroHelper.JalroTroPosition.MOUTHSKIN;
            String restoreCommand = JalroTroHelper.buildRestoreCommand(mouthskin);
            JalroTroMaterialFragment.this.activity.applyJalroTroAction(null, mouthskin, restoreCommand);
        }
    }

    /**
     * Serves pages straight from the shared items list, so page positions match tab positions and
     * selectedIndex.
     */
    public class JalroTroPagerAdapter extends FragmentPagerAdapter {

        private List<RefreshTimer> items;

        JalroTroPagerAdapter(FragmentManager fragmentManager, ArrayList<RefreshTimer> items) {
            super(fragmentManager);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each entry is a Fragment that also implements RefreshTimer, so the cast works for
            // every tab added in initFragments.
            return (Fragment) items.get(position);
        }
    }

}
