/*
 * Hosts a horizontal list of enhance selectors and shows a sub-panel (HSL for type 14, tone split
 * for type 12) in frame_layout through the child fragment manager. onCreate reads the arguments
 * and builds the adapter around the shared selectors list, and onViewCreated then wires the list
 * and selects the selector whose type matches the activity's typeId. A click records the selector,
 * tells ActivityEnhanceGL, and adds the matching panel under a fixed tag. Two flags are cleared
 * when a panel's selector is applied and set when that panel reports dismissal; isPanelPending,
 * refreshPanels and onBackPressed read them together with the adapter's selected type.
 */
package app.velnedor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import app.velnedor.adapter.EnhanceAdapter;

import com.renvozo.meitupic.meltenor.core.redirect.AbsRedirectModuleActivity;
import com.renvozo.meitupic.modularembellish.ActivityEnhanceGL;
import com.renvozo.meitupic.modularembellish.CenterLayoutManager;
import com.renvozo.meitupic.modularembellish.ColorItem;
import com.renvozo.meitupic.modularembellish.ColorType;
import com.renvozo.meitupic.modularembellish.HslColorBean;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.ToneSplitValueBean;
import com.renvozo.meitupic.modularembellish.bean.EnhanceSelector;

import java.util.ArrayList;
import java.util.List;

import display.DensityUtils;

public class EnhanceFragment extends Fragment {
    /**
     * Read from the arguments in onCreate and passed to the adapter; also used as the fallback
     * when selectedSelector has not been set by a click.
     */
    private int type;
    private EnhanceSelector selectedSelector;
    private EnhanceAdapter adapter;
    FrameLayout frameLayout;
    /**
     * The adapter receives this same instance in onCreate, so once the adapter exists,
     * setSelectors copies new items into it instead of swapping the reference.
     */
    private ArrayList<EnhanceSelector> selectors = new ArrayList<EnhanceSelector>();
    FragmentManager fragmentManager;
    /**
     * Null when the host is not an ActivityEnhanceGL, so every use is guarded.
     */
    private ActivityEnhanceGL activity;
    private ToneSplitValueBean toneSplitValue;
    private HslColorBean hslColorBean;
    /**
     * Cleared in applySelector and set to true in onPanelDismissed; while false and type 14 is
     * selected, isPanelPending reports true and refreshPanels may re-add the panel.
     */
    private boolean hslPanelOpen = false;
    private boolean toneSplitPanelOpen = false;
    /**
     * When true, each item gets an equal share of the screen width, e.g. 1080 px over 6 selectors
     * gives 180 px each; integer division drops any remainder.
     */
    private boolean horizontalTile = false;

