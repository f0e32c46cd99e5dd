/*
 * Shows the sticker tabs as a horizontal RecyclerView of TextViews and keeps one tab selected. The
 * selected index is read from CameraSettings.arTab when the bar is built and written back on each
 * selectTab. setTabs resets the index to 0 if the new list is too short for it. A tab gets a red
 * point when its entity is new, or when it is the first tab and hasNew is set. A tap selects the
 * tab here and asks the owner's pager adapter to show the same page.
 */
package galtaren;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.app.meitucamera.GaltaRenPagerSelectorFragment;

import java.util.ArrayList;
import java.util.List;

import app.camera.settings.CameraSettings;

/**
 * The sticker selector's tab row: one text tab per sticker page (the owner's tab list); a tap
 * selects the tab and its page. hasNew puts a red point on the first tab when the sticker category
 * has new materials.
 */
public class StickerTabBar {

    /** One tab: the key of its material list (a region type, or -1/-2/-3) and its label. */
    public static class TabEntity {
        private final int categoryId;
        private final String name;
        private boolean isNew;

        public TabEntity(int categoryId, String name, boolean isNew) {
            this.categoryId = categoryId;
            this.name = name;
            this.isNew = isNew;
        }

        public int getCategoryId() {
            return categoryId;
        }

        public String getName() {
            return name;
        }

        public boolean isNew() {
            return isNew;
        }
    }

    /**
     * Read only while a tab is bound, so a change shows only after the adapter rebinds, as onHide
     * does.
     */
    public boolean hasNew;
    private final GaltaRenPagerSelectorFragment owner;
    private final RecyclerView recyclerView;
    private final List<TabEntity> tabs = new ArrayList<>();
    private final TabAdapter adapter = new TabAdapter();
    private int selectedIndex;

    public StickerTabBar(View root, GaltaRenPagerSelectorFragment owner, RecyclerView recyclerView) {
        this.owner = owner;
        this.recyclerView = recyclerView;
        // A missing saved value starts on the first tab. The saved index is checked against the
        // tab count in setTabs, not here.
        Integer saved = CameraSettings.arTab.getInt();
        selectedIndex = saved == null ? 0 : saved;
        recyclerView.setLayoutManager(new LinearLayoutManager(root.getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
    }

    public void setTabs(List<TabEntity> entities) {
        tabs.clear();
        tabs.addAll(entities);
        // For example, a saved index of 5 with three tabs falls back to 0; an index that still
        // fits is kept across new tab lists.
        if (selectedIndex >= tabs.size()) {
            selectedIndex = 0;
        }
        adapter.notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /** Marks the tab selected and scrolls the row to it (smoothly or at once). */
    public void selectTab(int index, boolean smooth) {
        // An index out of range leaves both the selection and the saved setting unchanged.
        if (index < 0 || index >= tabs.size()) {
            return;
        }
        selectedIndex = index;
        CameraSettings.arTab.set(index);
        // Rebinds every tab, so the tab selected before loses its white colour.
        adapter.notifyDataSetChanged();
        if (smooth) {
            recyclerView.smoothScrollToPosition(index);
        } else {
            recyclerView.scrollToPosition(index);
        }
    }

    /** Re-binds the tabs so the red point follows hasNew. */
    public void onHide() {
        adapter.notifyDataSetChanged();
    }

    /** Stops the tab row's scrolling (the owner goes away). */
    public void onShow() {
        recyclerView.stopScroll();
    }

    private class TabAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView textView = new TextView(parent.getContext());
            textView.setGravity(Gravity.CENTER);
            // 12 dp across and 6 dp up and down, turned into pixels by the screen density; at
            // density 3 that is 36 and 18 pixels.
            int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
            textView.setPadding(padding, padding / 2, padding, padding / 2);
            return new RecyclerView.ViewHolder(textView) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            TabEntity tab = tabs.get(position);
            TextView textView = (TextView) holder.itemView;
            textView.setText(tab.getName());
            textView.setTextColor(position == selectedIndex ? Color.WHITE : Color.LTGRAY);
            // point stays null for a tab with nothing new, and passing null clears any point left
            // on a recycled view.
            ShapeDrawable point = null;
            if (tab.isNew() || (hasNew && position == 0)) {
                point = new ShapeDrawable(new OvalShape());
                point.getPaint().setColor(Color.RED);
                // A 6 dp dot; at density 2 it is 12 by 12 pixels.
                int size = (int) (6 * textView.getResources().getDisplayMetrics().density);
                point.setIntrinsicWidth(size);
                point.setIntrinsicHeight(size);
            }
            // The point is placed after the text, in the end (right) drawable slot.
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, point, null);
            textView.setOnClickListener(v -> {
                // The position is read at tap time because the holder may have been rebound or
                // moved since this listener was set. During a removal it is NO_POSITION (-1),
                // which both selectTab and selectPage ignore.
                int index = holder.getAdapterPosition();
                selectTab(index, true);
                // Without a pager adapter only the tab row changes.
                if (owner.getPagerAdapter() != null) {
                    owner.getPagerAdapter().selectPage(index);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tabs.size();
        }
    }
}
