/*
 * Declares, with no state or code of its own, what an expandable material-center adapter must
 * supply for a category list. It must offer ways to refresh and page second-level categories and
 * to take in their entities. It must also supply the child materials, plus the grid settings and
 * layout manager used to display them.
 */
package meltenor.ui;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.modularmaterialcenter.manager.MaterialExpandableAdapter;

import java.util.List;

/**
 * 素材分类列表的Adapter
 */
public abstract class MaterialCategoryAdapter<VGH extends RecyclerView.ViewHolder, VCH extends RecyclerView.ViewHolder> extends MaterialExpandableAdapter<VGH, VCH> {

    /**
     * 刷新二级分类
     */
    public abstract void refresh3();

    /**
     * 加载更多
     */
    public abstract void loadMore();

    public abstract void setSubCategories(List<SubCategoryEntity> entities);

    /**
     * 二级分类的子类
     */
    public abstract List<MaterialEntity> getMaterials3();

    /**
     * 二级分类的子类每行占屏幕宽度的个数
     */
    public abstract int getColumnCount();
    public abstract int getSpanCount();

    /**
     * 二级分类的LayoutManager
     */
    public abstract RecyclerView.LayoutManager getLayoutManager();

}
