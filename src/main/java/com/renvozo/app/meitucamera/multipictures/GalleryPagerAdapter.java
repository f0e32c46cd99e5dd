/*
 * Shows one page per PhotoInfoBean in a ViewPager, each page a FrameLayout holding a zoomable
 * TouchImageView beneath a TagDragLayout for draggable tags. instantiateItem builds a page and
 * loads its processed image through loadImage. loadImage sizes the request from the file's bounds
 * and the screen, then hands it to an ImageTarget that sets the drawable and lays out the page's
 * tags from tagInfos. setPrimaryItem records the shown page's image and tag layout in currentView
 * and currentTagLayout, which the public tag, bubble and bitmap methods act on; until then they
 * return null or do nothing. A long press swaps the page to its source image while held and back
 * to the processed image on release.
 */
package com.renvozo.app.meitucamera.multipictures;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.renvozo.album2.multiPic.PhotoInfoBean;
import com.renvozo.album2.util.TouchImageView;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.bean.ResultPageEditNotifyBean;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import com.renvozo.meitupic.framework.widget.TagDragLayout;
import com.renvozo.mtcommunity.common.bean.TagBean;
import com.renvozo.mtcommunity.common.bean.TagInfo;

import java.util.ArrayList;
import java.util.List;

import logging.Logger2;

import app.album.adapter2.BasePagerAdapter;

import frame.GlideRequestsFactory;
import frame.ImageRequest;

import org.greenrobot.eventbus.EventBus;

public class GalleryPagerAdapter extends BasePagerAdapter<PhotoInfoBean> {

    /**
     * Compared with each ImageTarget's page position, so only a load finishing for this position
     * posts the edit notification event; set by setCurrentPosition, not by setPrimaryItem.
     */
    private int currentPosition = 0;
    /**
     * Applied to the current page by setShowBubble and displayImage; loadImage sets the view's
     * bubble flag from its own isOriginal argument instead of this field.
     */
    private boolean showBubble = true;
    /**
     * Read only when a page is built, so changing it affects pages instantiated afterwards;
     * existing pages keep the tap listener they were given.
     */
    private boolean tagsEnabled = true;
    /**
     * Keyed by page position. Entries are removed in destroyItem, so resetAllPages resets only
     * views that are still attached.
     */
    private SparseArray<TouchImageView> pageViews = new SparseArray<>();
    /**
     * The primary page's image view, always a TouchImageView, so the casts in the bubble methods
     * hold.
     */
    private ImageView currentView;
    /**
     * First TagDragLayout child of the primary page; addTag and getTagBeans act on it.
     */
    private TagDragLayout currentTagLayout;
    /**
     * One TagInfo per page position, read by updateTags; setTagInfos refills this same list object
     * rather than replacing it.
     */
    private ArrayList<TagInfo> tagInfos;
    private boolean needsRefresh;//set by markNeedsRefresh()

    public GalleryPagerAdapter(ArrayList<TagInfo> tagInfos) {
        super();
        this.tagInfos = tagInfos;
    }

    /**
     * 添加tag
     *
     * @param bean tag bean
     */
    public void addTag(TagBean bean) {
        if (currentTagLayout != null) {
            currentTagLayout.addTag(bean);
        }
    }

    /**
     * 重置彩蛋
     */
    public void resetBubble() {
        if (currentView != null) {
            ((TouchImageView) currentView).clearBubble();
        }
    }

    /**
     * 获取彩蛋
     *
     * @return 彩蛋bitamp
     */
    public Bitmap getBubbleBitmap2() {
        if (currentView == null) {
            return null;
        }
        return ((TouchImageView) currentView).getBubbleBitmap();
    }

    /**
     * 获取当前bitmap
     *
     * @return 当前bitmap
     */
    @Nullable
    public Bitmap getCurrentBitmap() {
        if (currentView != null) {
            Drawable drawable = currentView.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
        }
        return null;
    }

    /**
     * 获取，tag
     *
     * @return tag列表
     */
    public List<TagBean> getTagBeans() {
        if (currentTagLayout != null) {
            return currentTagLayout.getTagList();
        }
        return null;
    }

