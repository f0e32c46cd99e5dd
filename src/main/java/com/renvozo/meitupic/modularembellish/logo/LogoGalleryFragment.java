/*
 * Shows the user's logo entities in a RecyclerView, either as a two-column grid with optional
 * check boxes or as a single horizontal row, with a leading none cell and a trailing add cell. The
 * presenter loads logos and calls back displayLogos, which passes them to the adapter's setData.
 * setData resolves the adapter position that matches the stored logo id and reports any selection
 * change to the presenter and the listener. Clicking the add cell reports an event and either
 * opens LogoEditActivity or, for a non-VIP user with five or more logos, shows a limit dialog.
 * Settings reach onCreate through the argument Bundle written by newInstance, while gridMode and
 * the listener are set directly on the instance.
 */
package com.renvozo.meitupic.modularembellish.logo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.renvozo.album2.logo.LogoEntity;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTGridLayoutManager;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.logo.persenter.LogoGalleryPresenter;
import com.renvozo.util.WatermarkDrawer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import display.DensityUtils;
import frame.GlideRequestsFactory;
import logo2.LogoHelper;
import app.prefs.PreferenceUtils;
import app.utils.VipChecker;

public class LogoGalleryFragment extends Fragment implements LogoGalleryPresenter.LogoGalleryView {
    private RecyclerView recyclerView;
    /**
     * Read only in initRecyclerView, so it must be set before the view is created: true builds a
     * GridAdapter in a two-column grid, false a HorizontalAdapter.
     */
    private boolean gridMode = false; // 横向 横向模式下 不会出现check标志
    /**
     * When false, clicks still move the highlight but are not passed to presenter.selectLogo;
     * setData and findPosition still call selectLogo either way.
     */
    private boolean recordSelected = true;
    private Dialog dialog;
    private LogoAdapter adapter;
    private LogoGalleryPresenter presenter;
    /**
     * Overrides the logo id of the next displayLogos call only, then is cleared.
     */
    private Long pendingSelectId;
    private float savedPosition = 0f;
    private LogoSelectionListener listener;
    /**
     * Taken from the logo_tips argument; showCreateTip clears it once its first checks pass, so
     * the tip is attempted at most once per instance.
     */
    private boolean showTip = false;
    private String pageSource;

    /**
     * Shared position scheme: adapter position 0 is the none cell, positions 1..items.size() map
     * to items index position - 1, and the position after the last logo is the add cell.
     * selectedPosition is the highlighted adapter position, -1 until setData runs.
     */
    public abstract class LogoAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
        protected LinkedList<LogoEntity> items = new LinkedList<>();
        protected final int typeNone = 0, typeItem = 1, typeAdd = 2;
        protected int selectedPosition = -1;

        @Override
        public int getItemCount() {
            // For example, 3 logos give 5 positions: none, three logos, add.
            return items.size() + 2; //none + add button
        }

        /**
         * 0 : none
         * 1 : logo
         * 2 : add
         */
        @Override
        public int getItemViewType(int position) {
            int itemCount = items.size();
            if (position == 0) {
                return typeNone;
            } else if (presenter.isLoggedIn() && position == itemCount + 1) {
                return typeAdd;
            }
            return typeItem;
        }

        /**
         * Converts an adapter position to an items index; the none cell (0), the cell after the
         * last logo and -1 all give null.
         */
        protected LogoEntity getEntity(int position) {
            position--;
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        /**
         * Scans every item, so the last match wins. With no match for a positive id, it falls back
         * to the first item if that item's id is 1 and selects it in the presenter. Otherwise it
         * clears the presenter selection and returns 0, the none cell. E.g. ids [1, 7, 9] with
         * logo_id 9 give 3, and with logo_id 4 give 1; an id of 0 or less always gives 0.
         */
        private int findPosition(long logo_id) {
            int position = -1;
            if (logo_id > 0) {
                for (int i = 0; i < items.size(); i++) {
                    LogoEntity e = items.get(i);
                    boolean exists = e != null && e.getId() == logo_id;
                    if (exists) position = i + 1; //item index = adapter position - 1
                }
            }

            if (position == -1 && logo_id > 0 && items.size() > 0) {
                LogoEntity firstEntity = items.get(0);
                if (firstEntity.getId() == 1L) {
                    presenter.selectLogo(firstEntity);
                    position = 1;
                }
            }
            if (position == -1) {
                presenter.selectLogo(null); // reset selection
            }
            return position >= 0 ? position : 0;
        }

        public void setData(List<LogoEntity> list, long logo_id) {
            // Captured before items is cleared, so the comparison below can tell whether the
            // selection changed.
            LogoEntity oldSelection = getEntity(selectedPosition);
            items.clear();
            if (list != null && list.size() > 0) {
                items.addAll(list);
            }
            // findPosition may already call presenter.selectLogo itself.
            selectedPosition = findPosition(logo_id);
            notifyDataSetChanged();

            LogoEntity newSelection = getEntity(selectedPosition);
            // This is a reference comparison: the presenter and the listener hear about it only
            // when the selected object differs, including a change to or from the none cell
            // (null).
            if (oldSelection != newSelection) {
                presenter.selectLogo(newSelection);
                if (listener != null) listener.onLogoSelected(newSelection);
            }
        }
    }

