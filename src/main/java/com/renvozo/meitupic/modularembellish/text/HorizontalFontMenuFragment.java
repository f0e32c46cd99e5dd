/*
 * Shows fonts from a FontPresenter in a horizontal strip, with a compact color list above it, and
 * serves as the presenter's view. Taps and long presses on a font pass its adapter position to the
 * presenter. The presenter calls back through FontMenuView to refresh items, toggle a waiting
 * dialog, ask before a download or report a click. A picked color goes through ColorSelectListener
 * and dispatchColorChange to onColorChanged, which applies it to the hosting IMGTextActivity and
 * reports an analytics event. Every action that needs the activity does nothing unless a live
 * IMGTextActivity hosts the fragment.
 */
package com.renvozo.meitupic.modularembellish.text;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.CircleProgressBar;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.library.uxkit.widget.color.AbsColorBean;
import com.renvozo.meitupic.meltenor.core.fonts.entity.FontEntity;
import com.renvozo.meitupic.modularembellish.IMGTextActivity;
import com.renvozo.meitupic.modularembellish.R;

import java.util.HashMap;

import toast.ToastUtil;
import colorpicker.CompactColorList;
import com.renvozo.analyticswrapper.EventReporter;
import kn.FontMenuView;
import app.util3.AppTools;
import frame.GlideRequestsFactory;