    /**
     * 设置当前选中项
     *
     * @param container viewpager
     * @param position  当前position
     * @param object    当前view
     */
    @Override
    public void setPrimaryItem(@NonNull final ViewGroup container, int position, @NonNull Object object) {
        ImageView imageView = ((View) object).findViewById(R.id.touch_imageview);
        currentView = imageView;
        // The bubble is loaded from the source path only when the view has none yet, so returning
        // to a page does not reload it on each setPrimaryItem call.
        if (((TouchImageView) currentView).getBubbleBitmap() == null) {
            displayImage(this.items.get(position).srcPath);
        }

        // The object is the FrameLayout from instantiateItem; the loop keeps its first
        // TagDragLayout child.
        for (int i = 0; i < ((ViewGroup) object).getChildCount(); i++) {
            if (((ViewGroup) object).getChildAt(i) instanceof TagDragLayout) {
                currentTagLayout = (TagDragLayout) ((ViewGroup) object).getChildAt(i);
                break;
            }
        }
        super.setPrimaryItem(container, position, object);
    }

    public ArrayList<TagInfo> getTagInfos() {
        return this.tagInfos;
    }

    /**
     * 设置当前position
     *
     * @param currentPosition 设置当前position
     */
    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    /**
     * 能否添加tag
     *
     * @param tagsEnabled true 可以添加，false 不能添加
     */
    public void setTagsEnabled(boolean tagsEnabled) {
        this.tagsEnabled = tagsEnabled;
    }

    /**
     * 设置标签
     *
     * @param tagInfos tag列表
     */
    public void setTagInfos(List<TagInfo> tagInfos) {
        // If either list is null nothing changes, so an adapter built with a null list never
        // receives tags here; anyone holding the list from getTagInfos sees the new contents.
        if (this.tagInfos != null && tagInfos != null) {
            this.tagInfos.clear();
            this.tagInfos.addAll(tagInfos);
        }
    }

    public void markNeedsRefresh(){
        this.needsRefresh = true;
    }

    /**
     * 重置所有页面
     */
    public void resetAllPages() {
        if (pageViews != null) {
            for (int i = 0; i < pageViews.size(); i++) {
                pageViews.valueAt(i).resetState();
            }
        }
    }