    /**
     * 纵向布局
     */
    public class GridAdapter extends LogoAdapter<GridAdapter.GridViewHolder> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        /**
         * True while check boxes are shown; clicks then toggle the box instead of moving the
         * highlight.
         */
        private boolean selectionMode = false;
        /**
         * Entities checked in selection mode, in check order; emptied whenever setSelectionMode
         * runs.
         */
        private ArrayList<LogoEntity> selectedEntities = new ArrayList<>();
        /**
         * Maps adapter position to the holder last bound there, so onClick can move the highlight
         * without a rebind. Entries are only overwritten, never removed.
         */
        private SparseArray<GridViewHolder> viewHolders = new SparseArray<>();

        @Override
        public int getItemCount() {
            // Unlike the base, the add cell exists only when logged in, so a logged-out grid ends
            // with the last logo.
            return items.size() + 1 + (presenter.isLoggedIn() ? 1 : 0); //none + add button
        }

        public List<LogoEntity> getSelectedEntities() {
            return selectedEntities;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // The tag is the items index set in onBindViewHolder, not the adapter position.
            // Binding calls setChecked while the box is still GONE, so those calls stop at this
            // visibility check.
            Object tag = compoundButton.getTag();
            if (tag == null || compoundButton.getVisibility() != View.VISIBLE) return;
            int position = (int) tag;
            LogoEntity e = items.get(position);
            if (b) selectedEntities.add(e);
            else if (selectedEntities.size() > 0) selectedEntities.remove(e);
            // The listener receives the new running total after each toggle.
            if (listener != null) listener.onLogoChecked(e, b, selectedEntities.size());
        }

        @Override
        public void onClick(View v) {
            // The item view's tag is the adapter position written in onBindViewHolder.
            int position = (int) v.getTag();
            if (selectionMode == false) {
                if (getItemViewType(position) == typeAdd) {
                    handleAddClick();
                    notifyDataSetChanged();
                } else {
                    // If the currently highlighted position has no stored holder, for example when
                    // selectedPosition is -1, the click is dropped and the selection does not
                    // move.
                    GridViewHolder holder = viewHolders.get(selectedPosition);
                    if (holder == null) return;
                    holder.logoActionImage.setVisibility(View.INVISIBLE);
                    selectedPosition = position;
                    // Unlike HorizontalAdapter, the listener is not told here, only the presenter,
                    // and only when recordSelected is set.
                    if (recordSelected) {
                        LogoEntity entity = getEntity(position);
                        presenter.selectLogo(entity);
                    }
                    holder = viewHolders.get(selectedPosition);
                    if (holder != null)
                        holder.logoActionImage.setVisibility(View.VISIBLE);
                }
            } else {
                GridViewHolder holder = viewHolders.get(position);
                if (holder == null) return;
                // Toggling the box fires onCheckedChanged, which updates selectedEntities and
                // notifies the listener.
                holder.selectBox.setChecked(!holder.selectBox.isChecked());
            }
        }

