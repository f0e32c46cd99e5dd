/*
 * Shows the fonts held by a FontPresenter as a grid of thumbnails and serves as that presenter's
 * view. A tap looks up the item's adapter position and passes it to the presenter. The presenter
 * calls back through the FontMenuView methods to refresh items, toggle a waiting dialog, ask
 * before a download or report a click. The adapter reads the presenter's list on every bind, so
 * the grid shows whatever the presenter holds when it notifies. Colors and theme set before
 * onCreateView decide how the list and its items are drawn.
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
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTGridLayoutManager;
import com.renvozo.library.uxkit.widget.CircleProgressBar;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.meltenor.core.fonts.entity.FontEntity;
import com.renvozo.meitupic.modularembellish.R;

import toast.ToastUtil;
import kn.FontMenuView;
import kn.StickerAnalyticsListener;
import app.util3.AppTools;
import app.material.feedback.TipBar;
import display.DensityUtils;
import frame.GlideRequestsFactory;

public class FontMenuFragment extends Fragment implements FontMenuView {

    private RecyclerView previewList;
    private FontGridAdapter adapter;
    private FontPresenter presenter;
    private WaitingDialog waitingDialog;
    /**
     * Built on the first network alert and shown again for later alerts. It is dropped in
     * onDetach.
     */
    private CommonAlertDialog alertDialog = null;
    /**
     * The font the network alert refers to. The confirm button reads it when clicked, not when the
     * dialog is built.
     */
    private FontEntity pendingFont;
    /**
     * Set only when the parent fragment implements StickerAnalyticsListener. When it stays null,
     * nothing is registered with the presenter.
     */
    private StickerAnalyticsListener parentCallback;
    private boolean lightTheme;
    /**
     * A value of -1 means "not set". Each use checks for -1 and then leaves the layout's own color
     * in place.
     */
    int backgroundColor = -1;
    int selectedColor = -1;
    int unselectedColor = -1;

    /**
     * The position is looked up from the view at click time rather than stored in the holder, so
     * it stays correct after items are inserted or moved.
     */
    private void onItemClick(View view) {
        int position = previewList.getChildAdapterPosition(view);
        presenter.onFontClick(position);
    }

    private final View.OnClickListener itemClickListener = this::onItemClick;

    /**
     * The font comes from pendingFont at the moment of the click, so a reused dialog applies the
     * most recent font.
     */
    private void onDownloadConfirmed(FontEntity font, DialogInterface dialog, int which) {
        dialog.dismiss();
        presenter.applyFontAfterDownload(font);
    }

    private static void onDownloadCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Returns null while the activity is finishing or destroyed. Callers treat null as a reason to
     * do nothing, so no dialog is built on a dying window.
     */
    protected Activity getHostActivity() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        return activity.isDestroyed() ? null : activity;
    }

    /**
     * Only takes effect if called before onCreateView, where the background and item views are set
     * up. A later call changes only the thumbnail tint, and only on items bound after it.
     */
    public void setColors(int bgColor, int selectedColor, int unselectedColor) {
        this.backgroundColor = bgColor;
        this.selectedColor = selectedColor;
        this.unselectedColor = unselectedColor;
    }

    /**
     * Affects only online fonts that are not selected: they load the getThumbnailSelectedWhite
     * image instead of the unselected one.
     */
    public void setLightTheme(boolean isLightTheme) {
        this.lightTheme = isLightTheme;
    }

    @Override
    public void onItemChanged(int position) {
        adapter.notifyItemChanged(position);
    }

    /**
     * The dialog is created once and shown again on later calls. If there is no live activity, a
     * request to show is dropped. Hiding only dismisses a dialog that is actually showing.
     */
    @Override
    public void setLoading(boolean loading) {
        if (loading) {
            if (waitingDialog == null) {
                Activity activity = getHostActivity();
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

    /**
     * If the host activity implements TextEditorHost and has an edit helper, the helper shows the
     * value. Otherwise the same int goes to ToastUtil.showResToast.
     */
    @Override
    public void onFontClicked(int position) {
        Activity activity = getHostActivity();
        if (activity instanceof TextEditorHost) {
            TextEditorHost host = (TextEditorHost) activity;
            if (host.getEditHelper() != null) {
                host.getEditHelper().show(position);
                return;
            }
        }
        ToastUtil.showResToast(position);
    }

    /**
     * onAttach runs before onCreateView. onCreateView is where the captured parent is registered
     * with the presenter.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        final Fragment parent = getParentFragment();
        if (parent instanceof StickerAnalyticsListener) {
            parentCallback = (StickerAnalyticsListener) parent;
        }
    }

    /**
     * Dismisses both dialogs and clears them so none outlives the activity. The next setLoading or
     * showNetworkAlert builds fresh ones.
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

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.meitu_text__fragment_text_font_menu, container, false);
        previewList = root.findViewById(R.id.font_preview_list);

        // calculate column number
        final int itemWidth = DensityUtils.dip2px(70.0F);
        // Fits as many 70dp columns as the screen width allows, capped at 3. For example, with
        // itemWidth = 210px on a 1080px screen, 1080 / 210 = 5, which is capped to 3.
        int spanCount = Math.min(getResources().getDisplayMetrics().widthPixels / itemWidth, 3);
        MTGridLayoutManager gridLayoutManager = new MTGridLayoutManager(getActivity(), spanCount);
        gridLayoutManager.setSmoothScrollSpeed(500.0F);
        previewList.setLayoutManager(gridLayoutManager);
        // Turning off change animations stops each notifyItemChanged, such as a download progress
        // update, from crossfading the item.
        if(previewList.getItemAnimator() instanceof SimpleItemAnimator){
            ((SimpleItemAnimator) previewList.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        adapter = new FontGridAdapter();
        previewList.setAdapter(adapter);

        // Without arguments the initial font name is empty. If the arguments lack the key,
        // Bundle.getString returns null instead.
        Bundle bundle = getArguments();
        String defaultFontName;
        if (bundle == null) {
            defaultFontName = "";
        } else {
            defaultFontName = bundle.getString("ARG_KEY_INIT_FONT_NAME");
        }
        // The third argument is false here and true in the horizontal menu.
        presenter = new FontPresenter(this, getActivity(), false, defaultFontName);

        if (parentCallback != null) {
            presenter.addListener(parentCallback);
        }

        // Applied only when setColors supplied a background before the view was created.
        if (this.previewList != null && this.backgroundColor != -1) {
            this.previewList.setBackgroundColor(this.backgroundColor);
        }

        // Scrolls so that the presenter's initially selected font is visible.
        int selectedIndex = presenter.getSelectedIndex();
        previewList.scrollToPosition(selectedIndex);

        return root;
    }

    /**
     * resetScrollToStart is ignored here. Every item is rebound from the presenter's current list.
     */
    @Override
    public void onFontListRefreshed(boolean resetScrollToStart) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showNetworkAlert(FontEntity fontPreviewBean) {
        Context context = getHostActivity();
        if (context == null) {
            return;
        }
        // Stored in a field rather than captured, because the dialog and its listeners are built
        // only once.
        pendingFont = fontPreviewBean;
        if (alertDialog == null) {
            alertDialog = AppTools.showTwoButtonDialog(
                    context,
                    context.getString(com.renvozo.framework.R.string.network_alert),
                    context.getString(com.renvozo.framework.R.string.non_wifi_alert),
                    context.getString(com.renvozo.framework.R.string.continue_download),
                    (dialog, which) -> onDownloadConfirmed(pendingFont, dialog, which),
                    context.getString(com.renvozo.framework.R.string.meitu_cancel),
                    (dialog, which) -> onDownloadCancelled(dialog, which));
        } else {
            alertDialog.show();
        }
    }

    /**
     * Has no list of its own. The count and each bound item come straight from
     * presenter.getFonts().
     */
    private class FontGridAdapter extends RecyclerView.Adapter<FontGridViewHolder> {

        @Override
        public int getItemCount() {
            return presenter.getFonts().size();
        }

        @Override
        public void onBindViewHolder(@NonNull FontGridViewHolder holder, int position) {
            FontEntity bean = presenter.getFonts().get(position);

            // The tint is applied only when setColors gave a selected color. unselectedColor is
            // used as given, even if it is -1.
            boolean isSelected = presenter.isSelected(position);
            if (selectedColor != -1) {
                holder.thumbnail.setColorFilter(isSelected ? selectedColor : unselectedColor);
            }
            // Online fonts load their thumbnail by the string the entity holds. Local fonts treat
            // that string as a drawable name and resolve it with getIdentifier in the app package,
            // with disk caching off.
            if (bean.isOnline()) {
                GlideRequestsFactory.with(FontMenuFragment.this).load(isSelected ?
                        bean.getThumbnailSelected() : lightTheme ? bean.getThumbnailSelectedWhite() : bean.getThumbnailUnSelected()).placeholder(R.drawable.meitu_text__font_loading).into(holder.thumbnail);
            } else {
                GlideRequestsFactory.with(FontMenuFragment.this).load(isSelected ? getResources().getIdentifier(bean.getThumbnailSelected(), "drawable", BaseApplication.getApplication().getPackageName()) : getResources().getIdentifier(bean.getThumbnailUnSelected(), "drawable", BaseApplication.getApplication().getPackageName())).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.thumbnail);
            }
            // Offline fonts and status 2 hide the download overlay. Status 0 or 3 shows the
            // download icon. Status 1 shows the progress bar filled to getDownloadProgress().
            if (bean.isOnline() && bean.getDownloadStatus() != 2) {
                holder.downloadUi.setVisibility(View.VISIBLE);
                if (bean.getDownloadStatus() == 0 || bean.getDownloadStatus() == 3) {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.downloadIcon.setVisibility(View.VISIBLE);
                } else if (bean.getDownloadStatus() == 1) {
                    int progress = bean.getDownloadProgress();
                    holder.progressBar.setProgress(progress);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.downloadIcon.setVisibility(View.GONE);
                }
            } else {
                holder.downloadUi.setVisibility(View.GONE);
            }
        }

        @NonNull
        @Override
        public FontGridViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with a null parent, so the layout params from the item XML's root are not
            // applied.
            View root = View.inflate(parent.getContext(), R.layout.meitu_text__preview_font_grid_list_item, null);
            FontGridViewHolder viewHolder = new FontGridViewHolder(root);
            viewHolder.thumbnail = root.findViewById(R.id.font_preview);
            viewHolder.downloadUi = root.findViewById(R.id.download_ui);
            viewHolder.downloadIcon = root.findViewById(R.id.download_icon);
            viewHolder.progressBar = root.findViewById(R.id.state_overlay);
            // The progress ring uses the selected color when one is set, and a fixed color
            // otherwise.
            if (selectedColor != -1) {
                viewHolder.progressBar.setSurroundingPathColor(selectedColor);
                viewHolder.progressBar.setReachedBarColor(selectedColor);
            } else {
                viewHolder.progressBar.setSurroundingPathColor(Color.parseColor("#FD4965"));
            }
            viewHolder.progressBar.setSurroundingPathType(2);
            // Each item is at least the list height divided by 4.5: a 900px list gives items of at
            // least 200px. Before the list is laid out its height is 0, so no minimum applies.
            root.setMinimumHeight((int) (previewList.getHeight() / 4.5f));
            if (backgroundColor != -1) {
                root.setBackgroundColor(backgroundColor);
            }
            return viewHolder;
        }
    }

    /**
     * All holders share one click listener, which resolves the position from the clicked item
     * view.
     */
    private class FontGridViewHolder extends RecyclerView.ViewHolder {

        public FontGridViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(itemClickListener);
        }

        public ImageView thumbnail;
        public View downloadUi;
        public CircleProgressBar progressBar;
        public ImageView downloadIcon;
    }

    /**
     * Implemented by the host activity to supply the helper that onFontClicked shows. A null
     * helper falls back to a toast.
     */
    public interface TextEditorHost {
        TipBar getEditHelper();
    }
}
