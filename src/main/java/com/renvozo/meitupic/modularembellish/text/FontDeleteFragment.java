/*
 * Shows a horizontal, gently wobbling list of fonts and deletes a font when its item is tapped and
 * the user confirms. A delete removes the font file, rewrites its database rows and posts the font
 * on EventBus. This fragment's own main-thread subscriber then drops the font from the list, and
 * hides the host's text mask once the list is empty. The list comes from setFonts, which also
 * starts the shared rotation animator that every view holder listens to. EventBus registration
 * spans onCreate to onDestroy, while animator update listeners are cleared in onDestroyView.
 */
package com.renvozo.meitupic.modularembellish.text;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.DownloadEntity;
import com.renvozo.meitupic.meltenor.core.fonts.entity.FontEntity;
import com.renvozo.meitupic.modularembellish.IMGTextActivity;
import com.renvozo.meitupic.modularembellish.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import frame.GlideRequestsFactory;
import app.util3.AppTools;
import app.meltenor.db.MelteNorDbHelper;

public class FontDeleteFragment extends Fragment implements View.OnClickListener {

    /**
     * Own copy of the displayed fonts. setFonts replaces its contents and the event handler
     * removes entries, so adapter positions index straight into it.
     */
    private List<FontEntity> fonts = new ArrayList<>();

    private FontAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * One animator drives every item: its values swing from -2 to 2 and are applied as rotation in
     * degrees.
     */
    private ValueAnimator rotateAnimator = ValueAnimator.ofFloat(-2f, 2f);

    private View.OnClickListener itemClickListener = view -> FontDeleteFragment.this.onItemClick(view);

    private void onItemClick(View itemView) {
        // Yields RecyclerView.NO_POSITION (-1) for a view that is no longer bound, which
        // deleteFont's range check turns into a no-op.
        int position = recyclerView.getChildAdapterPosition(itemView);
        deleteFont(position);
    }

