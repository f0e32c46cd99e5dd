package banner;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Adapter of a looping banner pager: the pager shows many more positions than there are pages and
 * maps each position onto one of the real ones by its real count.
 */
public abstract class LoopPagerAdapter extends PagerAdapter {

    /** The number of distinct pages behind the looping positions. */
    public abstract int getRealCount();
}
