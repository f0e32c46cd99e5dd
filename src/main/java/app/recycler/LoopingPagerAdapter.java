/*
 * Makes a pager adapter appear endless by reporting Integer.MAX_VALUE items and mapping each
 * position back onto the wrapped adapter by remainder.
 */
package app.recycler;

import androidx.appcompat.widget.ViewHolderDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPagerAdapter;

public class LoopingPagerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerViewPagerAdapter<VH> {

    public LoopingPagerAdapter(RecyclerViewPager recyclerViewPager, RecyclerView.Adapter<VH> adapter) {
        super(recyclerViewPager, adapter);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(getRealPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(getRealPosition(position));
    }

    public int getRealItemCount() {
        return super.getItemCount();
    }

    public int getRealPosition(int position) {
        // Positions below the real count pass through unchanged, and larger ones wrap: with 5 real
        // items, position 12 maps to 2.
        return position >= getRealItemCount() ? position % getRealItemCount() : position;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        super.onBindViewHolder(holder, getRealPosition(position));
        // The holder is bound to the real item but tagged with the looping position.
        ViewHolderDelegate.setPosition(holder, position);
    }

    @Override
    public int getItemCount() {
        return Integer.MAX_VALUE;
    }
}
