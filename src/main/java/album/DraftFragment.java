/*
 * Builds its page in code: a three-column grid with a centred empty-state text over it. It uses
 * one DraftAdapter, created in onCreate, which is dark unless the light-theme argument is set.
 * Each onResume asks VideoDataStore for the drafts, and showDrafts fills the adapter and shows or
 * hides the empty text. A tap opens the editor with the from-home flag. The delete dialog removes
 * the draft from storage and from the grid. All settings are kept in the fragment arguments
 * written by newInstance, so they survive the fragment being re-created.
 */
package album;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.videoedit.R;
import com.renvozo.videoedit.edit.VideoEditActivity;
import com.renvozo.videoedit.edit.bean.VideoData;
import com.renvozo.videoedit.edit.video.VideoDataStore;

import java.util.List;

import gallery.DraftAdapter;

/**
 * Drafts page of the video editor's album and of the drafts screen: the kept edits
 * (VideoDataStore), newest first; a tap opens one in the editor again, a long press offers to
 * delete it.
 */
public class DraftFragment extends Fragment {
    /**
     * Argument keys. Every read below treats missing arguments as false.
     */
    private static final String KEY_FROM_HOME = "KEY_FROM_HOME";
    private static final String KEY_LIGHT_THEME = "KEY_LIGHT_THEME";
    private static final String KEY_FROM = "KEY_FROM";

    public static DraftFragment newInstance(boolean fromHome, boolean lightTheme) {
        return newInstance(fromHome, lightTheme, null);
    }

    /** from names the opening page, for the statistics. */
    public static DraftFragment newInstance(boolean fromHome, boolean lightTheme, @Nullable String from) {
        DraftFragment fragment = new DraftFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_FROM_HOME, fromHome);
        args.putBoolean(KEY_LIGHT_THEME, lightTheme);
        // A null from is stored as it is.
        args.putString(KEY_FROM, from);
        fragment.setArguments(args);
        return fragment;
    }

    private DraftAdapter adapter;
    private TextView empty;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean light = getArguments() != null && getArguments().getBoolean(KEY_LIGHT_THEME);
        // The adapter takes a dark flag, hence the negation. It is built here, before any view
        // exists, so onCreateView can attach it and its listeners.
        adapter = new DraftAdapter(!light);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout page = new FrameLayout(inflater.getContext());
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setId(R.id.recyclerView);
        list.setLayoutManager(new GridLayoutManager(inflater.getContext(), 3));
        adapter.setClickListener(this::openDraft);
        adapter.setLongClickListener((view, draft) -> askToDelete(draft));
        list.setAdapter(adapter);
        page.addView(list);
        empty = new TextView(inflater.getContext());
        empty.setId(R.id.tv_empty);
        empty.setGravity(Gravity.CENTER);
        empty.setText(R.string.video_edit_draft_empty);
        boolean light = getArguments() != null && getArguments().getBoolean(KEY_LIGHT_THEME);
        // Dark grey text on the light theme, white otherwise.
        empty.setTextColor(light ? 0xFF2C2E30 : 0xFFFFFFFF);
        page.addView(empty);
        return page;
    }

    /** The drafts are read again each time the page comes back (an edit may have been kept meanwhile). */
    @Override
    public void onResume() {
        super.onResume();
        VideoDataStore.Companion.load(true, this::showDrafts);
    }

    private void showDrafts(List<VideoData> drafts) {
        // If the view no longer exists when the drafts arrive, neither the adapter nor the empty
        // text is touched.
        if (getView() == null) {
            return;
        }
        adapter.setItems(drafts);
        adapter.notifyDataSetChanged();
        empty.setVisibility(drafts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openDraft(View view, VideoData draft) {
        boolean fromHome = getArguments() != null && getArguments().getBoolean(KEY_FROM_HOME);
        VideoEditActivity.startFromDraft(requireActivity(), draft, fromHome);
    }

    private void askToDelete(VideoData draft) {
        new CommonAlertDialog.Builder(requireContext())
                .setMessage(R.string.video_edit_draft_delete)
                .setNegativeButton(R.string.meitu_cancel, (dialog, which) -> dialog.dismiss())
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    dialog.dismiss();
                    // The index is looked up before the store is changed, while the draft is still
                    // in the adapter's list.
                    int index = adapter.getItems().indexOf(draft);
                    VideoDataStore.Companion.delete(draft);
                    VideoDataStore.Companion.removeUnusedCompressedPhotos(draft);
                    adapter.remove(index);
                    // The empty text comes back as soon as the last draft is deleted, without
                    // waiting for the reload in the next onResume.
                    empty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                })
                .create().show();
    }
}
