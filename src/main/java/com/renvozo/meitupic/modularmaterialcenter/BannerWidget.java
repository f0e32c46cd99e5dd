/*
 * Shows a list of banner images in an auto-scrolling pager that loops, sized to the screen width,
 * with one indicator dot per banner. setBanners stores the list and rebuilds the dots and adapter.
 * The adapter pads two or more banners with a copy of the last item in front and a copy of the
 * first at the end. The page listener jumps past these copies, so swiping seems endless. Selection
 * and click events go out through BannerListener using the real, unpadded list.
 */
package com.renvozo.meitupic.modularmaterialcenter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.BannerEntity;
import com.renvozo.meitupic.modularmaterialcenter.widget.banner.AutoScrollViewPager;
import app.pagerview.RecyclingPagerAdapter;
import display.DensityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片轮播器
 */
public class BannerWidget<ActivityAsCentralController extends Activity & CentralController> extends AbsUIController {

    /**
     * Height as a fraction of the screen width, applied once in setupViews.
     */
    private float heightRatio;
    /**
     * The caller's unpadded list; page positions must be shifted by one to index it when it has
     * two or more items.
     */
    private List<BannerEntity> banners;
    private Context context;
    private View bannerView;
    private AutoScrollViewPager viewPager;
    /**
     * Replaced on every rebuild; the page listener reads its padded count.
     */
    private BannerPagerAdapter adapter;
    private LinearLayout dotsLayout;
    /**
     * Pixel size of each dot, with dotPadding as the left and right margin around it.
     */
    private int dotSize;
    private int dotPadding;
    private ImageCallback imageLoader;
    private BannerListener listener;
    /**
     * Passed to the pager only when a rebuild finds two or more banners.
     */
    private int interval;

    /**
     * bannerView must already carry layout params, because setupViews sets their height directly.
     */
    public BannerWidget(@NonNull Activity activity, @LayoutRes int layoutID, View bannerView, @NonNull ImageCallback loader, BannerListener listener, int interval, final float heightRatio) {
        super(activity);
        context = activity;
        this.bannerView = bannerView;
        imageLoader = loader;
        this.listener = listener;
        this.interval = interval;
        this.heightRatio = heightRatio;
        wrapUi(layoutID, bannerView, true);
        setupViews();
    }