public class HorizontalFontMenuFragment extends Fragment implements FontMenuView, CompoundButton.OnCheckedChangeListener {
    private WaitingDialog waitingDialog;
    private FontPresenter presenter;
    private CompactColorList<AbsColorBean> colorPicker;
    private RecyclerView recyclerView;
    private FontHorizontalAdapter adapter;
    /**
     * Built on the first network alert and reused afterwards. It is cleared in onDetach.
     */
    private CommonAlertDialog alertDialog = null;
    /**
     * The font the open network alert refers to. The confirm button reads it when clicked.
     */
    private FontEntity alertFontEntity = null;
    /**
     * A long press asks the presenter about downloaded fonts at that position. Returning true
     * consumes the press, so the click listener does not also fire.
     */
    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = recyclerView.getChildAdapterPosition(v);
            presenter.notifyDownloadedFonts(position);
            return true;
        }
    };

    /**
     * The position is resolved from the view at click time, so it stays correct after items move.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = recyclerView.getChildAdapterPosition(v);
            presenter.onFontClick(position);
        }
    };

    public void onSelectionStateChanged(boolean isSelected, boolean isSelectedBelowMin) {
    }

    /**
     * If the key is missing, -1 is still passed on to the picker. This must run after initViews,
     * because the picker call does nothing while colorPicker is null.
     */
    private void initColorFromArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            int selectColor = bundle.getInt("sp_key_horizontal_text_color_picker_init_color", -1);
            setInitialPickerColor(selectColor);
        }
    }

    /**
     * Builds the color list with its default colors, then the font strip.
     */
    private void initViews(View root) {
        RecyclerView rvColorPicker = root.findViewById(R.id.rv_color_picker);
        // The listener routes each pick back to this fragment through dispatchColorChange.
        colorPicker = new CompactColorList<>(rvColorPicker, new ColorSelectListener(this));
        colorPicker.setColors(colorPicker.getDefaultColors());
        recyclerView = root.findViewById(R.id.font_preview_list_horizontal);
        // Keeps at most one off-screen item view for reuse without rebinding.
        recyclerView.setItemViewCacheSize(1);
        adapter = new FontHorizontalAdapter();
        MTLinearLayoutManager layoutManager = new MTLinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        // Turning off change animations stops download progress updates from crossfading the item.
        if(recyclerView.getItemAnimator() instanceof SimpleItemAnimator){
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        layoutManager.setSmoothScrollSpeed(500.0F);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Does nothing unless a live IMGTextActivity hosts the fragment. Otherwise it applies the
     * bean's color to the text first and then reports the change.
     */
    private void onColorChanged(AbsColorBean color, int position) {
        IMGTextActivity textActivity = getTextActivity();
        if (textActivity == null) {
            return;
        }

        textActivity.applyTextColor(color.getColor());

        // The source entry depends on IMGTextActivity.fromPicker. The position entry is fixed for
        // this font tab.
        HashMap<String, String> map = new HashMap<>();
        map.put("来源", IMGTextActivity.fromPicker ? "相机" : "美化");
        map.put("调节位置", "字体tab");
        EventReporter.onEvent("mh_textcolourchange", map);
    }

    /**
     * Uses the font held in alertFontEntity when the button is clicked.
     */
    private void onDownloadConfirmed(FontEntity font, DialogInterface dialog, int which) {
        dialog.dismiss();
        presenter.applyFontAfterDownload(font);
    }

    private static void onDownloadCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Returns null when the activity is missing, finishing or destroyed, or is not an
     * IMGTextActivity.
     */
    protected IMGTextActivity getTextActivity() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        if (activity.isDestroyed()) {
            return null;
        }
        if (activity instanceof IMGTextActivity) {
            return (IMGTextActivity) activity;
        }
        return null;
    }

    /**
     * Both this method and setInitialPickerColor do nothing before onCreateView has built
     * colorPicker.
     */
    public void applyPickerColor(@ColorInt int color) {
        if (colorPicker != null) {
            colorPicker.findColor(color, true);
        }
    }

    public void setInitialPickerColor(int color) {
        if (colorPicker != null) {
            colorPicker.findColor(color, true);
        }
    }

    @Override
    public void onItemChanged(int position) {
        adapter.notifyItemChanged(position);
    }

    /**
     * The dialog is created once and shown again on later calls. A request to show is dropped when
     * there is no live IMGTextActivity.
     */
    @Override
    public void setLoading(boolean loading) {
        if (loading) {
            if (waitingDialog == null) {
                IMGTextActivity activity = getTextActivity();
                if (activity == null) {
                    return;
                }
                waitingDialog = new WaitingDialog(activity);
                waitingDialog.setCancelable(true);
            }
            waitingDialog.show();
        } else {
            if (waitingDialog != null && waitingDialog.isShowing()) {
                waitingDialog.dismiss();
            }
        }
    }

    @Override
    public void onFontClicked(int position) {
        // Without a live activity or its state prompt, the same int goes to ToastUtil.showResToast
        // instead.
        IMGTextActivity activity = getTextActivity();
        if (activity == null || activity.getStatePrompt() == null) {
            ToastUtil.showResToast(position);
        } else {
            activity.getStatePrompt().show(position);
        }
    }

        @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the cb_color_bg checkbox is handled. It switches whether the text entity draws its
        // background.
        if(buttonView.getId() == R.id.cb_color_bg){
            IMGTextActivity activity = getTextActivity();
            if(activity != null){
                activity.setEntityDrawBg(isChecked);
            }
        }
    }

    /**
     * The order matters: initViews creates colorPicker before initColorFromArguments selects the
     * initial color in it.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meitu_text__fragment_text_font_menu_horizontal, container, false);
        initViews(view);
        Bundle bundle = getArguments();
        String defaultFontName;
        if (bundle == null) {
            defaultFontName = "";
        } else {
            defaultFontName = bundle.getString("ARG_KEY_INIT_FONT_NAME");
        }
        // The third argument is true here and false in the grid menu. A missing name key yields
        // null from Bundle.getString.
        presenter = new FontPresenter(this, getActivity(), true, defaultFontName);
        initColorFromArguments();
        return view;
    }

    /**
     * Dismisses both dialogs and clears them. The next setLoading or showNetworkAlert builds fresh
     * ones for the new activity.
     */
    @Override
    public void onDetach() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        super.onDetach();
    }

    @Override
    public void onFontListRefreshed(boolean resetScrollToStart) {
        // resetScrollToStart is ignored here. Every item is rebound from the presenter's current
        // list.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showNetworkAlert(FontEntity fontEntity) {
        Context context = getTextActivity();
        if (context == null) {
            return;
        }
        // Stored in a field because the dialog is built only once. The reused dialog then acts on
        // the latest font.
        alertFontEntity = fontEntity;
        if (null == alertDialog) {
            alertDialog = AppTools.showTwoButtonDialog(
                    context,
                    context.getString(com.renvozo.framework.R.string.network_alert),
                    context.getString(com.renvozo.framework.R.string.non_wifi_alert),
                    context.getString(com.renvozo.framework.R.string.continue_download),
                    (dialog, which) -> onDownloadConfirmed(alertFontEntity, dialog, which),
                    context.getString(com.renvozo.framework.R.string.meitu_cancel),
                    (dialog, which) -> onDownloadCancelled(dialog, which));
        } else {
            alertDialog.show();
        }
    }

    /**
     * Reads the count and each item straight from presenter.getFonts() on every call.
     */
    private class FontHorizontalAdapter extends RecyclerView.Adapter<FontHorizontalViewHolder> {

        @Override
        public int getItemCount() {
            return presenter.getFonts().size();
        }

        @Override
        public void onBindViewHolder(@NonNull FontHorizontalViewHolder holder, int position) {
            final View itemView = holder.itemView;
            if (itemView != null) {
                // Tags the item view with its bound position. Clicks resolve the position through
                // getChildAdapterPosition instead.
                itemView.setTag(position);
            }

            FontEntity bean = presenter.getFonts().get(position);
            boolean isSelected = presenter.isSelected(position);
            // Online fonts load their thumbnail by the string the entity holds. Local ones resolve
            // that string as a drawable name in the app package, without disk caching.
            if (bean.isOnline()) {
                GlideRequestsFactory.with(HorizontalFontMenuFragment.this).load(isSelected ?
                        bean.getThumbnailSelected() :
                        bean.getThumbnailUnSelected()).placeholder(R.drawable.meitu_text__font_loading).into(holder.thumbnail);
            } else {
                GlideRequestsFactory.with(HorizontalFontMenuFragment.this).load(isSelected ? getResources().getIdentifier(bean.getThumbnailSelected(), "drawable", BaseApplication.getApplication().getPackageName()) : getResources().getIdentifier(bean.getThumbnailUnSelected(), "drawable", BaseApplication.getApplication().getPackageName())).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.thumbnail);

            }
            // INVISIBLE rather than GONE keeps the overlay's space, so items keep the same size
            // whatever their status.
            if (bean.isOnline()) {
                if (bean.getDownloadStatus() == 2) {
                    holder.downloadUi.setVisibility(View.INVISIBLE);
                } else {
                    holder.downloadUi.setVisibility(View.VISIBLE);
                }

                // Status 0 or 3 shows the download icon. Status 1 shows the progress bar filled to
                // getDownloadProgress().
                if (bean.getDownloadStatus() == 0 || bean.getDownloadStatus() == 3) {
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    holder.downloadIcon.setImageResource(R.drawable.meitu_text__icon_sticker_font_download);
                    holder.downloadIcon.setVisibility(View.VISIBLE);
                } else if (bean.getDownloadStatus() == 1) {
                    int progress = bean.getDownloadProgress();
                    holder.progressBar.setProgress(progress);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.downloadIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                // Offline fonts never show any download UI.
                holder.downloadUi.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.downloadIcon.setVisibility(View.INVISIBLE);
            }

        }

        @NonNull
        @Override
        public FontHorizontalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with a null parent, so the layout params from the item XML's root are not
            // applied.
            View root = View.inflate(parent.getContext(), R.layout.meitu_text__preview_font_horizontal_list_item, null);
            FontHorizontalViewHolder viewHolder = new FontHorizontalViewHolder(root);
            viewHolder.thumbnail = root.findViewById(R.id.font_preview);
            viewHolder.downloadUi = root.findViewById(R.id.download_ui);
            viewHolder.progressBar = root.findViewById(R.id.state_overlay);
            // The progress ring color is fixed here. This menu has no setColors.
            viewHolder.progressBar.setSurroundingPathColor(Color.parseColor("#FD4965"));
            viewHolder.progressBar.setSurroundingPathType(2);
            viewHolder.downloadIcon = root.findViewById(R.id.download_icon);
            viewHolder.deleteIcon = root.findViewById(R.id.delete_icon);
            return viewHolder;
        }
    }

    /**
     * Every holder shares the fragment's click and long-click listeners.
     */
    private class FontHorizontalViewHolder extends RecyclerView.ViewHolder {

        public FontHorizontalViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(clickListener);
            itemView.setOnLongClickListener(longClickListener);
        }

        public ImageView thumbnail;
        public View downloadUi;
        public CircleProgressBar progressBar;
        public ImageView downloadIcon;
        public ImageView deleteIcon;
    }

    /**
     * Static entry point that lets ColorSelectListener reach the private onColorChanged of its
     * owner.
     */
    public static void dispatchColorChange(HorizontalFontMenuFragment owner, AbsColorBean color, int position) {
        owner.onColorChanged(color, position);
    }
}
