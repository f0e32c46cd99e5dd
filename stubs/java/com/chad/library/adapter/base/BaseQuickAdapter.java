/* Stand-in for the BaseRecyclerViewAdapterHelper library (not served by Maven Central): a RecyclerView adapter over a list of
   items bound by convert(), with an empty view, a load-more footer and item click listeners. Own code written from the app's calls. */
package com.chad.library.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.loadmore.LoadMoreView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Rows run as an optional header row, then the items, then an optional load-more row, or the empty
 * view alone; unlike the library, no footer row is ever made.
 */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    public static final int HEADER_VIEW = 0x111;
    public static final int EMPTY_VIEW = 0x222;
    public static final int FOOTER_VIEW = 0x333;
    public static final int LOADING_VIEW = 0x555;

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface OnItemChildClickListener {
        void onItemChildClick(BaseQuickAdapter adapter, View view, int position);
    }

    /** How many grid columns the item at a data position takes. */
    public interface SpanSizeLookup {
        int getSpanSize(GridLayoutManager gridLayoutManager, int position);
    }

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    protected Context mContext;
    protected int mLayoutResId;
    protected LayoutInflater mLayoutInflater;
    protected List<T> mData;

    private View emptyView;
    private LinearLayout headerLayout;
    private boolean useEmpty = true;
    private RecyclerView recyclerView;
    private RequestLoadMoreListener loadMoreListener;
    /**
     * Stays null until setLoadMoreView is called, and while it is null getLoadMoreViewCount gives
     * 0, so no load-more row appears; the library instead starts with a default load-more view, so
     * its load-more works with only a listener set.
     */
    private LoadMoreView loadMoreView;
    private boolean loadMoreEnabled = false;
    private boolean loading = false;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private OnItemChildClickListener onItemChildClickListener;

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
        if (layoutResId != 0) {
            mLayoutResId = layoutResId;
        }
    }

    public BaseQuickAdapter(List<T> data) {
        this(0, data);
    }

    public BaseQuickAdapter(int layoutResId) {
        this(layoutResId, null);
    }

    protected abstract void convert(K helper, T item);

    public List<T> getData() {
        return mData;
    }

    public T getItem(int position) {
        return position >= 0 && position < mData.size() ? mData.get(position) : null;
    }

    /** No footers are added in this app: always 0. */
    public int getFooterLayoutCount() {
        return 0;
    }

    public int getHeaderLayoutCount() {
        return headerLayout == null || headerLayout.getChildCount() == 0 ? 0 : 1;
    }

    /** Adds a view at the end of the header, one row above the items; returns its index there. */
    public int addHeaderView(View header) {
        if (headerLayout == null) {
            headerLayout = new LinearLayout(header.getContext());
            headerLayout.setOrientation(LinearLayout.VERTICAL);
            headerLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        headerLayout.addView(header);
        if (headerLayout.getChildCount() == 1) {
            notifyItemInserted(0);
        }
        return headerLayout.getChildCount() - 1;
    }

    public void setNewData(List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
        loading = false;
        loadMoreEnabled = loadMoreListener != null;
        if (loadMoreView != null) {
            loadMoreView.setLoadMoreStatus(LoadMoreView.STATUS_DEFAULT);
        }
        notifyDataSetChanged();
    }

    public void replaceData(Collection<? extends T> data) {
        if (data != mData) {
            mData.clear();
            mData.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void addData(T data) {
        mData.add(data);
        notifyItemInserted(mData.size() + getHeaderLayoutCount());
    }

    public void addData(int position, T data) {
        mData.add(position, data);
        notifyItemInserted(position + getHeaderLayoutCount());
    }

    public void addData(Collection<? extends T> data) {
        mData.addAll(data);
        notifyItemRangeInserted(mData.size() - data.size() + getHeaderLayoutCount(), data.size());
    }

    public void remove(int position) {
        mData.remove(position);
        int adapterPosition = position + getHeaderLayoutCount();
        notifyItemRemoved(adapterPosition);
        notifyItemRangeChanged(adapterPosition, mData.size() - adapterPosition);
    }

    public void setEmptyView(View view) {
        // The given view becomes the empty row itself; the library instead places it inside a
        // frame layout of its own.
        emptyView = view;
        notifyDataSetChanged();
    }

    public void setEmptyView(int layoutResId) {
        // This inflates against the list recorded at attach time or by setOnLoadMoreListener.
        // Before either, recyclerView is null and this throws a NullPointerException, whereas the
        // library throws its own error asking for the list to be bound first.
        setEmptyView(LayoutInflater.from(recyclerView.getContext()).inflate(layoutResId, recyclerView, false));
    }

    /** 1 while the empty view stands in for the items, else 0. */
    public int getEmptyViewCount() {
        return showsEmpty() ? 1 : 0;
    }

    public View getEmptyView() {
        return emptyView;
    }

    public void isUseEmpty(boolean isUseEmpty) {
        useEmpty = isUseEmpty;
    }

    private boolean showsEmpty() {
        return useEmpty && emptyView != null && mData.isEmpty();
    }

    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView recyclerView) {
        loadMoreListener = listener;
        loadMoreEnabled = true;
        this.recyclerView = recyclerView;
    }

    public void setLoadMoreView(LoadMoreView view) {
        loadMoreView = view;
    }

    public void setEnableLoadMore(boolean enable) {
        boolean shown = getLoadMoreViewCount() == 1;
        loadMoreEnabled = enable;
        if (shown && getLoadMoreViewCount() == 0) {
            notifyItemRemoved(getHeaderLayoutCount() + mData.size());
        } else if (!shown && getLoadMoreViewCount() == 1) {
            loadMoreView.setLoadMoreStatus(LoadMoreView.STATUS_DEFAULT);
            notifyItemInserted(getHeaderLayoutCount() + mData.size());
        }
    }

    public int getLoadMoreViewCount() {
        if (loadMoreListener == null || loadMoreView == null || !loadMoreEnabled || mData.isEmpty()) {
            return 0;
        }
        return 1;
    }

    /** Ends loading: no further page; the footer shows its end state, or goes when gone is true. */
    public void loadMoreEnd(boolean gone) {
        if (getLoadMoreViewCount() == 0) {
            return;
        }
        loading = false;
        loadMoreView.setLoadMoreEndGone(gone);
        if (gone) {
            loadMoreEnabled = false;
            notifyItemRemoved(getHeaderLayoutCount() + mData.size());
        } else {
            loadMoreView.setLoadMoreStatus(LoadMoreView.STATUS_END);
            notifyItemChanged(getHeaderLayoutCount() + mData.size());
        }
    }

    public void loadMoreEnd() {
        loadMoreEnd(false);
    }

    /** One page arrived; the footer may ask for the next one when it is shown again. */
    public void loadMoreComplete() {
        if (getLoadMoreViewCount() == 0) {
            return;
        }
        loading = false;
        loadMoreView.setLoadMoreStatus(LoadMoreView.STATUS_DEFAULT);
        notifyItemChanged(getHeaderLayoutCount() + mData.size());
    }

    /** Makes this the list's adapter. */
    public void bindToRecyclerView(RecyclerView recyclerView) {
        // Calling this a second time, with the same list or another, does not throw here, whereas
        // the library rejects a second bind. The list is recorded only through
        // onAttachedToRecyclerView, once setAdapter attaches it.
        if (recyclerView.getAdapter() != this) {
            recyclerView.setAdapter(this);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    public OnItemChildClickListener getOnItemChildClickListener() {
        return onItemChildClickListener;
    }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        onItemChildClickListener = listener;
    }

    @Override
    public int getItemCount() {
        if (showsEmpty()) {
            return 1;
        }
        return getHeaderLayoutCount() + mData.size() + getLoadMoreViewCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (showsEmpty()) {
            return EMPTY_VIEW;
        }
        int index = position - getHeaderLayoutCount();
        if (index < 0) {
            return HEADER_VIEW;
        }
        if (index < mData.size()) {
            return getDefItemViewType(index);
        }
        return LOADING_VIEW;
    }

    protected int getDefItemViewType(int position) {
        return super.getItemViewType(position);
    }

    private SpanSizeLookup mSpanSizeLookup;

    /** Items take the columns the lookup gives; the empty, header and load-more rows the full row. */
    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        mSpanSizeLookup = spanSizeLookup;
    }

    /** The list this adapter is attached to (or was handed with the load-more listener), null before. */
    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) recyclerView.getLayoutManager();
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int index = position - getHeaderLayoutCount();
                    if (showsEmpty() || index < 0 || index >= mData.size()) {
                        return grid.getSpanCount();
                    }
                    return mSpanSizeLookup == null ? 1 : mSpanSizeLookup.getSpanSize(grid, index);
                }
            });
        }
    }

    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        mLayoutInflater = LayoutInflater.from(mContext);
        switch (viewType) {
            case LOADING_VIEW:
                return createBaseViewHolder(getItemView(loadMoreView.getLayoutId(), parent));
            case HEADER_VIEW:
                ViewParent parentOfHeader = headerLayout.getParent();
                if (parentOfHeader instanceof ViewGroup) {
                    ((ViewGroup) parentOfHeader).removeView(headerLayout);
                }
                return createBaseViewHolder(headerLayout);
            case EMPTY_VIEW:
                ViewParent old = emptyView.getParent();
                if (old instanceof ViewGroup) {
                    ((ViewGroup) old).removeView(emptyView);
                }
                return createBaseViewHolder(emptyView);
            default:
                final K holder = onCreateDefViewHolder(parent, viewType);
                // Click and long-click handlers go on every item view, so a listener set after the
                // holder was built still fires; the library attaches them only if a listener is
                // already set when the holder is created.
                holder.itemView.setOnClickListener(v -> {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(this, v, holder.getAdapterPosition() - getHeaderLayoutCount());
                    }
                });
                holder.itemView.setOnLongClickListener(v -> onItemLongClickListener != null
                        && onItemLongClickListener.onItemLongClick(this, v, holder.getAdapterPosition() - getHeaderLayoutCount()));
                return holder;
        }
    }

    protected K onCreateDefViewHolder(ViewGroup parent, int viewType) {
        return createBaseViewHolder(getItemView(mLayoutResId, parent));
    }

    protected View getItemView(int layoutResId, ViewGroup parent) {
        return mLayoutInflater.inflate(layoutResId, parent, false);
    }

    /** Builds the holder class named by the subclass's type argument from its (View) constructor; a plain BaseViewHolder else. */
    @SuppressWarnings("unchecked")
    protected K createBaseViewHolder(View view) {
        Class<?> holderClass = holderClass();
        if (holderClass != null && holderClass != BaseViewHolder.class) {
            try {
                if (holderClass.isMemberClass() && !Modifier.isStatic(holderClass.getModifiers())) {
                    Constructor<?> c = holderClass.getDeclaredConstructor(getClass().getEnclosingClass(), View.class);
                    c.setAccessible(true);
                    return (K) c.newInstance(this, view);
                }
                Constructor<?> c = holderClass.getDeclaredConstructor(View.class);
                c.setAccessible(true);
                return (K) c.newInstance(view);
            } catch (ReflectiveOperationException ignored) {
                // falls back to the base holder
            }
        }
        return (K) new BaseViewHolder(view);
    }

    private Class<?> holderClass() {
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                for (Type arg : ((ParameterizedType) type).getActualTypeArguments()) {
                    // a holder type argument may itself be generic (Holder<Bean>): its raw class is built
                    Type raw = arg instanceof ParameterizedType ? ((ParameterizedType) arg).getRawType() : arg;
                    if (raw instanceof Class && BaseViewHolder.class.isAssignableFrom((Class<?>) raw)) {
                        return (Class<?>) raw;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        holder.setAdapter(this);
        switch (holder.getItemViewType()) {
            case LOADING_VIEW:
                loadMoreView.convert(holder);
                requestLoadMore();
                break;
            case EMPTY_VIEW:
            case HEADER_VIEW:
            case FOOTER_VIEW:
                break;
            default:
                convert(holder, getItem(position - getHeaderLayoutCount()));
        }
    }

    private void requestLoadMore() {
        if (loading || loadMoreView.getLoadMoreStatus() != LoadMoreView.STATUS_DEFAULT) {
            return;
        }
        loading = true;
        loadMoreView.setLoadMoreStatus(LoadMoreView.STATUS_LOADING);
        if (recyclerView != null) {
            recyclerView.post(loadMoreListener::onLoadMoreRequested);
        } else {
            loadMoreListener.onLoadMoreRequested();
        }
    }
}