        @Override
        public void onBindViewHolder(@NonNull GridViewHolder holder, int position) {
            viewHolders.put(position, holder);
            holder.itemView.setTag(position);

            int type = getItemViewType(position);

            holder.selectBox.setVisibility(View.GONE);

            // Reset on every bind because holders are reused across cell types.
            Drawable drawable = getResources().getDrawable(R.drawable.meitu_text__corner_gray);
            holder.itemView.setBackground(drawable);
            switch (type) {
                case typeNone:
                    holder.selectBox.setVisibility(View.GONE);
                    holder.showNone(R.drawable.meitu_text__logo_none, R.string.meitu_text__logo_none);
                    break;
                case typeItem: {
                    int entityPos = position - 1;
                    LogoEntity entity = entityPos >= items.size() ? null : items.get(entityPos);
                    if (entity != null) {
                        if (entity.getId() == 1L) {
                            GlideRequestsFactory.with(holder.logoImage).load(WatermarkDrawer.logoResId)
                                    .into(holder.logoImage);
                        } else {
                            holder.bindLogo(entity.getSave_path());
                        }
                    }
                    // The entity with id 1 never gets a check box, so it cannot be multi-selected.
                    if (selectionMode && entity.getId() != 1L) {
                        holder.selectBox.setChecked(selectedEntities.contains(entity));
                        holder.selectBox.setVisibility(View.VISIBLE);
                    } else {
                        holder.selectBox.setChecked(false);//default off
                        holder.selectBox.setVisibility(View.GONE);
                    }
                    // onCheckedChanged reads this items index to find the entity.
                    holder.selectBox.setTag(entityPos);
                }
                break;
                case typeAdd:
                    holder.selectBox.setVisibility(View.GONE);
                    holder.showNone(R.drawable.meitu_text__logo_add, R.string.meitu_text__logo_add);
                    break;
            }

            // The highlight is shown only outside selection mode; this runs after showNone, so a
            // selected none cell still shows it.
            if (selectionMode == false && selectedPosition == position) {
                holder.logoActionImage.setVisibility(View.VISIBLE);
            } else {
                holder.logoActionImage.setVisibility(View.GONE);
            }
        }