    /**
     * The bundle keys here must match the ones onCreate reads back.
     */
    public static EnhanceFragment newInstance(int type
            , ToneSplitValueBean toneSplitValue, HslColorBean hslColorBean, boolean horizontalTile) {
        final EnhanceFragment fragment = new EnhanceFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putBoolean("is_horizontal_tile", horizontalTile);
        bundle.putParcelable("PARAM_TONE_SPLIT_VALUE_BEAN", toneSplitValue);
        bundle.putParcelable("PARAM_HSL_COLOR_BEAN", hslColorBean);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Runs after onCreate, so the adapter already exists; the listener is set before the adapter
     * is attached, and the initial selection is made last.
     */
    private void initViews(View view) {
        RecyclerView rvEnhanceSelector = view.findViewById(R.id.enhance_selectors_list);

        CenterLayoutManager layoutManager = new CenterLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        layoutManager.setSpeedFactor(2);
        rvEnhanceSelector.setLayoutManager(layoutManager);

        fragmentManager = getChildFragmentManager();
        frameLayout = view.findViewById(R.id.frame_layout);
        adapter.setListener((viewHolder, position, data) -> {
            onSelectorClicked(rvEnhanceSelector, viewHolder, position, data);
        });
        rvEnhanceSelector.setAdapter(adapter);
        // The count check avoids a division by zero when no selectors have been supplied yet.
        if (horizontalTile && adapter.getItemCount() > 0) {
            adapter.setItemWidth(DensityUtils.getScreenWidth() / adapter.getItemCount(), false);
        }
        selectCurrentSelector();
    }

    /**
     * Applies the selector first, then scrolls the list so the clicked position comes into view.
     */
    private void onSelectorClicked(RecyclerView selectorList, View view, int pos, EnhanceSelector data) {
        applySelector(data);
        selectorList.smoothScrollToPosition(pos);
    }

    /**
     * Requires the host activity to be an AbsRedirectModuleActivity; only the first selector whose
     * type equals its typeId is selected, and no match leaves the selection unchanged.
     */
    private void selectCurrentSelector() {
        final int selectorId = ((AbsRedirectModuleActivity) getActivity()).typeId;
        for (EnhanceSelector item : selectors) {
            if (adapter != null && item.type == selectorId) {
                adapter.selectItem(-1, item, null);
                break;
            }
        }
    }

    /**
     * Does nothing when no fragment has the tag. The removal uses commitAllowingStateLoss so it
     * can run after state is saved, and the child back stack is then popped immediately.
     */
    private void removeFragment(String tag, boolean animate) {
        Fragment fragmentByTag = fragmentManager.findFragmentByTag(tag);
        if (fragmentByTag == null) {
            return;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (animate) {
            fragmentTransaction.setCustomAnimations(R.anim.meitu_camera__slide_bottom_in, R.anim.meitu_camera__slide_bottom_out);
        }
        fragmentTransaction.remove(fragmentByTag);
        fragmentTransaction.commitAllowingStateLoss();
        fragmentManager.popBackStackImmediate();
    }

    /**
     * Acts only when the panel is absent, not added, or hidden; an existing instance found by tag
     * is reused rather than rebuilt.
     */
    private void showHslFragment() {
        HslFragment fragmentByTag = (HslFragment) fragmentManager.findFragmentByTag("HslFragment");
        if (fragmentByTag == null || !fragmentByTag.isAdded() || fragmentByTag.isHidden()) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.disallowAddToBackStack();
            if (fragmentByTag == null) {
                // The panel gets three sub-selectors (types 18, 19 and 20), each with its change
                // mark taken from the HSL bean so edits already made show as changed.
                ArrayList<EnhanceSelector> list = new ArrayList<EnhanceSelector>();
                EnhanceSelector hue = new EnhanceSelector(18, R.string.icon_velnedor_hsl_hue, R.string.velnedor_effect_sx, false);
                hue.haveChanged = hslColorBean.isHueChanged();
                list.add(hue);
                EnhanceSelector saturationItem = new EnhanceSelector(19, R.string.icon_velnedor_saturation, R.string.meitu_enhance__saturation, false);
                saturationItem.haveChanged = hslColorBean.isSaturationChanged();
                list.add(saturationItem);
                EnhanceSelector lightness = new EnhanceSelector(20, R.string.icon_velnedor_hsl_lightness, R.string.velnedor_effect_md, false);
                lightness.haveChanged = hslColorBean.isLightnessChanged();
                list.add(lightness);
                fragmentByTag = HslFragment.newInstance(hslColorBean, list);
                fragmentByTag.setCallback(this);
            }
            fragmentTransaction.add(R.id.frame_layout, fragmentByTag, "HslFragment");
            // Panel animation and preview are switched on before the commit; pager scrolling is
            // turned off after it.
            if (activity != null) {
                activity.animatePanel(true);
                activity.setPreviewVisible(true);
            }
            fragmentTransaction.commitAllowingStateLoss();
            if (activity != null) {
                activity.setPagerScrollable(false);
            }
        }
    }

    /**
     * Same flow as showHslFragment but with no sub-selectors; toneSplitValue comes straight from
     * the arguments and, unlike hslColorBean, gets no default when absent.
     */
    private void showToneSplitFragment() {
        ToneSplitFragment fragmentByTag = (ToneSplitFragment) fragmentManager.findFragmentByTag("ToneSplitFragment");
        if (fragmentByTag == null || !fragmentByTag.isAdded() || fragmentByTag.isHidden()) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.disallowAddToBackStack();
            if (fragmentByTag == null) {
                fragmentByTag = ToneSplitFragment.newInstance(toneSplitValue);
                fragmentByTag.setCallback(this);
            }
            fragmentTransaction.add(R.id.frame_layout, fragmentByTag, "ToneSplitFragment");
            if (activity != null) {
                activity.animatePanel(true);
                activity.setPreviewVisible(true);
            }
            fragmentTransaction.commitAllowingStateLoss();
            if (activity != null) {
                activity.setPagerScrollable(false);
            }
        }
    }