    void deleteFont(int position) {
        // Out-of-range positions, including -1, leave font null, so no dialog is shown.
        FontEntity font = position >= 0 && position < fonts.size() ? fonts.get(position) : null;
        if (font == null) {
            return;
        }
        AppTools.createAlertDialog(getActivity(), getString(R.string.meitu_text__dialog_font_delete_title), getString(R.string.meitu_text__dialog_font_delete), getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs only after the user picks the delete button; the cancel button has a null
                // listener and does nothing.
                new MtprogressDialog(getHostActivity(), false) {
                    @Override
                    public void runTask() {
                        String filePath = font.getFontPath();
                        File file = new File(filePath);
                        if (file.exists()) {

                            //noinspection ResultOfMethodCallIgnored
                            file.delete();
                        }
                        EventReporter.onEvent("sourcedelete", "字体", font.getFontName());
                        // Status and progress are reset to 0 before posting, because the
                        // subscriber below removes a font only when its status is 0.
                        font.setDownloadStatus(0);
                        font.setDownloadProgress(0);
                        // The download-status row is keyed by the font's MD5, quoted with
                        // sqlEscapeString. The font row itself is only flagged IS_DELETED rather
                        // than removed.
                        String updateFontStatusSql = "DELETE FROM DOWNLOAD_STATUS WHERE MATERIAL_ID = " + DatabaseUtils.sqlEscapeString(String.valueOf(font.getMd5()));
                        String updateFontSql = "UPDATE FONT_ENTITY SET IS_DELETED = 1 WHERE FONT_ID = " + font.getFontId();
                        MelteNorDbHelper.getInstance().executeStatements(updateFontStatusSql, updateFontSql);

                        // Posting this same instance lets subscribers find it with indexOf. This
                        // fragment's onEventMainThread removes it, and FontPresenter refreshes its
                        // own entry.
                        EventBus.getDefault().post(font);
                    }
                }.show();
            }
        }, getString(R.string.meitu_cancel), null, null, false);

    }

    @Override
    public void onClick(View v) {
        // Only the back bar is wired to this listener in onCreateView.
        if (v.getId() == R.id.rl_bottom_back) {
            IMGTextActivity hostActivity = getHostActivity();
            if (hostActivity != null) {
                hostActivity.hideTextMask();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here rather than in onCreateView, so download events arrive for the
        // fragment's whole life; onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.meitu_text__fragment_delete_font, container, false);
        recyclerView = root.findViewById(R.id.rv_font);
        adapter = new FontAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setItemViewCacheSize(1);
        root.findViewById(R.id.rl_bottom_back).setOnClickListener(this);

        LinearLayoutManager layoutManager = new MTLinearLayoutManager(this.getActivity());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        // Change animations are turned off so that item updates redraw rows in place instead of
        // cross-fading.
        if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The holders' update listeners hold their item views, so both the animation and those
        // listeners are dropped along with the view hierarchy.
        rotateAnimator.cancel();
        rotateAnimator.removeAllUpdateListeners();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DownloadEntity downloadEntity) {
        if (!(downloadEntity instanceof FontEntity)) {
            return;
        }
        // Only status-0 events, such as the one deleteFont posts, remove a row; other download
        // updates are ignored.
        if (downloadEntity.getDownloadStatus() == 0) {
            int position = fonts.indexOf(downloadEntity);
            if (position < 0) {
                return;
            }
            fonts.remove(position);
            adapter.notifyItemRemoved(position);
            // An empty list closes the panel through the host, the same action the back bar
            // performs.
            if (fonts.isEmpty()) {
                IMGTextActivity hostActivity = getHostActivity();
                if (hostActivity != null) {
                    hostActivity.hideTextMask();
                }
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding stops the wobble, and it restarts only on the next setFonts call.
        if (hidden) {
            rotateAnimator.cancel();
        }
    }

    /**
     * Returns null when there is no activity, when it is finishing or destroyed, or when it is not
     * an IMGTextActivity, so every caller checks for null.
     */
    protected IMGTextActivity getHostActivity() {
        Activity activity = this.getActivity();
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

    public void setFonts(@NonNull List<FontEntity> fonts) {
        this.fonts.clear();
        this.fonts.addAll(fonts);
        // The adapter is null until onCreateView, so calling setFonts earlier only fills the list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // removeAllListeners drops Animator listeners only; the update listeners added by view
        // holders stay attached.
        rotateAnimator.removeAllListeners();
        rotateAnimator.setDuration(200);
        // -1 is ValueAnimator.INFINITE, so each 200 ms sweep from -2 to 2 restarts until the
        // animator is cancelled.
        rotateAnimator.setRepeatCount(-1);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.start();
    }

    /**
     * Holder that registers its item view with the shared animator, so every visible row wobbles
     * in step.
     */
    private class FontViewHolder extends RecyclerView.ViewHolder {

        public ImageView previewView;

        public FontViewHolder(View itemView) {
            super(itemView);
            // Each new holder adds a listener to the shared animator. It stays until
            // onDestroyView removes the update listeners.
            itemView.setOnClickListener(itemClickListener);
            rotateAnimator.addUpdateListener(animation -> updateRotation(itemView, animation));
        }

        private void updateRotation(View itemView, ValueAnimator animation) {
            float value = (float) animation.getAnimatedValue();
            itemView.setRotation(value);
        }
    }

    private class FontAdapter extends RecyclerView.Adapter<FontViewHolder> {

        @Override
        public int getItemCount() {
            return fonts.size();
        }

        @Override
        public void onBindViewHolder(@NonNull FontViewHolder viewHolder, int i) {
            View itemView = viewHolder.itemView;
            if (itemView != null) {
                // The tag stores the bound position, but clicks resolve their position with
                // getChildAdapterPosition instead.
                itemView.setTag(i);
            }

            FontEntity entity = fonts.get(i);
            // Thumbnail loads skip Glide's disk cache and show a loading drawable until the image
            // is ready.
            GlideRequestsFactory.with(FontDeleteFragment.this)
                    .load(entity.getThumbnailUnSelected())
                    .placeholder(R.drawable.meitu_text__font_loading)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(viewHolder.previewView);
        }

        @Override
        @NonNull
        public FontViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The view is inflated with a null parent, so the item root's XML layout params are
            // dropped and RecyclerView's layout manager supplies defaults.
            View itemView = View.inflate(parent.getContext(), R.layout.meitu_text__preview_font_horizontal_delete_list_item, null);
            FontViewHolder viewHolder = new FontViewHolder(itemView);
            viewHolder.previewView = itemView.findViewById(R.id.font_preview);
            return viewHolder;
        }
    }

}
