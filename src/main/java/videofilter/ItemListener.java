/*
 * Routes taps on the video filter strip back to VideoFilterFragment, reading and writing its
 * callback, panelAnimator and selectedEntity. isClickEnabled looks up the tapped view's entity and
 * stores it as the fragment's selection. For material id 602000000L it selects and notifies on its
 * own and returns false. For other type-3 items it clears the new flag. onItemSelected passes a
 * usable type-3 entry either to notifyFilterSelected or straight to the fragment's FilterCallback.
 */
package videofilter;

import android.view.View;

import com.renvozo.meitupic.meltenor.core.entities.VideoEditFilterEntity;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.util.ListUtils;

import java.util.List;

class ItemListener extends BaseMaterialFragment.ClickListener {

    /**
     * Enclosing fragment that both methods read from and write to.
     */
    final VideoFilterFragment fragment;

    ItemListener(VideoFilterFragment fragment) {
        // ClickListener is an inner class of BaseMaterialFragment, so it needs an
        // enclosing instance. fragment.super() binds it to the given fragment.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(View v, int position,
                  GroupedMaterialAdapter adapter,
                  boolean isIntercept) {

        // With no adapter there are no items to look up, so the tap is ignored.
        if (adapter == null) {
            return;
        }

        // The cast assumes every item in this adapter is a VideoEditFilterEntity, and position is
        // used directly as the list index.
        VideoEditFilterEntity entity
                = (VideoEditFilterEntity) adapter.getItems().get(position);
        // 滤镜素材条目
        if (adapter.getItemViewType(position)
                == 3) {
            // Position 0 is skipped. An online entity passes only once its download status is 2,
            // so only local entries and finished downloads are acted on.
            if (position != 0
                    && entity != null
                    && (!entity.isOnline()
                    || entity.getDownloadStatus()
                    == 2)) {
                // When intercepting, the fragment's notifyFilterSelected reports the entity as
                // selected. Otherwise onItemClick is called directly, but only if a callback is
                // set.
                if (isIntercept) {
                    fragment.notifyFilterSelected(entity, position, true);
                }
                else if (fragment.callback != null) {
                    fragment.callback.onItemClick(entity, position);
                }
            }
        }
    }

    @Override
    public boolean isClickEnabled(View anchor) {
        // getChildAdapterPosition returns RecyclerView.NO_POSITION for a view not bound to the
        // adapter, and the index check below then decides the result.
        final int position = fragment.panelAnimator.materialRecycler
                .getChildAdapterPosition(anchor);

        List list = fragment.panelAnimator.materialAdapter.getItems();
        if (ListUtils.isValidIndex(list, position)) {
            VideoEditFilterEntity entity = (VideoEditFilterEntity) list.get(position);
            // selectedEntity is written before any branch, so it changes even when the method
            // returns false.
            fragment.selectedEntity = entity;

            // For this id the selector moves to position minus getMaterialStart(), for example 2 -
            // 1 = 1. The fragment is notified with position 0, so its callback receives a null
            // entity, and false is returned.
            if (entity.getMaterialId() == 602000000L) {
                fragment.getMaterialSelector()
                        .selectMaterialAt(position
                                        - fragment.panelAnimator.materialAdapter
                                        .getMaterialStart(),
                                false,
                                true);
                fragment.notifyFilterSelected(
                        entity,
                        0,
                        true);
                return false;
            }

            // Only type-3 items after position 0 reach markNewAsUsed, which itself checks the
            // material type and new flag.
            if (position > 0
                    && fragment.panelAnimator.materialAdapter
                    .getItemViewType(position)
                    == 3) {
                fragment.markNewAsUsed(fragment.selectedEntity);
            }
            return true;
        }
        return false;
    }
}
