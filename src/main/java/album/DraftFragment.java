package album;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renvozo.videoedit.R;

/**
 * Drafts page of the video editor's album and of the drafts screen. The saved edits
 * (VideoDataStore) join the build with the video editor, after the app's start; until then the
 * page shows its empty state.
 */
public class DraftFragment extends Fragment {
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
        args.putString(KEY_FROM, from);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        TextView empty = new TextView(inflater.getContext());
        empty.setId(R.id.tv_empty);
        empty.setGravity(Gravity.CENTER);
        empty.setText(R.string.video_edit_draft_empty);
        boolean light = getArguments() != null && getArguments().getBoolean(KEY_LIGHT_THEME);
        empty.setTextColor(light ? 0xFF2C2E30 : 0xFFFFFFFF);
        return empty;
    }
}
