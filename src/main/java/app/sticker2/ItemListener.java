/*
 * Handles taps on items in VideoTextMaterialFragment's text-template grid. isClickEnabled runs
 * first on a tapped view: it maps the view to its adapter item and marks items of view type 3 as
 * used, but never blocks the click. onItemSelected then reads the selector's current material and
 * reports it, with the fragment's initial sub-category id, to the fragment's callback.
 */
package app.sticker2;

import android.view.View;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.ListUtils;

import java.util.List;

/**
 * Bound to one fragment; it reads that fragment's package-private callback and
 * initialSubCategoryId, and its panelAnimator views, directly.
 */
class ItemListener extends BaseMaterialFragment.ClickListener {

    private final VideoTextMaterialFragment fragment;

    ItemListener(VideoTextMaterialFragment fragment) {
        // Qualified superclass constructor call: ClickListener is an inner class of
        // BaseMaterialFragment, so it needs the fragment as its enclosing instance.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(View clickedView, int position, GroupedMaterialAdapter adapter, boolean isOnlyActiveItem) {
        TextEntity selectedTextEntity;
        try {
            // The selector lookup can throw IndexOutOfBoundsException; that tap is then logged and
            // dropped. The cast assumes every material here is a TextEntity.
            selectedTextEntity = (TextEntity) fragment.getMaterialSelector().getSelectedMaterial();
        } catch (IndexOutOfBoundsException e) {
            PugLog.recordLevel4("VideoTextMaterialFragment", "Get text item index out of bounds.");
            return;
        }
        // 这里是点击道具的时候
        if (fragment.getArguments() != null && selectedTextEntity != null && fragment.callback != null) {
            fragment.callback.onTextEntitySelected(fragment.initialSubCategoryId, selectedTextEntity);
        }
    }

    @Override
    public boolean isClickEnabled(View view) {
        int position = fragment.panelAnimator.materialRecycler.getChildAdapterPosition(view);
        GroupedMaterialAdapter adapter = fragment.panelAnimator.materialAdapter;
        List<MaterialEntity> data = adapter.getItems();
        // getChildAdapterPosition returns RecyclerView.NO_POSITION (-1) for a view that is no
        // longer bound, which fails this index check, so nothing is marked.
        if (ListUtils.isValidIndex(data, position)) {
            TextEntity textEntity = (TextEntity) data.get(position);
            int itemViewType = adapter.getItemViewType(position);
            if(itemViewType == 3){
                fragment.markUsed(textEntity);
            }
        }
        // The check exists only for the marking side effect.
        return true;
    }
}
