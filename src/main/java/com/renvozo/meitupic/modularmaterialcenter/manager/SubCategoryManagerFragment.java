/*
 * A drag-sortable editor for sub-categories; the host activity listens through
 * SubCategoryPageListener. The sub-category lists can arrive through updateSubCategories before
 * the view exists; they are stored and then applied in onViewCreated, after setupRecyclerView has
 * built the adapter. After that, updates, additions and removals go straight to the adapter.
 * typeId is read in onViewCreated before setupRecyclerView, because the adapter constructor needs
 * it.
 */
package com.renvozo.meitupic.modularmaterialcenter.manager;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.modularmaterialcenter.R;

import java.util.List;

/**
 * 此界面用于素材编辑
 * <p>
 * {@link SubCategoryPageListener}用于与主素材编辑Activity进行交互操作
 * <p>
 * 子分类素材编辑界面绑定了{@link SubCategoryAdapter}作为Adapter使用
 * 此Adapter实现了item的拖拽操作
 */
public class SubCategoryManagerFragment extends Fragment implements View.OnClickListener, SubCategoryAdapter.SubCategoryListener {

    private RecyclerView recyclerView;
    private SubCategoryAdapter adapter;
    private ImageButton cancelButton;

    private long typeId;

    private ItemTouchHelper itemTouchHelper;

    private SubCategoryPageListener listener;

    /**
     * Set only by updateSubCategories and handed to the adapter as they are; null until that call.
     */
    private List<SubCategoryEntity> allSubCategories;
    private List<SubCategoryEntity> selectedSubCategories;

    /**
     * Does nothing before setupRecyclerView has created the adapter.
     */
    private void refreshAdapterData() {
        if (adapter != null) {
            adapter.setData(selectedSubCategories, allSubCategories);
        }
    }

    private void setupRecyclerView() {
        //指示Recycler的大小不随内容的变化而变化，也就是当Adapter的内容有增删改时，recycler大小不受影响。对recycler而言这是个好消息，因为不用每次重新计算Recycler的大小
        recyclerView.setHasFixedSize(true);
        //设置Layout Manager 用以绘制View
        adapter = new SubCategoryAdapter(getContext(), allSubCategories, this, typeId);
        recyclerView.setLayoutManager(adapter.createLayoutManager());
        recyclerView.setAdapter(adapter);

        SwipeActionCallback actionCallback = new SwipeActionCallback(adapter);
        //使用SwipeActionCallback给adapter进行拖拽管理
        itemTouchHelper = new ItemTouchHelper(actionCallback);
        // Attaching the helper lets SwipeActionCallback handle item touch gestures on this list.
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    //处理点击了某子类素材，用于向Activity告知切换了子类
    public void onEntityClick(SubCategoryEntity entity) {
        // Dropped when the host did not implement SubCategoryPageListener or the fragment is
        // detached.
        if (listener != null) {
            listener.onSubCategorySelected(entity);
        }
    }

    @Override
    public void onListEmpty() {
        // 当子类列表发生变化时，此回调将被调用
        if (listener != null) {
            listener.onPageUpdated();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host context implements the interface; otherwise every
        // callback here does nothing.
        if (context instanceof SubCategoryPageListener) {
            listener = (SubCategoryPageListener) context;
        }
    }

    @Override
    public void onClick(View view) {
        // Only the cancel button is handled, and it closes the host activity.
        if (view.getId() == R.id.cancel_tv) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meitu_material_center__fragment_material_manager_page, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no callback reaches an activity after detach.
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments typeId keeps its field default of 0; with arguments but no key it
        // becomes the NON_EXIST id.
        if (getArguments() != null) {
            typeId = getArguments().getLong("typeId", Category.NON_EXIST.getCategoryId());
        }
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        cancelButton = (ImageButton) view.findViewById(R.id.cancel_tv);

        cancelButton.setOnClickListener(this);
        setupRecyclerView();
        // Applies any lists stored by updateSubCategories before the view was created.
        refreshAdapterData();
    }

    public void addSubCategory(SubCategoryEntity entity) {
        // Ignored, not queued, if the view has not been created yet.
        if (adapter != null) {
            adapter.addEntity(entity);
        }
    }

    public void removeSubCategory(SubCategoryEntity entity) {
        if (adapter != null) {
            adapter.removeEntity(entity);
        }
    }

    public void updateSubCategories(List<SubCategoryEntity> allSubCategories, List<SubCategoryEntity> selectedSubCategories) {
        // Stored first so onViewCreated can apply them if the adapter does not exist yet.
        this.selectedSubCategories = selectedSubCategories;
        this.allSubCategories = allSubCategories;
        if (adapter != null) {
            adapter.setData(selectedSubCategories, allSubCategories);
        }
    }

    @Override
    public void onSingleClick() {
        if (listener != null) {
            listener.onPageRefreshRequested();
        }
    }

    /**
     * Call this function to notify Adapter that first item has been updated.
     */
    public void notifyFirstItemChanged() {
        // Does nothing before the adapter exists.
        if (adapter != null) {
            adapter.notifyItemChanged(0);
        }
    }

    /**
     * onSubCategorySelected is driven by onEntityClick, onPageUpdated by onListEmpty, and
     * onPageRefreshRequested by onSingleClick.
     */
    public interface SubCategoryPageListener {

        void onSubCategorySelected(SubCategoryEntity entity);

        void onPageUpdated();

        void onPageRefreshRequested();
    }
}