    /**
     * 移除页面
     *
     * @param container viewpager
     * @param position  当前position
     * @param object    当前view
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
        // The entry is removed only if it still points at this page's image view, so a newer page
        // already stored at the same position is kept.
        if (pageViews.get(position) == ((View) object).findViewById(R.id.touch_imageview)) {
            pageViews.remove(position);
        }
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all pages, which
        // reloads each image and its tags.
        return POSITION_NONE;
    }

    /**
     * 初始化数据
     *
     * @param container viewpager
     * @param position  当前position
     */
    @Override
    @NonNull
    public Object instantiateItem(@NonNull final ViewGroup container, final int position) {
        FrameLayout layout = new FrameLayout(container.getContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final TagDragLayout tagLayout = new TagDragLayout(container.getContext(), true);
        tagLayout.setIgnoreImageClick(true);
        layout.addView(tagLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final TouchImageView imageView = new TouchImageView(container.getContext());
        // The id lets setPrimaryItem and destroyItem find the image inside the page, and is also
        // the key under which loadImage stores the view's latest target.
        imageView.setId(R.id.touch_imageview);
        imageView.resetState();
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // With tags enabled a single tap adds a tag at the touch point; otherwise the tap does
        // nothing.
        if (tagsEnabled) {
            imageView.setOnSingleTapUpListener(tagLayout::addTagAtTouch);
        } else {
            imageView.setOnSingleTapUpListener(() -> doNothing());
        }

        imageView.setOnLongPressListener(new TouchImageView.OnLongPressListener() {
            @Override
            public void onLongPressUp() {
                Logger2.debug("GalleryPagerAdapter", "long press up");
                // Release reloads the processed image with tags and, once Glide reports it ready,
                // runs pauseTags.
                PhotoInfoBean srcBaseBean = items.get(position);
                final String loadPath = srcBaseBean.processedPath;
                loadImage(imageView, tagLayout, loadPath, position, true, false,new Runnable(){
                        @Override
                        public void run(){
                                pauseTags();
                        }

                }
            );
            }

            // Walks every page attached to the ViewPager, not only this one, and posts
            // pauseAllTags on each page's first TagDragLayout 150 ms later; each container child
            // is cast to ViewGroup, as the FrameLayouts from instantiateItem are.
            private void pauseTags() {
                for (int i = 0; i < ((ViewGroup) container).getChildCount(); i++) {
                    View view = ((ViewGroup) container).getChildAt(i);
                    for (int j = 0; j < ((ViewGroup) view).getChildCount(); j++) {
                        View child = ((ViewGroup) view).getChildAt(j);
                        if (child instanceof TagDragLayout) {
                            final TagDragLayout tagDragLayout = (TagDragLayout) child;
                            view.postDelayed(()-> tagDragLayout.pauseAllTags(), 150);
                            break;
                        }
                    }
                }
            }

            // Same walk as pauseTags, but resumes each page's tags immediately.
            private void resumeTags() {
                for (int i = 0; i < ((ViewGroup) container).getChildCount(); i++) {
                    View view = ((ViewGroup) container).getChildAt(i);
                    for (int j = 0; j < ((ViewGroup) view).getChildCount(); j++) {
                        View child = ((ViewGroup) view).getChildAt(j);
                        if (child instanceof TagDragLayout) {
                            ((TagDragLayout) child).resumeAllTags();
                            break;
                        }
                    }
                }
            }

            @Override
            public void onLongPressDown() {
                Logger2.debug("GalleryPagerAdapter", "long press down");
                // Press-down resumes tags on every page, then shows the unprocessed source image
                // with the bubble hidden and without re-laying tags.
                PhotoInfoBean srcBaseBean = items.get(position);
                final String loadSrcPath = srcBaseBean.srcPath;
                resumeTags();
                loadImage(imageView, tagLayout, loadSrcPath, position, false, true,null);
            }
        }
       );

                // Either branch loads the processed image with tags; the else branch also clears
                // needsRefresh, so only the first page built after markNeedsRefresh sees it set.
                String loadPath = this.items.get(position).processedPath;
                if (!needsRefresh) {
                    loadImage(imageView, tagLayout, loadPath, position, true, false,null);
                } else {
                    needsRefresh = false;
                    loadImage(imageView, tagLayout, loadPath, position, true, false,null);
        }
        // Index 0 places the image below the tag layout added earlier, so tags draw on top.
        layout.addView(imageView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        container.addView(layout);
        // Overwrites any earlier entry for this position.
        pageViews.put(position, imageView);
        return layout;
    }

    private static void doNothing() {
    }

    /**
     * check view 是否属于 object
     *
     * @param view   view
     * @param object 当前数据
     * @return view 是否属于 object
     */
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * 加载图片
     *
     * @param imageView  Touch image view
     * @param tagLayout  tagLayout
     * @param path       图片路径
     * @param position   当前view页面
     * @param applyTags  为添加的tags
     * @param isOriginal 是否原图，原图不显示气泡
     * @param analyzeImageSize 加载完成回调
     */
    @SuppressLint("CheckResult")
    private void loadImage(final TouchImageView imageView, final TagDragLayout tagLayout, String path, final int position, final boolean applyTags, boolean isOriginal, Runnable analyzeImageSize) {
        // Source images never show the bubble; processed ones may.
        imageView.setNeedShowBubble(!isOriginal);

        // 只在未结束的 Activity 中加载
        Context context = imageView.getContext();
        // The load is skipped when the view's context is not an Activity or the Activity is
        // finishing or destroyed; the bubble flag set above still stands.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) {
            return;
        }

        // With skipMemoryCache below, both disk and memory caches are bypassed, so a file
        // rewritten at the same path is read afresh on each call.
        ImageRequest<Drawable> request = GlideRequestsFactory.with(imageView.getContext()).load(path).diskCacheStrategy(DiskCacheStrategy.NONE);
        Drawable drawable = imageView.getDrawable();
        Bitmap bitmap = null;
        // The view's current bitmap serves as placeholder and error image so the page keeps its
        // picture during a swap; a recycled bitmap falls back to the empty-photo resource.
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && (bitmap.isRecycled())) {
                bitmap = null;
            }
        }
        if (bitmap != null) {
            request = request.placeholder(drawable).error(drawable);
        } else {
            request = request.placeholder(R.drawable.ic_gallery_empty_photo_big).error(R.drawable.ic_gallery_empty_photo_big);
        }
        request = request.skipMemoryCache(true);

        // Reads only the file header for width and height; no pixels are decoded.
        int[] srcSize = getImageSize(path);

        int width = ScreenInfo.getInstance().getLongSide();
        int height = ScreenInfo.getInstance().getShortSide();

        // The short side goes in as maxWidth and the long side as maxHeight, so the box is
        // portrait. Example: 4000x3000 on a 1920x1080 screen gives ratios 4000/1080≈3.70 and
        // 3000/1920≈1.56, so the target is 1080x810.
        int[] realSize = calculateScaledSize(srcSize[0], srcSize[1], height, width);

        // 0x0 bounds give a 0/0 NaN ratio, which casts to 0, so the load is abandoned rather than
        // given an empty target size.
        if (realSize[0] == 0 || realSize[1] == 0) {
            return;
        }

        ImageTarget target = new ImageTarget(imageView, position, tagLayout, applyTags, realSize[0], realSize[1]);
        // Both callbacks return false so the target's own callbacks still run; the Runnable fires
        // only on success, before the target sets the drawable.
        request.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                        Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model,
                                           Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (analyzeImageSize != null) {
                    analyzeImageSize.run();
                }
                return false;
            }
        });
        // Only the latest target for this view may update it.
        imageView.setTag(R.id.touch_imageview, target);
        request.into(target);
        // Resumes any paused requests for this context and its children so the new load is not
        // left waiting.
        Glide.with(imageView.getContext()).resumeRequestsRecursive();
    }

    /**
     * 该函数只做了高宽缩放，并没有对原图进行裁剪
     */
    private int[] calculateScaledSize(int srcWidth, int srcHeight, int maxWidth, int maxHeight) {
        int[] result = new int[2];
        // Dividing both sides by the larger ratio makes one side equal its limit and the other fit
        // inside; a ratio below 1 scales small images up, e.g. 540x960 in 1080x1920 gives 0.5 and
        // so 1080x1920.
        float maxRatio = Math.max(((float) srcWidth) / ((float) maxWidth), ((float) srcHeight) / ((float) maxHeight));

        result[0] = (int) (srcWidth / maxRatio);
        result[1] = (int) (srcHeight / maxRatio);

        return result;
    }

    @NonNull
    private static int[] getImageSize(final String str) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight in opts.
        BitmapFactory.decodeFile(str, opts);
        return new int[]{opts.outWidth, opts.outHeight};
    }

    /**
     * 设置气泡是否展示
     *
     * @param showBubble true 展示，false 不可展示
     */
    public void setShowBubble(boolean showBubble) {
        this.showBubble = showBubble;
        if (currentView != null) {
            ((TouchImageView) currentView).setNeedShowBubble(this.showBubble);
        }
    }

    /**
     * 加载图片
     */
    public void displayImage(String path) {
        // Uses the showBubble field, unlike loadImage.
        if (currentView != null) {
            ((TouchImageView) currentView).setNeedShowBubble(showBubble);
            ((TouchImageView) currentView).loadBubbleBitmap(path);
        }
    }

    /**
     * Sized to the scaled width and height; each callback first checks it is still the view's
     * latest target, so a load superseded by a later long press cannot overwrite the newer image
     * or its tags.
     */
    private class ImageTarget extends SimpleTarget<Drawable> {

        private TouchImageView imageView;
        private int position;
        private TagDragLayout tagLayout;
        private boolean shouldUpdateTags;

        ImageTarget(TouchImageView imageView, int position,
                    TagDragLayout tagLayout, boolean tagsShouldUpdate, int width, int height) {
            super(width, height);
            this.position = position;
            this.tagLayout = tagLayout;
            this.shouldUpdateTags = tagsShouldUpdate;
            this.imageView = imageView;
        }

        @Override
        public void onLoadStarted(@Nullable Drawable placeholder) {
            if (placeholder != null && imageView.getTag(R.id.touch_imageview) == this) {
                imageView.setImageDrawable(placeholder);
            }
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            if (errorDrawable != null && imageView.getTag(R.id.touch_imageview) == this) {
                imageView.setImageDrawable(errorDrawable);
            }
        }

        @Override
        public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable>
                transition) {
            if (imageView.getTag(R.id.touch_imageview) != this) {
                return;
            }
            // Only the page matching currentPosition notifies listeners.
            if (currentPosition == this.position) {
                EventBus.getDefault().post(new ResultPageEditNotifyBean());
            }
            // Tags are laid out against the loaded drawable's intrinsic width and height.
            if (shouldUpdateTags) {
                updateTags(tagLayout, position, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
            imageView.setImageDrawable(drawable);
        }
    }

    private void updateTags(TagDragLayout tagDragLayout, int position, int width, int height) {
        try {
            // A null list, an out-of-range position or a null entry passes null on to the layout;
            // any exception is logged rather than thrown.
            List<TagBean> tagBean = tagInfos != null && position < tagInfos.size() && tagInfos.get(position) != null ? tagInfos.get(position).getList() : null;
            tagDragLayout.updateTags(tagBean, width, height);
        } catch (Exception e) {
            Logger2.error("updateTags e = " + e);
        }
    }

}
