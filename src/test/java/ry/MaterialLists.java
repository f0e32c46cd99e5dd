/*
 * Helpers for picking a material in a test. waitFor searches the window's view tree with find
 * until some GroupedMaterialAdapter holds the id, advancing the main looper between tries. The
 * caller then passes that RecyclerView to tap, which turns the id into an adapter position, forces
 * a fixed-size layout so the item's holder exists, and clicks it.
 */
package ry;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;

import java.time.Duration;
import java.util.List;

/** Finds a material in a tool's material list (a GroupedMaterialAdapter) and taps it, as a user does. */
public final class MaterialLists {
    private MaterialLists() {
    }

    /** Waits (up to 10 s, the main looper idled) until a shown material list holds the material; null if none does. */
    public static RecyclerView waitFor(Activity activity, long materialId) throws InterruptedException {
        // The 10 s bound comes from 200 tries, each sleeping 50 ms of real time.
        for (int i = 0; i < 200; i++) {
            // Runs the main looper's tasks due within the next 50 ms of its clock, so list updates
            // posted since the last try reach the views.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            RecyclerView list = find(activity.getWindow().getDecorView(), materialId);
            if (list != null) {
                return list;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Lays the list out and taps the material's item; true when its item was there to tap. */
    public static boolean tap(RecyclerView list, long materialId) {
        GroupedMaterialAdapter<?> adapter = (GroupedMaterialAdapter<?>) list.getAdapter();
        List<MaterialEntity> items = adapter.getAllMaterials();
        // Material positions are offset by getMaterialStart(): with a start of 1, the material at
        // i = 2 sits at position 3. The loop has no break, so a duplicate id takes its last match,
        // and -1 stays when none matches.
        int position = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getMaterialId() == materialId) {
                position = i + adapter.getMaterialStart();
            }
        }
        // A list the looper has not laid out yet has no holders; an exact 4000 by 300 px layout
        // binds the items that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 4000, 300);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            // An item beyond that width is scrolled to, then laid out again so its holder is
            // bound.
            list.scrollToPosition(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 4000, 300);
            holder = list.findViewHolderForAdapterPosition(position);
        }
        if (holder == null) {
            return false;
        }
        holder.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return true;
    }

    private static RecyclerView find(View view, long materialId) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof GroupedMaterialAdapter) {
            List<MaterialEntity> items = ((GroupedMaterialAdapter<?>) ((RecyclerView) view).getAdapter()).getAllMaterials();
            for (MaterialEntity item : items == null ? List.<MaterialEntity>of() : items) {
                if (item.getMaterialId() == materialId) {
                    return (RecyclerView) view;
                }
            }
        }
        // Depth-first in child order, so the first matching list reached wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((ViewGroup) view).getChildAt(i), materialId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