    /**
     * Stores the selection before anything else so updateChangedState marks this selector. Any
     * exception from the activity call or the panel transaction is caught and printed, so a click
     * cannot crash the fragment.
     */
    private void applySelector(EnhanceSelector data) {
        this.selectedSelector = data;
        try {
            if (activity != null) {
                activity.selectEffect(data.type);
            }
            // 14 opens the HSL panel, 12 the tone split panel
            if (data.type == 14) {
                hslPanelOpen = false;
                showHslFragment();
            } else if (data.type == 12) {
                toneSplitPanelOpen = false;
                showToneSplitFragment();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Linear scan returning the first selector with the given type, or null when none matches or
     * the list is empty.
     */
    public static final EnhanceSelector findSelector(int type, ArrayList<EnhanceSelector> enhanceSelectors) {
        for (EnhanceSelector selector : enhanceSelectors) {
            if (selector.type == type) {
                return selector;
            }
        }
        return null;
    }

    /**
     * Returns the index of the first item whose colorType equals type; e.g. items [RED, GREEN]
     * searched for GREEN give 1, while an empty list or no match gives def.
     */
    public static final int findColorIndex(ColorType type, List<ColorItem> colorItems, int def) {
        for (int i = 0, m = colorItems.size(); i < m; i++) {
            if (colorItems.get(i).colorType == type) {
                return i;
            }
        }
        return def;
    }

    /**
     * Returns -1 before onCreate has built the adapter.
     */
    public int getCurrentType() {
        if (null != adapter) {
            return adapter.getSelectedType();
        }
        return -1;
    }

    /**
     * True only when the selected type is 14 or 12 and that panel has not been dismissed since its
     * selector was last applied; false when there is no adapter.
     */
    @MainThread
    public boolean isPanelPending() {
        if (null != adapter) {
            int type = adapter.getSelectedType();
            if ((14 == type && !hslPanelOpen) ||
                    (12 == type && !toneSplitPanelOpen)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Performs the same test as isPanelPending.
     */
    public boolean isPanelPendingState() {
        if (null != adapter) {
            int type = adapter.getSelectedType();
            if ((14 == type && !hslPanelOpen) ||
                    (12 == type && !toneSplitPanelOpen)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Redraws the whole list, and only when some selector in the list has the given type.
     */
    public void refreshSelector(int type) {
        if (null != adapter) {
            boolean found = false;
            for (EnhanceSelector selector : selectors) {
                if (selector.type == type) {
                    found = true;
                    break;
                }
            }
            if (found) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * After the adapter updates, a visible panel for the selected type is refreshed in place; a
     * missing or hidden one is shown again unless it was dismissed. Any other type only has its
     * selection tracked.
     */
    public void refreshPanels() {
        if (null != adapter) {
            adapter.updateActivityForSelection();
            adapter.notifyDataSetChanged();
            int type = adapter.getSelectedType();
            if (14 == type) {
                HslFragment f = (HslFragment) fragmentManager.findFragmentByTag("HslFragment");
                if (null != f && f.isAdded() && !f.isHidden()) {
                    f.refresh();
                } else if (!hslPanelOpen) {
                    showHslFragment();
                }
            } else if (12 == type) {
                ToneSplitFragment f = (ToneSplitFragment) fragmentManager.findFragmentByTag("ToneSplitFragment");
                if (null != f && f.isAdded() && !f.isHidden()) {
                    f.refresh();
                } else if (!toneSplitPanelOpen) {
                    showToneSplitFragment();
                }
            } else {
                adapter.trackCurrentSelection();
            }
        }
    }

    /**
     * 移除特效面板
     */
    public void removeCurrentPanel() {
        // Removes without animation, unlike onPanelDismissed, and leaves the dismissal flags
        // untouched; types other than 14 and 12 leave the frame as is.
        if (null != adapter) {
            int type = adapter.getSelectedType();
            if (14 == type) {
                removeFragment("HslFragment", false);
            } else if (12 == type) {
                removeFragment("ToneSplitFragment", false);
            }
        }
    }

    /**
     * A nonzero currentPos marks the current selector as changed and zero clears it; e.g. moving
     * to 25 sets haveChanged, and returning to 0 clears it. The list is redrawn only when the flag
     * actually flips.
     */
    public void updateChangedState(int currentPos) {
        if (selectedSelector == null) {
            selectedSelector = findSelector(type, selectors);
        }
        EnhanceSelector enhanceSelector = selectedSelector;
        if (enhanceSelector != null) {
            RecyclerView.Adapter enhanceAdapter = adapter;
            if (enhanceAdapter != null) {
                if (currentPos != 0) {
                    if (!enhanceSelector.haveChanged) {
                        enhanceSelector.haveChanged = true;
                        enhanceAdapter.notifyDataSetChanged();
                    }
                } else {
                    if (enhanceSelector.haveChanged) {
                        enhanceSelector.haveChanged = false;
                        enhanceAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Before onCreate the reference is simply stored, and the adapter is then built around it. The
     * comparison with the held list keeps the clear-then-addAll step from emptying the list when
     * the same instance is passed.
     */
    public void setSelectors(ArrayList<EnhanceSelector> selectors) {
        if (adapter != null && this.selectors != null && this.selectors != selectors) {
            // The adapter holds this list, so its contents are replaced in place.
            this.selectors.clear();
            this.selectors.addAll(selectors);
        } else {
            this.selectors = selectors;
        }
        if (selectedSelector == null) {
            selectedSelector = findSelector(type, selectors);
        }
        if (adapter != null) {
            // Tile width is recomputed from the new count under the same rule as in initViews.
            if (horizontalTile && selectors.size() > 0) {
                adapter.setItemWidth(DensityUtils.getScreenWidth() / selectors.size(), false);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks only the first selector with the given type and redraws once; nothing happens when no
     * selector matches or the adapter is not yet built.
     */
    public void markChanged(int type) {
        if (selectors != null) {
            if (adapter != null) {
                for (EnhanceSelector enhanceSelector : selectors) {
                    if (enhanceSelector.type == type) {
                        enhanceSelector.haveChanged = true;
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns true after a visible panel for the selected type releases its resources, so the
     * caller can treat the back press as handled; otherwise returns false.
     */
    public boolean onBackPressed() {
        if (null != adapter) {
            int type = adapter.getSelectedType();
            if (14 == type) {
                HslFragment f = (HslFragment) fragmentManager.findFragmentByTag("HslFragment");
                if (null != f && f.isAdded() && !f.isHidden()) {
                    f.releaseResources();
                    return true;
                }
            } else if (12 == type) {
                ToneSplitFragment f = (ToneSplitFragment) fragmentManager.findFragmentByTag("ToneSplitFragment");
                if (null != f && f.isAdded() && !f.isHidden()) {
                    f.releaseResources();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is kept only when it is an ActivityEnhanceGL.
        if (getActivity() != null && getActivity() instanceof ActivityEnhanceGL) {
            activity = (ActivityEnhanceGL) getActivity();
        }
        Bundle arguments = getArguments();
        if (arguments != null) {
            type = arguments.getInt("type");
            toneSplitValue = arguments.getParcelable("PARAM_TONE_SPLIT_VALUE_BEAN");
            hslColorBean = arguments.getParcelable("PARAM_HSL_COLOR_BEAN");
            horizontalTile = arguments.getBoolean("is_horizontal_tile");
        }
        // showHslFragment reads this bean directly, so a default instance is supplied when none
        // was passed.
        if (hslColorBean == null) {
            hslColorBean = new HslColorBean();
        }
        // The adapter shares the selectors field, so any list supplied by setSelectors before this
        // point is the one it displays.
        adapter = new EnhanceAdapter(getActivity(), type, selectors);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.fragment_light, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /**
     * The panel is removed with the slide animation, then its flag is set so isPanelPending turns
     * false and refreshPanels no longer re-adds it. Names other than the two panel tags are
     * removed without touching either flag.
     */
    public void onPanelDismissed(String panelName) {
        removeFragment(panelName, true);
        if ("HslFragment".equals(panelName)) {
            hslPanelOpen = true;
        } else if ("ToneSplitFragment".equals(panelName)) {
            toneSplitPanelOpen = true;
        }
    }

    /**
     * Returns the live list the adapter holds, so changes made through it affect what the list
     * displays.
     */
    public ArrayList<EnhanceSelector> getSelectors() {
        return selectors;
    }
}
