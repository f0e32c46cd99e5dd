/*
 * Adapts ViewPager page creation to a getView(position, convertView, container) model. Pages
 * removed in destroyItem go to a ViewRecycler as scrap, and instantiateItem offers a scrap view of
 * the same type back to getView for reuse. Subclasses supply getView and, for several layouts,
 * override getViewTypeCount and getItemViewType.
 */
package app.pagerview;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public abstract class RecyclingPagerAdapter extends PagerAdapter {
    private final ViewRecycler recycleBin;

    public RecyclingPagerAdapter() {
        this(new ViewRecycler());
    }

    RecyclingPagerAdapter(ViewRecycler viewRecycler) {
        recycleBin = viewRecycler;
        // getViewTypeCount is called from the constructor, so a subclass override runs before that
        // subclass's own fields are initialised and should return a constant.
        recycleBin.setViewTypeCount(getViewTypeCount());
    }

    public int getViewTypeCount() {
        return 1;
    }

    public int getItemViewType(int position) {
        return 0;
    }

    public abstract View getView(int position, View convertView, ViewGroup container);

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        int viewType = getItemViewType(position);
        // -1 marks a view type that is never recycled
        if (viewType != -1) {
            recycleBin.addScrapView(view, position, viewType);
        }
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        int viewType = getItemViewType(position);
        // For type -1 the recycler is skipped, so getView receives null and must create a new
        // view.
        View recycledView = viewType != -1 ? recycleBin.getScrapView(position, viewType) : null;
        View view = getView(position, recycledView, container);
        container.addView(view);
        return view;
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void notifyDataSetChanged() {
        recycleBin.scrapActiveViews();
        super.notifyDataSetChanged();
    }
}