        @NonNull
        @Override
        public GridViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meitu_text__logo_grallery_item, parent, false);
            view.setOnClickListener(this);
            GridViewHolder holder = new GridViewHolder(view);
            holder.selectBox.setOnCheckedChangeListener(this);
            // Two columns share the screen width minus three 24dp gaps. For example, a 1080px-wide
            // screen at 3x density gives (1080 - 72 * 3) / 2 = 432px square cells.
            int width = (DensityUtils.getScreenWidth() - DensityUtils.dip2px(24) * 3) / 2;
            // Both branches give a width-by-width square; only the params class differs, depending
            // on whether the inflated view already had params.
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams() == null
                    ? new ViewGroup.LayoutParams(width, width)
                    : new LinearLayout.LayoutParams(width, width);
            holder.itemView.setLayoutParams(params);
            return holder;
        }

        /**
         * Switching either way discards the checked list and rebinds every cell, so the boxes and
         * the highlight match the new mode.
         */
        public void setSelectionMode(boolean selectionMode) {
            this.selectionMode = selectionMode;
            selectedEntities.clear();
            notifyDataSetChanged();
        }

        public class GridViewHolder extends RecyclerView.ViewHolder {
            public ImageView logoImage;
            public ImageView logoActionImage;
            public View noneLayout;
            public ImageView noneIcon;
            public TextView noneText;
            public CheckBox selectBox;

            public GridViewHolder(View itemView) {
                super(itemView);
                logoImage = (ImageView) itemView.findViewById(R.id.iv_logo);
                logoActionImage = (ImageView) itemView.findViewById(R.id.iv_logo_gallery_item_action);
                noneLayout = itemView.findViewById(R.id.ll_logo_item_none);
                noneIcon = itemView.findViewById(R.id.iv_logo_item_none);
                noneText = itemView.findViewById(R.id.tv_logo_item_none);
                selectBox = itemView.findViewById(R.id.iv_logo_item_select);
            }

            public void bindLogo(String path) {
                noneLayout.setVisibility(View.GONE);
                logoImage.setVisibility(View.VISIBLE);
                GlideRequestsFactory.with(logoImage).load(path)
                        .into(logoImage);
            }

            /**
             * Used for the none and add cells; it hides the logo image and the highlight.
             */
            public void showNone(int resId, int textResId) {
                logoImage.setVisibility(View.GONE);
                noneLayout.setVisibility(View.VISIBLE);
                logoActionImage.setVisibility(View.GONE);
                noneText.setText(textResId);
                noneIcon.setImageResource(resId);
            }
        }
    }

    /**
     * 单行横向移动
     */
    public class HorizontalAdapter extends LogoAdapter<HorizontalAdapter.HorizontalViewHolder> implements View.OnClickListener {

        /**
         * Unlike the base, the last position is the add cell whether or not the user is logged in;
         * onBindViewHolder picks the logged-out look.
         */
        @Override
        public int getItemViewType(int position) {
            int itemsSize = items.size();
            if (position == 0) {
                return typeNone;
            } else if (position == itemsSize + 1) {
                return typeAdd;
            }
            return typeItem;
        }

        @Override
        public void setData(List<LogoEntity> list, long logo_id) {
            super.setData(list, logo_id);
            // With exactly one logo, the tip is posted so it runs after layout, when showCreateTip
            // can read the row height and child views. Any other count stores false in the
            // preference, which makes showCreateTip return early from then on.
            boolean showItemTip = list != null && list.size() == 1;
            if (showItemTip) recyclerView.post(LogoGalleryFragment.this::showCreateTip);
            else
                PreferenceUtils.putBoolean3(BaseApplication.getApplication(), "show_logo_create_tip", false);
        }

        @Override
        public void onBindViewHolder(@NonNull HorizontalViewHolder holder, int position) {
            holder.itemView.setTag(position);
            if (selectedPosition == position) holder.actionImage.setVisibility(View.VISIBLE);
            else holder.actionImage.setVisibility(View.INVISIBLE);
            holder.text.setVisibility(View.GONE);
            holder.itemView.setBackgroundResource(R.drawable.meitu_text__logo_item_corner_h);


            int type = getItemViewType(position);
            switch (type) {
                case typeNone:
                    holder.noneLayout.setVisibility(View.VISIBLE);
                    // Clears an image left by a recycled holder; the return skips hiding
                    // noneLayout at the end.
                    holder.logoImage.setImageResource(0);
                    return;
                case typeItem:
                    LogoEntity entity = getEntity(position);
                    if (entity != null) {
                        if (entity.getId() == 1L) {
                            GlideRequestsFactory.with(holder.logoImage).load(WatermarkDrawer.logoResId)
                                    .into(holder.logoImage);
                        } else {
                            GlideRequestsFactory.with(holder.logoImage).load(entity.getSave_path())
                                    .into(holder.logoImage);
                        }
                    }
                    break;
                case typeAdd:
                    // Logged out, the add cell looks different, but a click still goes to
                    // onAddItemClicked.
                    if (presenter.isLoggedIn()) {
                        holder.logoImage.setImageResource(R.drawable.meitu_text__logo_new_small);
                    } else {
                        holder.logoImage.setImageResource(R.drawable.meitu_text__logo_my);
                        holder.text.setVisibility(View.VISIBLE);
                        holder.text.setText(R.string.meitu_text__logo_person);
                        holder.itemView.setBackgroundResource(R.drawable.meitu_text__logo_item_corner_red);
                    }
                    break;
            }
            holder.noneLayout.setVisibility(View.GONE);
        }


        @NonNull
        @Override
        public HorizontalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meitu_text__logo_item_horiztontal, parent, false);
            HorizontalViewHolder holder = new HorizontalViewHolder(view);
            holder.itemView.setOnClickListener(this);
            return holder;
        }

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            if (getItemViewType(position) == typeAdd) {
                onAddItemClicked();
            } else {
                // Any position that is not the add cell becomes the selection, including the none
                // cell at 0, whose entity is null and is passed on as null.
                selectedPosition = position;
                LogoEntity entity = getEntity(selectedPosition);
                if (recordSelected) {
                    presenter.selectLogo(entity);
                }
                if (listener != null) listener.onLogoSelected(entity);
            }
            // A full rebind moves the highlight, since this adapter keeps no holder map.
            notifyDataSetChanged();
        }

        public class HorizontalViewHolder extends RecyclerView.ViewHolder {
            public ImageView logoImage, actionImage;
            public TextView text;
            public LinearLayout noneLayout;

            public HorizontalViewHolder(View itemView) {
                super(itemView);
                logoImage = (ImageView) itemView.findViewById(R.id.iv_logo);
                actionImage = (ImageView) itemView.findViewById(R.id.iv_logo_gallery_item_action);
                text = (TextView) itemView.findViewById(R.id.tv_text);
                noneLayout = (LinearLayout) itemView.findViewById(R.id.ll_logo_item_none);
            }
        }
    }


    void onAddItemClicked() {
        handleAddClick();
    }

    /**
     * Reports the add click with the page source, then gates creation. The logo count comes from
     * LogoHelper.getLogoList(), not from the adapter's items. With five or more logos and no VIP
     * it shows the limit dialog and reports that it was shown; otherwise it reports entry and
     * starts LogoEditActivity, skipping this if the fragment has no activity.
     */
    private void handleAddClick() {
        HashMap<String, String> param = new HashMap<>();
        param.put("来源", pageSource);
        EventReporter.onEvent("logolist_addclick", param);
        final boolean isVip = VipChecker.isVip();
        if (LogoHelper.getLogoList().size() >= 5 && isVip == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            View view = getLayoutInflater().inflate(R.layout.meitu_text__logo_dialog_many_logs, null);
            view.findViewById(R.id.btn_dialog_sure).setOnClickListener(this::dismissDialog);
            builder.setView(view);
            // Kept in a field so dismissDialog can close it from the button.
            dialog = builder.show();
            HashMap<String, String> hashMap = new HashMap<>(0);
            EventReporter.onEvent("logonum_show", hashMap);
        } else {
            FragmentActivity context = getActivity();
            if (context != null) {
                param.put("来源", pageSource);
                EventReporter.onEvent("enter_logomake", param);
                LogoEditActivity.startActivity(context);
            }
        }
    }

    private void dismissDialog(View view) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Tapping the tip closes it and then acts as a click on the add cell.
     */
    private void dismissTip(PopupWindow popupWindow, View view) {
        popupWindow.dismiss();
        onAddItemClicked();
    }

    public static LogoGalleryFragment newInstance(String pageSource, boolean gridMode, LogoSelectionListener listener) {
        // Uses the presenter's default gallery mode, with recordSelected on and no tip.
        return newInstance(pageSource, gridMode, listener, LogoGalleryPresenter.defaultMode, true, false);
    }

    /**
     * gridMode and the listener are set on the instance rather than in the arguments, so they are
     * not restored when the system recreates the fragment; the other values go into the Bundle
     * read in onCreate.
     */
    public static LogoGalleryFragment newInstance(String pageSource, boolean gridMode, LogoSelectionListener listener, int galleryMode, boolean recordSelected, boolean showTip) {
        LogoGalleryFragment fragment = new LogoGalleryFragment();
        fragment.setGridMode(gridMode);
        fragment.setListener(listener);
        Bundle bundle = fragment.getArguments();
        if (bundle == null)
            fragment.setArguments(bundle = new Bundle());
        bundle.putInt("list_mode", galleryMode);
        bundle.putBoolean("record_selected", recordSelected);
        bundle.putBoolean("logo_tips", showTip);
        bundle.putString("logo_page_source", pageSource);
        return fragment;
    }

    public int getLogoCount() {
        // Count of checked entities in grid mode; -1 when the adapter is horizontal or not yet
        // created.
        if (adapter instanceof GridAdapter) {
            return ((GridAdapter) adapter).selectedEntities.size();
        }
        return -1;
    }

    public List<LogoEntity> getLogoList() {
        if (adapter instanceof GridAdapter) {
            // Returns the adapter's own list, so later check changes show up in it; otherwise a
            // new empty list.
            return ((GridAdapter) adapter).getSelectedEntities();
        }
        return new LinkedList<>();
    }

    /**
     * onLogoSelected gets null for the none cell; onLogoChecked fires on each box toggle with the
     * running total; onLogosLoaded fires after each displayLogos.
     */
    public interface LogoSelectionListener {
        void onLogoSelected(LogoEntity e);

        void onLogoChecked(LogoEntity e, boolean checked, int selectedTotal);

        void onLogosLoaded(List<LogoEntity> entities);
    }

    public void initRecyclerView(@NonNull View view) {
        recyclerView = view.findViewById(R.id.rv_logo_gallery);
        recyclerView.setItemViewCacheSize(1);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        if (gridMode) {
            MTGridLayoutManager manager = new MTGridLayoutManager(getContext(), 2);
            manager.setScrollSpeed(500);
            recyclerView.setLayoutManager(manager);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Adds a 24dp gap below every cell, separating the grid's rows.
                    outRect.set(0, 0, 0, DensityUtils.dip2px(24));
                }
            });
        } else {
            MTLinearLayoutManager manager = new MTLinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
            manager.setScrollSpeed(500);
            recyclerView.setLayoutManager(manager);
            // The 16dp right padding matches the 16dp left offset of each item, so the row has
            // equal margins at both ends.
            recyclerView.setPadding(0, 0, DensityUtils.dip2px(16), 0);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.left = DensityUtils.dip2px(16);
                }
            });
        }
        // The adapter type is fixed here; changing gridMode later has no effect on this view.
        adapter = gridMode ? new GridAdapter() : new HorizontalAdapter();
        recyclerView.setAdapter(adapter);
    }

    public boolean isSelectionMode() {
        // False in horizontal mode or before the adapter exists.
        return adapter instanceof GridAdapter && ((GridAdapter) adapter).selectionMode;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the arguments are read so setGalleryMode can be applied to it.
        presenter = new LogoGalleryPresenter(this);
        // The keys are read from the arguments, which survive recreation. Missing
        // keys fall back to defaults: record_selected true, logo_tips false.
        Bundle bundle = getArguments();
        if (bundle != null) {
            int defaultMode = LogoGalleryPresenter.defaultMode;
            int mode = bundle.getInt("list_mode", defaultMode);
            presenter.setGalleryMode(mode);
            recordSelected = bundle.getBoolean("record_selected", true);
            showTip = bundle.getBoolean("logo_tips", false);
            pageSource = bundle.getString("logo_page_source");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meitu_text__fragment_logo_list_hirzontal, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter and recyclerView must exist before loading, because displayLogos uses both.
        initRecyclerView(view);
        presenter.loadLogos(false);
    }

    public void selectLogo(LogoEntity e) {
        presenter.selectLogo(e);
    }

    @Override
    public void displayLogos(List<LogoEntity> logos, long logo_id) {
        // A pending id set through setPendingSelectId wins over the presenter's id for this load
        // only.
        if (pendingSelectId != null) {
            logo_id = pendingSelectId;
            pendingSelectId = null;
        }
        if (adapter != null) adapter.setData(logos, logo_id);
        if (listener != null) {
            listener.onLogosLoaded(logos);
        }
        // When no logo matched, findPosition gave 0, so this scrolls to the none cell.
        recyclerView.scrollToPosition(adapter.selectedPosition);
    }

    public void setSelectionMode(boolean selectionMode) {
        if (adapter instanceof GridAdapter) {
            ((GridAdapter) adapter).setSelectionMode(selectionMode);
        }
    }

    public void setPendingSelectId(long pendingSelectId) {
        // Must be set before the load it should affect; the next displayLogos uses it and clears
        // it.
        this.pendingSelectId = pendingSelectId;
    }

    public void setGridMode(boolean gridMode) {
        this.gridMode = gridMode;
    }

    public void setListener(LogoSelectionListener listener) {
        this.listener = listener;
    }

    public void setSavedPosition(float savedPosition) {
        this.savedPosition = savedPosition;
    }

    public void showCreateTip() {
        // Shown only if the argument enabled it, the stored preference is still true (its
        // default), and the fragment is attached.
        if (!showTip) return;
        if (!PreferenceUtils.getBoolean4(BaseApplication.getApplication(), "show_logo_create_tip", true))
            return;
        Context context = getContext();
        if (context == null) return;
        showTip = false;
        View contentView = View.inflate(context, R.layout.material_center_entrance_tips_layout, null);
        ((TextView) contentView.findViewById(R.id.tv_tips)).setText(R.string.meitu_text__logo_custom_you_logo);
        PopupWindow popupWindow = new SecurePopupWindow(context, null, R.style.meitu_alertdialog);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converts 36dp to pixels, e.g. 108px at 3x density.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, context.getResources().getDisplayMetrics());
        popupWindow.setHeight(height);
        popupWindow.setContentView(contentView);
        popupWindow.setAnimationStyle(R.style.animationShakeTwiceSlight);
        popupWindow.setFocusable(false);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.getContentView().setOnClickListener(v -> dismissTip(popupWindow, v));
        // With BOTTOM gravity the y offset counts up from the window's bottom edge, so the popup
        // sits the row height plus 63dp above it.
        int top = recyclerView.getHeight() + DensityUtils.dip2px(63);
        // The third child is the anchor; with one logo and no scrolling, children 0, 1 and 2 are
        // the none cell, the logo and the add cell.
        View view = recyclerView.getChildAt(2);
        // Returning here leaves showTip cleared but the preference unchanged.
        if (view == null) return;
        int location = (int) view.getX();
        popupWindow.showAtLocation(recyclerView, Gravity.START | Gravity.BOTTOM, location, top);
        // Stored so the tip is not offered again; the popup then closes itself after five seconds
        // unless tapped first.
        PreferenceUtils.putBoolean3(BaseApplication.getApplication(), "show_logo_create_tip", false);
        // 5秒后自动消失
        recyclerView.postDelayed(popupWindow::dismiss, 5000);
    }

    @Override
    public void refreshLogos() {
        presenter.loadLogos(false);
    }
}
