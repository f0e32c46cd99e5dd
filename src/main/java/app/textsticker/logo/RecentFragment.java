/*
 * Shows recently used logos in a horizontal list and forwards a picked logo to the host activity
 * when the host implements the selection listener. onAttach captures that listener, onViewCreated
 * builds the list, and onDetach drops the listener. A tap on the thumbnail area that is not a
 * rapid repeat goes to the host's onSingleTap.
 */
package app.textsticker.logo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.renvozo.album2.logo.LogoEntity;
import com.renvozo.album2.util.ClickThrottle;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.logo.HandWrittenActivity;

import logo.LogoAdapter;

import logo2.LogoHelper;

public class RecentFragment extends Fragment implements LogoAdapter.OnLogoSelectedListener, View.OnClickListener {

    // 近期历史记录列表
    private LogoAdapter adapter;
    /**
     * Host activity as listener, or null when the host does not implement the interface or the
     * fragment has detached; selections are then dropped.
     */
    private LogoAdapter.OnLogoSelectedListener listener;

    private void initThumbList(View view) {
        View thumbView = view.findViewById(R.id.thumb_layout);
        thumbView.setOnClickListener(this);
        RecyclerView recyclerView = view.findViewById(R.id.thumb_horizontal_listview);
        recyclerView.setItemViewCacheSize(1);
        recyclerView.setSaveEnabled(false);
        MTLinearLayoutManager layoutManager = new MTLinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        layoutManager.setScrollSpeed(500);
        // Turning off change animations makes notifyItemChanged redraw an item in place instead of
        // cross-fading between its old and new views.
        if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets the recent logos at creation and this fragment as its callback, so
        // every pick passes through onLogoSelected.
        adapter = new LogoAdapter(getContext(), LogoHelper.getRecentLogos(), this);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onLogoSelected(LogoEntity logEntity) {
        if (listener != null) {
            listener.onLogoSelected(logEntity);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LogoAdapter.OnLogoSelectedListener) {
            listener = ((LogoAdapter.OnLogoSelectedListener) context);
        }
    }

    @Override
    public void onClick(View v) {
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        if (v.getId() == R.id.thumb_layout) {
            // The cast requires the host to be HandWrittenActivity; any other host throws
            // ClassCastException here.
            HandWrittenActivity activity = ((HandWrittenActivity) getActivity());
            activity.onSingleTap();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meitu_text__fragment_recent, container, false);
    }

    @Override
    public void onDetach() {
        if (listener != null) {
            listener = null;
        }
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initThumbList(view);
    }

    /**
     * Passes -1 as the selected position. adapter is assigned only in onViewCreated, so this must
     * not be called before the view exists.
     */
    public void clearSelection() {
        adapter.setSelectedPosition(-1);
    }
}
