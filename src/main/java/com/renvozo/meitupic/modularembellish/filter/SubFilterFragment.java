/*
 * Shows the current sticker's sub-filter thumbnails in a vertical RecyclerView and lets the user
 * pick one. updateSticker passes a CameraSticker to the adapter, which replaces its item list with
 * the sticker's thumbnail paths and selects the sticker's inner AR index. A tap selects the row,
 * records the index on the sticker with setCurrentARIndex and hands the sticker to the host
 * ActivityFilter's beauty fragment through applyMaterial. Taps do nothing when the host activity
 * is not an ActivityFilter.
 */
package com.renvozo.meitupic.modularembellish.filter;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.glide.MyAppGlideModule;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.view.FirstItemTopDecoration;

import app.selector.data.SelectableAdapter;
import app.selector.data.SelectableViewHolder;

import java.util.ArrayList;
import java.util.List;

import frame.GlideRequestsFactory;

/**
 * 子滤镜选择面板
 */
public class SubFilterFragment extends Fragment {

    private SubFilterAdapter adapter;
    private ActivityFilter filterActivity;
    /**
     * Empty list given to the adapter when it is created; applySticker replaces the adapter's
     * items later.
     */
    private List<String> thumbnailList = new ArrayList<>();
    private RoundedCorners roundedCorners;
    private Drawable placeholderDrawable;

    public static SubFilterFragment newInstance() {
        return new SubFilterFragment();
    }

    /**
     * The corner radius is 60 dp converted to pixels, which is 180 px at a density of 3. The
     * placeholder is loaded once and shared by every row.
     */
    private void initResources() {
        placeholderDrawable = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_camera__sticker_default_gray);
        roundedCorners = new RoundedCorners((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initResources();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.meitu_filter__fragment_sub_filter_selector, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_sub_filter_selector);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new FirstItemTopDecoration(12));
        // The selection starts at index 0. The adapter exists only after the view has been
        // created.
        adapter = new SubFilterAdapter(thumbnailList, 0);
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // filterActivity stays null unless the host is an ActivityFilter, and in that case row
        // taps do nothing.
        if (isAdded()) {
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity instanceof ActivityFilter) {
                filterActivity = (ActivityFilter) fragmentActivity;
            }
        }
    }

    /**
     * 更新当前素材并刷新子滤镜列表
     * @param sticker 当前素材，可为null
     */
    public void updateSticker(CameraSticker sticker) {
        // Before onCreateView has run, the adapter is null and the call is ignored.
        if (adapter!=null) {
            adapter.applySticker(sticker);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 基类ViewHolder
     */
    static class BaseFilterViewHolder extends SelectableViewHolder {
        /**
         * Both views are looked up in onCreateViewHolder after construction, not in the
         * constructor.
         */
        ImageView imageView;

        View selectedView;

        BaseFilterViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView, listener);
        }
    }

    /**
     * 子滤镜条目的ViewHolder
     */
    public static class FilterItemViewHolder extends BaseFilterViewHolder {

        FilterItemViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView, listener);
        }

    }

    class SubFilterAdapter extends SelectableAdapter {

        private CameraSticker sticker;
        SubFilterAdapter(List items, int selectedPosition) {
            super(items, selectedPosition);
        }

        /**
         * With a sticker, a null thumbnail list keeps the previous items while the selection still
         * moves to getInnerARIndex. A null sticker clears the items.
         */
        public void applySticker(CameraSticker sticker) {
            this.sticker = sticker;

            if (sticker != null) {
                List<String> stickerThumbnail = sticker.getSubStickerThumbnail();
                if (stickerThumbnail!=null) {
                    setItems(stickerThumbnail);
                }
                selectPosition(sticker.getInnerARIndex(), true);
            }else{
                setItems(null);
            }
        }

        @Override
        public int getItemCount() {
            return super.getItemCount();
        }

        @Override
        public BaseFilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(parent.getContext(), R.layout.meitu_camera__recyclerview_item_sub_filter, null);
            // No listener is given to the holder, because each bind sets the row's click listener
            // itself.
            FilterItemViewHolder baseViewHolder = new FilterItemViewHolder(view, null);
            baseViewHolder.selectedView = view.findViewById(R.id.fl_selected);
            baseViewHolder.imageView = (ImageView) view.findViewById(R.id.pic_iv);
            return baseViewHolder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // Returns early when the list is cleared or the position is beyond the current size,
            // leaving the row as it was last bound.
            if (getItems() == null) {
                return;
            }
            if (holder instanceof FilterItemViewHolder) {

                if (getSize() <= position) {
                    return;
                }

                FilterItemViewHolder filterItemViewHolder = (FilterItemViewHolder) holder;
                filterItemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (filterActivity==null)
                            return;
                        // Uses the position that was captured when the row was bound.
                        selectPosition(position, true);

                        FilterSelectorFragment beautyFragment = filterActivity.getBeautyFragment();
                        if (sticker!=null && beautyFragment!=null) {
                            sticker.setCurrentARIndex(position);
                            beautyFragment.applyMaterial(sticker);
                        }
                    }
                });
                // INVISIBLE keeps the indicator's space, so rows stay the same size whether or not
                // they are selected.
                if (position == getSelectedPosition()) {
                    filterItemViewHolder.selectedView.setVisibility(View.VISIBLE);
                } else {
                    filterItemViewHolder.selectedView.setVisibility(View.INVISIBLE);
                }
                String path = (String) getItems().get(position);
                // Online stickers load the path as given and show the placeholder on error. Other
                // stickers load it with the asset prefix and have no error drawable. Neither case
                // writes to Glide's disk cache.
                if (sticker.isOnline()) {
                    GlideRequestsFactory.with(SubFilterFragment.this).load(path).diskCacheStrategy(DiskCacheStrategy.NONE).transform(roundedCorners).error(placeholderDrawable).placeholder(placeholderDrawable).into(filterItemViewHolder.imageView);
                }else{
                    GlideRequestsFactory.with(SubFilterFragment.this).load(MyAppGlideModule.withAssetPrefix(path)).diskCacheStrategy(DiskCacheStrategy.NONE).transform(roundedCorners).placeholder(placeholderDrawable).into(filterItemViewHolder.imageView);
                }

            }
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, so they change whenever the list is replaced.
            return position;
        }

    }
}