    /**
     * 初始化视图,设置监听等等
     */
    private void setupViews() {
        //获取屏幕宽度
        int width = DensityUtils.getScreenWidth();
        //通过之前设置的宽高比设置显示区域高度
        ViewGroup.LayoutParams layoutParams = bannerView.getLayoutParams();
        // For example, a 1080 px wide screen with a ratio of 0.5 gives a height of 540 px.
        layoutParams.height = (int) (width * heightRatio);
        bannerView.setLayoutParams(layoutParams);
        //获取控件
        viewPager = (AutoScrollViewPager) bannerView.findViewById(R.id.view_pager);
        dotsLayout = (LinearLayout) bannerView.findViewById(R.id.dots_ll);
        Resources resources = context.getResources();
        //计算点的尺寸
        dotSize = resources.getDimensionPixelSize(R.dimen.meitu_material_center__banner_dot_size);
        dotPadding = resources.getDimensionPixelOffset(R.dimen.meitu_material_center__banner_dot_padding);
        //设置viewpager切换监听
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            //事件是否响应
            private boolean listening = true;

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                //事件响应
                if (listening) {
                    // Runs before the jump logic, so the dots also follow the padded edge pages.
                    updateDots(position);
                    if (null != banners && banners.size() > 1) {
                        //首尾各有一个重复的数据 图片数量-2
                        int selectedValue = adapter.getCount() - 2;
                        // With n real banners, the padded count is n + 2, so selectedValue is n.
                        if (selectedValue > 0) {
                            // Position n + 1 is the copy of the first banner. The silent jump to 0
                            // is hidden by the listening flag, and the animated move to 1
                            // re-enters this method to report the first banner.
                            if (position > selectedValue) {
                                //暂停事件响应
                                listening = false;
                                //设置当前页
                                viewPager.setCurrentItem(0, false);
                                //开启事件响应
                                listening = true;
                                //将视窗定位在第一位
                                viewPager.setCurrentItem(1, true);
                            } else if (position < 1) {
                                // Position 0 is the copy of the last banner. The silent jump to n
                                // + 1 is hidden, and the animated move to n reports the last real
                                // banner.
                                listening = false;
                                viewPager.setCurrentItem(selectedValue + 1, false);
                                listening = true;
                                viewPager.setCurrentItem(selectedValue, true);
                            } else {
                                if (null != listener) {
                                    // Pages 1 to n map to real indexes 0 to n - 1.
                                    listener.onBannerSelected(String.valueOf(banners.get(position - 1).getId()));
                                }
                            }
                        }
                    } else if (null != banners && banners.size() == 1) {
                        if (null != listener) {
                            // With one banner the adapter adds no padding, so the position indexes
                            // the list directly.
                            listener.onBannerSelected(String.valueOf(banners.get(position).getId()));
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }


    /**
     * 添加点
     */
    private void addDot(int position) {
        // A plain view whose only content is the background drawable that marks it as selected or
        // not.
        View dot = new ImageView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dotSize, dotSize);
        layoutParams.setMargins(dotPadding, 0, dotPadding, 0);
        dot.setLayoutParams(layoutParams);
        // The first dot starts selected, which matches rebuild opening the pager on the first real
        // banner.
        if (position == 0) {
            dot.setBackgroundResource(R.drawable.meitu_material_center__banner_dot_bg_selected);
        } else {
            dot.setBackgroundResource(R.drawable.meitu_material_center__banner_dot_bg_normal);
        }

        dotsLayout.addView(dot);
    }

    /**
     * 更新点
     */
    private void updateDots(int position) {
        if (null == banners) {
            return;
        }
        int size = banners.size();
        if (size <= 1) {
            return;
        }
        // Converts a padded page to a dot index. For example, with 3 banners, page 4 gives (4 - 1)
        // % 3 = 0, the first dot.
        int index = (position - 1) % size;

        for (int i = 0; i < dotsLayout.getChildCount(); i++) {
            if (i == index) {
                dotsLayout.getChildAt(i).setBackgroundResource(R.drawable.meitu_material_center__banner_dot_bg_selected);
            } else {
                dotsLayout.getChildAt(i).setBackgroundResource(R.drawable.meitu_material_center__banner_dot_bg_normal);
            }
        }
    }

    /**
     * 重新构建
     */
    private void rebuild() {

        // A null list leaves the current dots and adapter in place.
        if (null != banners) {
            int count = banners.size();
            // Old dots are cleared even for an empty list, and the adapter is replaced for it
            // too.
            dotsLayout.removeAllViews();
            // 点的个数
            if (count > 0) {
                if (count > 1) {
                    for (int i = 0; i < count; i++) {
                        addDot(i);
                    }
                }
                adapter = new BannerPagerAdapter(context, banners, imageLoader);
                viewPager.setAdapter(adapter);
                if (count > 1) {
                    // Page 0 holds the copy of the last banner, so page 1 is the first real one.
                    viewPager.setCurrentItem(1);
                    // 设置循环滚动
                    viewPager.setInterval(interval);
                    viewPager.startAutoScroll();
                } else {
                    // No page change happens for a single page, so the selection is reported here
                    // instead.
                    if (null != listener) {
                        listener.onBannerSelected(String.valueOf(banners.get(0).getId()));
                    }
                }
            } else {
                adapter = new BannerPagerAdapter(context, banners, imageLoader);
                viewPager.setAdapter(adapter);
            }

        }
    }

    public View getView() {
        return bannerView;
    }

    /**
     * Returns the unpadded list as last set.
     */
    public List<BannerEntity> getBanners() {
        return banners;
    }


    /**
     * Rebuilds from the current list, which also restarts auto scroll when there are two or more
     * banners.
     */
    public void reload() {
        rebuild();
    }

    /**
     * 设置接收的轮询参数
     *
     * @param banners
     */
    public void setBanners(List<BannerEntity> banners) {
        // Takes the caller's list reference as it is; calling reload later reflects any changes
        // made to that list since.
        this.banners = banners;
        rebuild();
    }

    /**
     * 设置嵌套的pager
     *
     * @param parent
     */
    public void setNestParent(ViewGroup parent) {
        if (null != viewPager) {
            viewPager.setNestParent(parent);
        }
    }

    public void startAutoScroll() {
        // Auto scroll only runs with two or more banners. stopAutoScroll stops it whatever the
        // list size.
        if (null != viewPager && null != banners && banners.size() > 1) {
            viewPager.startAutoScroll();
        }
    }

    public void stopAutoScroll() {
        if (null != viewPager) {
            viewPager.stopAutoScroll();
        }
    }

    /**
     * Adds the wraparound copies and binds recycled image views to entries of the padded list.
     */
    public class BannerPagerAdapter extends RecyclingPagerAdapter {

        private List<BannerEntity> banners;
        private Context context;
        private int count;
        private ImageCallback imageLoader;

        public BannerPagerAdapter(Context context, List<BannerEntity> banners, ImageCallback loader) {
            this.context = context;
            int count = banners.size();
            // For example, [A, B, C] becomes [C, A, B, C, A], so the count is 5.
            if (count > 1) {
                this.banners = new ArrayList<BannerEntity>();
                this.banners.add(banners.get(count - 1));
                this.banners.addAll(banners);
                this.banners.add(banners.get(0));
            } else {
                // With zero or one banner, this shares the caller's list without any padding.
                this.banners = banners;
            }

            this.count = this.banners.size();
            this.imageLoader = loader;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {// 循环播放的重点代码

            BannerItemHolder holder;
            // A new view gets a holder stored under a tag key. A recycled view gets its holder
            // back from that tag.
            if (null == convertView) {
                holder = new BannerItemHolder(context);
                convertView = holder.imageView;
                convertView.setTag(R.id.tag_material_center_banner, holder);
            } else {
                holder = (BannerItemHolder) convertView.getTag(R.id.tag_material_center_banner);
            }
            // Reassigned on every bind, so a recycled view's click reports the banner it currently
            // shows.
            holder.entity = banners.get(position);

            if (null != imageLoader) {
                imageLoader.loadImage(holder.entity.getThumbUrl(), holder.imageView);
            }

            return convertView;

        }

        private class BannerItemHolder {

            ImageView imageView;
            BannerEntity entity;

            public BannerItemHolder(Context context) {
                imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // One listener per holder; it reads entity at click time rather than when it is
                // created.
                imageView.setOnClickListener(new BannerClickListener());
            }

            private class BannerClickListener implements View.OnClickListener {
                @Override
                public void onClick(View v) {
                    if (null != entity && null != listener) {
                        listener.onBannerClick(entity);
                    }
                }
            }
        }

    }

    /**
     * onBannerSelected receives the banner id as a string, and onBannerClick receives the entity
     * that was tapped.
     */
    public interface BannerListener {
        void onBannerClick(BannerEntity bannerEntity);

        void onBannerSelected(String materialId);
    }
}
