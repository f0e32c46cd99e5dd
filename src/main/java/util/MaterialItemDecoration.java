/*
 * Sets each grid cell's insets from its adapter position, spreading one column gap across
 * neighbouring cells so every gap comes out equal.
 */
package util;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even gaps in a material grid: columnSpacing between the columns, rowSpacing between the rows,
 * and with includeEdge the same gaps around the grid's outer edges.
 */
public class MaterialItemDecoration extends RecyclerView.ItemDecoration {
    private final int columnSpacing;
    /**
     * Must be positive; each offset divides by it.
     */
    private final int spanCount;
    private final int rowSpacing;
    private final boolean includeEdge;

    public MaterialItemDecoration(int columnSpacing, int spanCount, int rowSpacing, boolean includeEdge) {
        this.columnSpacing = columnSpacing;
        this.spanCount = spanCount;
        this.rowSpacing = rowSpacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
            @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position (NO_POSITION, -1), such as one being removed, gets no
        // offsets.
        if (position < 0) {
            return;
        }
        int column = position % spanCount;
        if (includeEdge) {
            // With 3 columns and spacing 30, columns get left/right of 30/10, 20/20 and 10/30, so
            // inner gaps are 10 + 20 = 30 and both edges are 30.
            outRect.left = columnSpacing - column * columnSpacing / spanCount;
            outRect.right = (column + 1) * columnSpacing / spanCount;
            // Only the first row gets a top gap; later rows are spaced by the bottom of the row
            // above.
            if (position < spanCount) {
                outRect.top = rowSpacing;
            }
            outRect.bottom = rowSpacing;
        } else {
            // With 3 columns and spacing 30, columns get left/right of 0/20, 10/10 and 20/0, so
            // inner gaps are 30 and the edges are 0.
            outRect.left = column * columnSpacing / spanCount;
            outRect.right = columnSpacing - (column + 1) * columnSpacing / spanCount;
            if (position >= spanCount) {
                outRect.top = rowSpacing;
            }
        }
    }
}
