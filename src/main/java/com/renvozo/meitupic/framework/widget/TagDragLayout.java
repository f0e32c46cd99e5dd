/*
 * Shows text tags over an image that is scaled to fit and centred in this view. Each tag's anchor
 * is kept as a 0–1 ratio of the image rect, so tags can be rebuilt after size or orientation
 * changes. Child 0 is a background ImageView, and every loop over children stops at index 1 so it
 * is skipped. A one-shot layout-change listener per tag turns the ratios into pixel margins, then
 * posts follow-up passes that flip or shrink the tag text. In drag mode, a ViewDragHelper callback
 * keeps tags on the image, shows a delete icon, and writes new ratios back to the TagBean on
 * release, while a tap on the image opens tag search so that addTag can place the chosen tag.
 */
package com.renvozo.meitupic.framework.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import app.bridge.CommunityLauncher;

import com.renvozo.framework.R;
import com.renvozo.mtcommunity.common.bean.TagBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import toast.ToastUtil;

/**
 * Tag overlay built on FrameLayout; tag positions are driven by FrameLayout margins and gravity,
 * which are rewritten whenever a tag is moved so that a later layout pass keeps it in place.
 */
@SuppressLint("ClickableViewAccessibility")
public class TagDragLayout extends FrameLayout {
    /**
     * Only created by the drag-enabled constructor; the attribute constructor leaves it null, and
     * touch handling checks for null before use.
     */
    private final ViewDragHelper dragHelper;
    /**
     * List shared with callers through getTagList and replaced by reference in updateTags; adds
     * and removes done here act on that same list object.
     */
    private List<TagBean> tagList;
    /**
     * Selects the mode: true routes touches to the drag helper, false makes visible tags clickable
     * through tagClickListener instead.
     */
    private boolean dragEnabled;

    private OnTagClickListener clickTagListener;
    private OnTagCountChangeListener tagCountListener;
    /**
     * Read in DragCallback.tryCaptureView: when true only TagView children can be captured, so
     * taps on the background image never reach addTagAtTouch.
     */
    private boolean ignoreImageClick;
    /**
     * Orientation used by the last full updateTags pass; it starts at -1, so the first call can
     * never take the no-change shortcut on orientation alone.
     */
    private int cachedOrientation = -1;
    /**
     * Size recorded by the most recent tag layout listener; updateTags compares the image rect at
     * this size with the rect at the current size to decide whether tags must be rebuilt.
     */
    private int[] lastLayoutSize;

    /**
     * 原始图片尺寸, 跟随标签列表一同更新
     */
    private int sourceWidth;
    private int sourceHeight;

    /**
     * 标签删除图标
     */
    private ImageView deleteIcon;
    /**
     * 最近一次触摸事件
     */
    private MotionEvent lastTouchEvent;
    /**
     * 记录点击图片选择标签的的位置坐标, null表示点击区域不在图片上, 坐标值为比例值(0~1)
     */
    private float[] dropPosition;
    /**
     * 是否拦截拖动事件
     */
    private boolean touchInterceptActive;
    /**
     * 标签是否被主动隐藏
     */
    private boolean tagsHidden;
    /**
     * 屏幕方向及其是否发生变化
     */
    private volatile boolean orientationChanged;
    private volatile int orientation;

    /**
     * Created during instance initialisation, before any constructor body runs, so showTag and
     * showAllTags can rely on it being non-null.
     */
    private View.OnClickListener tagClickListener = this::notifyTagClicked;

    /**
     * Builds a drag-capable or click-only layout; the background ImageView is added first so that
     * it always sits at child index 0.
     */
    public TagDragLayout(@NonNull Context context, boolean dragEnabled) {
        super(context);
        this.dragCallback = new DragCallback();
        this.dragEnabled = dragEnabled;
        // With dragEnabled false there is no helper, which makes onInterceptTouchEvent and
        // onTouchEvent return false right away.
        this.dragHelper = dragEnabled ? ViewDragHelper.create(this, dragCallback) : null;
        this.orientation = getResources().getConfiguration().orientation;
        /*
         * add canvas background image view
         */
        addView(new ImageView(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * 手指离开标签时判断是否需要移除标签
     *
     * @param tagView 该手指离开的标签
     * @return 是否删除标签
     */
    private boolean removeTagIfInDeleteArea(View tagView) {
        // Needs the icon to be attached and a recorded touch; the decision uses the finger
        // position from the latest touch event, not the tag's bounds.
        if (deleteIcon == null || deleteIcon.getParent() == null || lastTouchEvent == null) {
            return false;
        }
        if (isPointInDeleteIcon((int) lastTouchEvent.getX(), (int) lastTouchEvent.getY())) {
            TagState tagState = (TagState) tagView.getTag();
            if (tagState.tagBean != null) {
                // The bean is removed from tagList by equals, and the listener is then told the
                // new count before the view itself is detached.
                tagList.remove(tagState.tagBean);
            }
            // 通知更改标签列表
            if (tagCountListener != null) {
                tagCountListener.onTagCountChanged(tagList.size());
            }
            // Once the view is removed, the child indices after it shift down by one, which keeps
            // them in step with the shortened tagList.
            removeView(tagView);
            return true;
        }
        return false;
    }

    /**
     * 移除标签时隐藏删除图标
     */
    private void removeDeleteIcon() {
        if (deleteIcon == null) {
            return;
        }
        removeView(deleteIcon);
    }

    /**
     * 根据view尺寸计算图片显示区域
     *
     * @param imageWidth  图片原始宽度
     * @param imageHeight 图片原始高度
     * @param actualSize  view尺寸(宽, 高)
     * @return 图片显示区域
     */
    private Rect computeImageRectFor(float imageWidth, float imageHeight, int[] actualSize) {
        // actualSize is {width, height}, as returned by getCurrentSize or stored in
        // lastLayoutSize.
        return fitImageRect(imageWidth, imageHeight, actualSize[0], actualSize[1]);
    }

    /**
     * 检查两个标签列表是否相同
     */
    private boolean isSameTagList(List<TagBean> lastTags, List<TagBean> tags) {
        // Null and empty are treated as the same value, so comparing null with an empty list
        // counts as no change and does not trigger a rebuild.
        boolean isEmpty1 = lastTags == null || lastTags.isEmpty();
        boolean isEmpty2 = tags == null || tags.isEmpty();
        // 只要有其中一个为null或空, 而不是均为null或空, 则跟普通列表比较时就不相等了
        if (isEmpty1 ^ isEmpty2) {
            return false;
        }
        // 若均为null或空则相等
        if (isEmpty1 && isEmpty2) {
            return true;
        }

        // Both lists are non-empty here, so this relies on element-wise List.equals and therefore
        // on TagBean.equals.
        return lastTags.equals(tags);
    }

    /**
     * 点击是否在删除标签区域上
     *
     * @param x 点击位置x坐标
     * @param y 点击位置y坐标
     * @return 是否在删除标签区域上
     */
    private boolean isPointInDeleteIcon(int x, int y) {
        if (null == deleteIcon || deleteIcon.getParent() == null) {
            return false;
        }
        // 判断是否在删除标签区域
        Rect rect = new Rect(deleteIcon.getLeft(), deleteIcon.getTop(), deleteIcon.getRight(), deleteIcon.getBottom());
        // Uses the icon's layout bounds, so the scale-up animation on the icon does not enlarge
        // the area that is hit-tested.
        return rect.contains(x, y);
    }

    private void notifyTagClicked(View tagView) {
        if (clickTagListener != null) {
            // Every tag view carries a TagState in its view tag, set in addTagView, so this cast
            // holds for any view that addTagView created.
            TagState tagState = (TagState) tagView.getTag();
            clickTagListener.onTagClick(tagView, tagState.tagBean);
        }
    }

    /**
     * 重置标签以原有方向布局
     */
    private void resetTagState(TagView tagView) {
        // Delegates entirely to TagView.flipTextSide; the drag callback calls this when a press on
        // a tag moves less than the touch slop.
        tagView.flipTextSide();
    }

    /**
     * 展示标签
     *
     * @param tagView 待展示的标签
     */
    private void showTag(TagView tagView) {
        // While hideAllTags is in effect, tags that finish layout stay invisible until showAllTags
        // clears the flag.
        if (tagsHidden) {
            return;
        }
        tagView.setVisibility(View.VISIBLE);
        // In drag mode, clicks are not wired here because the drag helper consumes the touch
        // stream.
        if (!dragEnabled) {
            tagView.setOnClickListener(tagClickListener);
        }
    }

    /**
     * 拖动标签时显示删除图标
     */
    private void addDeleteIcon() {
        if (deleteIcon == null) {
            // The icon is created lazily once and reused for every drag; the block below removes
            // it from any previous parent before it is added again.
            deleteIcon = new ImageView(getContext());
            deleteIcon.setImageResource(R.drawable.meitu_app__tag_delete_ic);
        }
        if (deleteIcon.getParent() != null) {
            ((ViewGroup) deleteIcon.getParent()).removeView(deleteIcon);
        }

        LayoutParams deleteIconLayoutParams = null;
        // Needs the source image size to be set already; the icon is placed relative to the fitted
        // image rect, not to the view.
        Rect imageRect = getImageRect();
        int deleteIconWidthAndHeight = getResources().getDimensionPixelSize(R.dimen.meitu_app__add_tag_delete_size);
        deleteIconLayoutParams = new LayoutParams(deleteIconWidthAndHeight, deleteIconWidthAndHeight);
        deleteIconLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // The gap below the icon scales with the shown image height; for example an image rect
        // 1000 px tall gives 40.8, which is cast to 40 px.
        float bottomDistance = 0.0408f * imageRect.height();
        // Gravity is bottom, so the margin first lifts the icon to the image's bottom edge (view
        // height minus rect bottom) and then adds the proportional gap.
        deleteIconLayoutParams.bottomMargin = getHeight() - imageRect.bottom + (int) bottomDistance;
        // Inserted just below the last child in drawing order; the dragged tag is kept visible
        // above it by the elevation set in setViewFront.
        addView(deleteIcon, getChildCount() - 1, deleteIconLayoutParams);
    }

    /**
     * Requires the view to be attached, because the parent is cast to ViewGroup without a check.
     */
    private int[] getCurrentSize() {
        // 获取当前尺寸
        int width = getWidth();
        int height = getHeight();

        // A fixed parent height takes priority over this view's own height, which may still be 0
        // before the first layout.
        if (((ViewGroup) getParent()).getLayoutParams().height > 0) {
            // 父容器已指定高度时以其为准
            height = ((ViewGroup) getParent()).getLayoutParams().height;
            if (width == 0) { // 尚未布局时以屏幕宽度代替
                width = getResources().getDisplayMetrics().widthPixels;
            }
        }
        return new int[]{width, height};
    }

    /**
     * 获得图片显示区域, 该值为比例值*图片宽度高度, 图片位于居中位置
     *
     * @return 图片显示区域
     */
    private Rect getImageRect() {
        // Combines the stored source size with the current view size; for the fit arithmetic, see
        // fitImageRect.
        return computeImageRectFor(sourceWidth, sourceHeight, getCurrentSize());
    }

    /**
     * Setting elevation makes the dragged tag draw above its siblings and the delete icon;
     * layoutAllTags resets it to 0.
     */
    @SuppressLint("ObsoleteSdkInt")
    private void setViewFront(View view) {
        // set elevation so view displays on the top
        view.setElevation(1f);
    }

    private void addTagView(TagBean tagBean, boolean notifyListener, boolean checkHasInited) {
        // New tags start invisible and become visible only once their layout listener has placed
        // them on the image.
        final TagView tagView = new TagView(getContext(), tagBean.tagName);
        tagView.setVisibility(View.INVISIBLE);
        // The TagState holds the bean and the orientation at creation time; later code reads the
        // bean back through getTag.
        tagView.setTag(new TagState(tagBean, orientation));
        if (notifyListener) {
            // 记录新增标签并通知数量变化
            if (tagList == null) {
                tagList = new ArrayList<>();
            }
            tagList.add(tagBean);
            if (tagCountListener != null) {
                tagCountListener.onTagCountChanged(tagList.size());
            }
        }
        // The -1080 right margin on a START-gravity tag gives FrameLayout more width to measure
        // the wrap-content tag in, because negative margins add to the space available to the
        // child.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // remove tag outside image in layout phase
        layoutParams.rightMargin = -1080;
        // The listener is attached before addView, so the first layout of the new view runs it and
        // converts the bean's ratios into margins.
        attachLayoutListener(tagView, checkHasInited);
        addView(tagView, layoutParams);
    }

    private void adjustTagTextWidth(TagView tagView) {
        // Reads and changes the LayoutParams directly; callers must request a layout afterwards
        // for the new margins to take effect.
        LayoutParams tagLayoutParams = (LayoutParams) tagView.getLayoutParams();
        int textMinWidth = tagView.getTextMinWidth();

        // With text on the left the tag is anchored by rightMargin (END gravity), so its width
        // grows toward the parent's left edge.
        if (tagView.isTextOnLeft()) {
            if ((tagLayoutParams.rightMargin + tagView.getWidth() > getWidth())) {
                // The text is shrunk by the amount of overflow; for example a parent 1080 wide,
                // rightMargin 900 and tag width 300 overflow by 120, so a text width of 250
                // becomes 130.
                int textWidth = tagView.getTextWidth() - (tagLayoutParams.rightMargin + tagView.getWidth() - getWidth());
                if (textWidth >= textMinWidth) {
                    tagView.setTextWidth(textWidth);
                } else {
                    tagView.setTextWidth(textMinWidth);
                    // If the text would drop below its minimum width, the minimum is kept and the
                    // margin is pulled back so that minimum text plus the vertex fits exactly.
                    tagLayoutParams.rightMargin = getWidth() - textMinWidth - TagView.getVertexLayoutWidth(getContext());
                }
            } else if (tagView.isTextEllipsized()) {
                // 图片边界被拉大, 取消标签文本的省略号
                int textWidth = getWidth() - tagLayoutParams.rightMargin - TagView.getVertexLayoutWidth(getContext());
                // Only runs when the text is currently ellipsized; the full text width is restored
                // if it fits in the space that is now free.
                if (tagView.getTextFullWidth() <= textWidth) {
                    tagView.setTextWidth(tagView.getTextFullWidth());
                } else {
                    if (textWidth >= textMinWidth) {
                        tagView.setTextWidth(textWidth);
                    } else {
                        tagView.setTextWidth(textMinWidth);
                        // The margin is reduced by the shortfall, so the minimum-width text still
                        // ends at the parent's edge.
                        tagLayoutParams.rightMargin -= (textMinWidth - textWidth);
                    }
                }
            }
        } else {
            // Mirror of the branch above for START gravity, where leftMargin locates the tag and
            // the text grows to the right.
            if ((tagLayoutParams.leftMargin + tagView.getWidth() > getWidth())) {
                int textWidth = tagView.getTextWidth() - (tagLayoutParams.leftMargin + tagView.getWidth() - getWidth());
                if (textWidth >= textMinWidth) {
                    tagView.setTextWidth(textWidth);
                } else {
                    tagView.setTextWidth(textMinWidth);
                    tagLayoutParams.leftMargin = getWidth() - textMinWidth - TagView.getVertexLayoutWidth(getContext());
                }
            } else if (tagView.isTextEllipsized()) {
                // 图片边界被拉大, 取消标签文本的省略号
                int textWidth = getWidth() - tagLayoutParams.leftMargin - TagView.getVertexLayoutWidth(getContext());
                if (tagView.getTextFullWidth() <= textWidth) {
                    tagView.setTextWidth(tagView.getTextFullWidth());
                } else {
                    if (textWidth >= textMinWidth) {
                        tagView.setTextWidth(textWidth);
                    } else {
                        tagView.setTextWidth(textMinWidth);
                        tagLayoutParams.leftMargin -= (textMinWidth - textWidth);
                    }
                }
            }
        }
    }

    private void attachLayoutListener(TagView tagView, boolean checkHasInited) {
        TagState tagState = (TagState) tagView.getTag();
        TagLayoutListener tagLayoutListener = tagState.layoutListener;
        // One listener per TagState is reused across updates; only its restoring flag changes, so
        // re-attaching does not create a new one.
        if (tagLayoutListener == null) {
            tagState.layoutListener = new TagLayoutListener(checkHasInited);
        } else {
            tagLayoutListener.setRestoring(checkHasInited);
        }
        // The listener removes itself after a successful pass, so adding it here arms exactly one
        // positioning run for the next layout change.
        tagView.addOnLayoutChangeListener(tagState.layoutListener);
    }

    /**
     * 获得图片显示区域, 该值为比例值*图片宽度高度, 图片位于居中位置
     *
     * @param imageWidth  图片原始宽度
     * @param imageHeight 图片原始高度
     * @param viewWidth   view宽度
     * @param viewHeight  view高度
     * @return 图片显示区域
     */
    private Rect fitImageRect(float imageWidth, float imageHeight, float viewWidth, float viewHeight) {
        // Aspect-fit: the image is scaled by the smaller of the two ratios and centred, and the
        // leftover space becomes dx or dy on both sides.
        int dx = 0;
        int dy = 0;
        // No guard against a zero image size, so callers must not pass 0; updateTags returns early
        // in that case.
        float widthScale = viewWidth / imageWidth;
        float heightScale = viewHeight / imageHeight;
        // Example: an image 1000x500 in a 1080x1080 view gives widthScale 1.08 and heightScale
        // 2.16, so the height is letterboxed: drawn height 540, dy 270, and the rect is (0, 270,
        // 1080, 810).
        if (widthScale > heightScale) {
            // 图片高充满,宽不充满
            int imageDrawWidth = (int) (imageWidth * heightScale);
            dx = (int) ((viewWidth - imageDrawWidth) / 2.0f);
        } else if (widthScale < heightScale) {
            // 图片宽充满,高不充满
            int imageDrawHeight = (int) (imageHeight * widthScale);
            dy = (int) ((viewHeight - imageDrawHeight) / 2.0f);
        }
        // If the scales are equal, dx and dy stay 0 and the rect covers the whole view.
        return new Rect(dx, dy, (int) (viewWidth - dx), (int) (viewHeight - dy));
    }

    /**
     * 将所有标签的布局参数同步为当前位置, 并重置标签层级
     */
    @SuppressLint("ObsoleteSdkInt")
    private void layoutAllTags() {
        // Called when a drag starts and when it ends; it turns the offsets that ViewDragHelper
        // applied into margins, so a later layout pass does not snap tags back.
        for (int i = getChildCount() - 1; i >= 1; i--) {
            final View child = getChildAt(i);
            if (child instanceof TagView) {
                layoutTagView((TagView) child);
                /*
                 * reset tag elevation so view displays on the bottom of delete icon
                 */
                child.setElevation(0);
            }
        }
    }

    private void layoutTagView(final TagView tagView) {
        // 将标签的布局参数同步为当前位置
        LayoutParams layoutParams = (LayoutParams) tagView.getLayoutParams();
        if (layoutParams != null) {
            // The current top is copied into topMargin so that the vertical position survives the
            // next layout.
            layoutParams.topMargin = tagView.getTop();
            if (tagView.isTextOnLeft()) {
                // With text on the left, the tag is anchored at its right edge; the right edge is
                // the left edge plus the vertex width plus the current text width.
                layoutParams.gravity = Gravity.END;
                layoutParams.leftMargin = -1080;
                // Example: with parent width 1080, tag left 600, vertex 40 and text 200, right is
                // 840 and rightMargin becomes 240.
                int right = tagView.getLeft() + TagView.getVertexLayoutWidth(tagView.getContext()) + tagView.getTextWidth();
                layoutParams.rightMargin = getWidth() - right;
            } else {
                layoutParams.gravity = Gravity.START;
                // With text on the right, the tag is anchored at its left edge, and the left
                // offset is copied as is.
                layoutParams.leftMargin = tagView.getLeft();
                layoutParams.rightMargin = -1080;
            }
        }
    }

    public void hideAllTags() {
        // This also walks the delete icon if it is attached; the flag is set only when at least
        // one child is not GONE.
        for (int i = getChildCount() - 1; i >= 1; i--) {
            View tagView = getChildAt(i);
            if (tagView.getVisibility() != GONE) {
                // The flag also holds back tags that finish layout later, because showTag checks
                // it.
                tagsHidden = true;
                tagView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void addTagAtTouch() {
        // lastTouchEvent is set in onTouchEvent, so without any prior touch this does nothing.
        if (lastTouchEvent == null) {
            return;
        }
        // 限制添加标签数量
        if (tagList != null && tagList.size() >= 20) {
            ToastUtil.showResToast(R.string.meitu_app__add_tag_reach_max_tip);
            return;
        }

        // A touch outside the fitted image sets dropPosition to null, and addTag then falls back
        // to the centre.
        Rect rect = getImageRect();
        if (rect.contains((int) lastTouchEvent.getX(), (int) lastTouchEvent.getY())) {
            // 点击位置在标签和图片边距以内，则以当前点击位点为标签的中心位点
            Rect imgClickRect = new Rect(rect);
            // The inner rect is shrunk by half the vertex width horizontally and half the tag
            // height vertically, so a tag centred inside it stays fully on the image.
            imgClickRect.inset(TagView.getVertexLayoutWidth(getContext()) / 2, TagView.getTagHeight(getContext()) / 2);
            if (imgClickRect.contains((int) lastTouchEvent.getX(), (int) lastTouchEvent.getY())) {
                // The ratio is taken relative to the image rect; for example a touch at x 540 in a
                // rect from 0 to 1080 wide gives 0.5.
                dropPosition = new float[]{
                        (lastTouchEvent.getX() - rect.left + 0f) / rect.width(),
                        (lastTouchEvent.getY() - rect.top + 0f) / rect.height()
                };
            } else {
                // 如果点击位点在图片边界(图片边界点1/2标签范围)之外，则以图片边界位点为标签的中心点位点
                float posX = lastTouchEvent.getX();
                // Near the edges, the centre is clamped half a vertex in from the border; only the
                // axis that lies past the border is changed.
                if (posX > rect.right - TagView.getVertexLayoutWidth(getContext()) / 2f) {
                    posX = rect.right - TagView.getVertexLayoutWidth(getContext()) / 2f;
                } else if (posX < rect.left + TagView.getVertexLayoutWidth(getContext()) / 2f) {
                    posX = rect.left + TagView.getVertexLayoutWidth(getContext()) / 2f;
                }

                // Example: a rect from 0 to 1080 with a 40 px vertex clamps a touch at 1075 to
                // 1060, which gives x ≈ 0.981.
                float x = 1f * (posX - rect.left) / rect.width();

                float posY = lastTouchEvent.getY();
                if (posY > rect.bottom - TagView.getTagHeight(getContext()) / 2f) {
                    posY = rect.bottom - TagView.getTagHeight(getContext()) / 2f;
                } else if (posY < rect.top + TagView.getTagHeight(getContext()) / 2f) {
                    posY = rect.top + TagView.getTagHeight(getContext()) / 2f;
                }
                float y = 1f * (posY - rect.top) / rect.height();

                dropPosition = new float[]{
                        x,
                        y
                };
            }
        } else {
            // 在图片外无效区域
            dropPosition = null;
        }

        // Assumes the context is an Activity; the chosen tag is expected to come back through
        // addTag, which reads the dropPosition stored here.
        CommunityLauncher.openTagSearch((Activity) getContext());
    }

    /**
     * 按文本方向切换标签的对齐方式
     */
    void placeTagAtEdge(final TagView tagView) {
        // Switches the tag's anchor between right and left gravity for its current text side while
        // keeping the vertex in the same place.
        LayoutParams lp = (LayoutParams) tagView.getLayoutParams();
        if (tagView.isTextOnLeft()) {
            lp.gravity = Gravity.END;
            // leftMargin still holds the START-anchored position here; the text width is added
            // back so the text lies to the left of the unchanged vertex.
            int right = lp.leftMargin + TagView.getVertexLayoutWidth(tagView.getContext()) + tagView.getTextWidth();
            lp.rightMargin = getWidth() - right;
            lp.leftMargin = -1080;
            // Net rightMargin is the parent width minus leftMargin minus the vertex width; for
            // example 1080 − 600 − 40 gives 440.
            lp.rightMargin += tagView.getTextWidth();
        } else {
            lp.gravity = Gravity.START;
            int left = lp.rightMargin + TagView.getVertexLayoutWidth(tagView.getContext()) + tagView.getTextWidth();
            lp.leftMargin = getWidth() - left;
            lp.rightMargin = -1080;
            lp.leftMargin += tagView.getTextWidth();
        }
        // After changing the anchor, the text is clipped or re-expanded to fit the parent before
        // the posted relayout applies the margins.
        adjustTagTextWidth(tagView);
        // requestLayout is posted to the tag's queue rather than called directly, so it runs after
        // the current pass.
        tagView.post(() -> tagView.requestLayout());
    }

    public void showAllTags() {
        // Clears tagsHidden and makes every non-GONE child visible, including the delete icon if
        // it is attached.
        for (int i = getChildCount() - 1; i >= 1; i--) {
            View tagView = getChildAt(i);
            if (tagView.getVisibility() != GONE) {
                tagsHidden = false;
                tagView.setVisibility(View.VISIBLE);
                // The click listener is set again in click mode, matching what showTag does for
                // newly placed tags.
                if (!dragEnabled) {
                    tagView.setOnClickListener(tagClickListener);
                }
            }
        }
    }

    public void pauseAllTags() {
        for (int i = getChildCount() - 1; i >= 1; i--) {
            // Only visible TagView children are affected; hidden, GONE or non-tag children are
            // skipped.
            if (getChildAt(i) instanceof TagView && getChildAt(i).getVisibility() == View.VISIBLE) {
                ((TagView) getChildAt(i)).startDotAnimation();
            }
        }
    }

    public void resumeAllTags() {
        for (int i = getChildCount() - 1; i >= 1; i--) {
            // Each visible child is cast to TagView with no type check.
            if (getChildAt(i).getVisibility() == View.VISIBLE) {
                ((TagView) getChildAt(i)).stopDotAnimation();
            }
        }
    }

    public List<TagBean> getTagList() {
        // Returns the live list, not a copy; changes made by the caller affect this layout's
        // counts and comparisons.
        return tagList;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a real change is recorded; the flag is consumed on the next changed layout in
        // onLayout.
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            orientationChanged = true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!dragEnabled || dragHelper == null) {
            return false;
        }
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            dragHelper.cancel();
            return false;
        }
        // 仅在可捕获子视图时拦截后续事件
        View underView = dragHelper.findTopChildUnder((int) ev.getX(), (int) ev.getY());
        // Intercepts only when a child lies under the finger and the callback would capture it;
        // the result is stored for onTouchEvent.
        touchInterceptActive = underView != null && dragCallback.tryCaptureView(underView, ev.getPointerId(0));
        if (touchInterceptActive) {
            // Stops ancestors, such as a scrolling parent, from taking the rest of this gesture.
            requestDisallowInterceptTouchEvent(true);
        }
        return touchInterceptActive;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A rebuild needs both a changed layout and a pending orientation change, so that the new
        // view size is known before tags are placed again.
        if (changed && orientationChanged) {
            orientationChanged = false;
            // The same list is passed back in; because orientation no longer equals
            // cachedOrientation, updateTags does not take its no-change return.
            updateTags(tagList, sourceWidth, sourceHeight);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stored before any other check; the drag callbacks, addTagAtTouch and the delete-area
        // test all read coordinates from this event.
        lastTouchEvent = event;
        // Events are handled only after onInterceptTouchEvent found a capturable child; otherwise
        // the touch passes through.
        if (!dragEnabled || dragHelper == null || !touchInterceptActive) {
            return false;
        }
        // onViewCaptured runs inside this call, after lastTouchEvent is set, so its read of
        // lastTouchEvent is not null.
        dragHelper.processTouchEvent(event);
        return true;
    }

    /**
     * 编辑模式(添加标签)
     *
     * @param tag 标签
     */
    public void addTag(TagBean tag) {
        if (tag == null) {
            return;
        }
        // When dropPosition is set, this is the same array, so the jitter below changes it in
        // place before it is cleared.
        float[] random = dropPosition == null ? new float[]{0.5f, 0.5f} : dropPosition;
        try {
            for (int i = getChildCount() - 1; i >= 1; i--) {
                TagBean tagBean = ((TagState) getChildAt(i).getTag()).tagBean;
                // If any existing tag sits exactly at the centre, the new position is nudged by up
                // to ±0.1 on each axis so that two tags do not overlap.
                if (tagBean.x == 0.5f && tagBean.y == 0.5f) {
                    // 随机设置相同坐标，加入间距
                    random[0] += Math.random() * 0.1f * (Math.random() > 0.5 ? 1 : -1);
                    random[1] += Math.random() * 0.1f * (Math.random() > 0.5 ? 1 : -1);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The new bean is built from the chosen ratios; addTagView then appends it to tagList and
        // reports the new count.
        TagBean tagBean = new TagBean(tag, random[0], random[1], 0);
        addTagView(tagBean, true, false);
        // The tap position is used once; a later addTag without a new tap falls back to the
        // centre.
        dropPosition = null;
    }

    /**
     * 设置不响应图片点击事件, 但是可以响应标签点击事件
     */
    public void setIgnoreImageClick(boolean ignoreImageClick) {
        // Takes effect on the next tryCaptureView call.
        this.ignoreImageClick = ignoreImageClick;
    }

    public void setOnClickTagListener(OnTagClickListener clickTagListener) {
        this.clickTagListener = clickTagListener;
    }

    public void setOnTagCountChangeListener(OnTagCountChangeListener tagCountListener) {
        this.tagCountListener = tagCountListener;
    }

    /**
     * 更新标签列表及图片原始尺寸
     */
    public void updateTags(List<TagBean> newTagList, int imageWidth, int imageHeight) {
        // A zero dimension would divide by zero in fitImageRect, so the call is ignored until real
        // dimensions arrive.
        if (imageWidth == 0 || imageHeight == 0) {
            // 尚未取得图片尺寸
            return;
        }
        // Compares the rect for the new image at the current size with the rect for the old image
        // at the last layout size; before any tag has been laid out, lastLayoutSize is null and
        // this is false.
        boolean sameImageRect = lastLayoutSize != null && computeImageRectFor(imageWidth, imageHeight, getCurrentSize())
                .equals(computeImageRectFor(sourceWidth, sourceHeight, lastLayoutSize));
        // When the rect, list and orientation are all unchanged, the views are reused as they are
        // and only shown again.
        if (sameImageRect && isSameTagList(tagList, newTagList) && orientation == cachedOrientation) {
            // 无需更新
            if (tagList != null) {
                for (int i = 0; i < tagList.size(); i++) {
                    // Tag i lives at child i+1 because of the background image; this sets them
                    // visible without checking tagsHidden.
                    getChildAt(i + 1).setVisibility(View.VISIBLE);
                }
            }
            return;
        }
        sourceWidth = imageWidth;
        sourceHeight = imageHeight;
        cachedOrientation = orientation;
        /*
         * 隐藏多余标签
         */
        int cacheCount = getChildCount() - 1;
        // Surplus views are set GONE instead of removed, so a later longer list can reuse them.
        int newCount = newTagList == null ? 0 : newTagList.size();
        if (cacheCount > newCount) {
            // Example: with 5 cached tags and 3 new beans, children 4 and 5 are set GONE.
            for (int i = newCount + 1; i <= cacheCount; i++) {
                View childView = getChildAt(i);
                childView.setVisibility(View.GONE);
            }
        }
        // The caller's list replaces the old one by reference; no count notification is sent on
        // this path.
        tagList = newTagList;
        if (newTagList != null) {
            // Existing views are reused for the first min(new, cached) beans, and the remaining
            // beans get new views below.
            int minCount = Math.min(newCount, cacheCount);
            for (int i = 0; i < minCount; i++) {
                TagBean tagBean = newTagList.get(i);
                TagView tagView = (TagView) getChildAt(i + 1);
                /*
                    复用已有的标签视图展示新标签
                 */
                tagView.setVisibility(View.INVISIBLE);
                TagState tagState = (TagState) tagView.getTag();
                // The old bean, size and orientation are saved so the layout listener can tell
                // whether this layout pass needs a new placement.
                tagState.previousTag = tagState.tagBean;
                tagState.previousSize = tagState.size;
                tagState.previousOrientation = tagState.orientation;
                tagState.tagBean = tagBean;
                tagState.orientation = orientation;
                // restoring is true here, so settleTag shows the tag without checking for flip or
                // drift.
                attachLayoutListener(tagView, true);

                // Resetting the text to wrap content drops any width clamped for the previous bean
                // before the new text is measured.
                tagView.getTextView().getLayoutParams().width = LayoutParams.WRAP_CONTENT;
                tagView.getTextView().setText(tagBean.tagName);
            }

            for (int i = 0; i < newCount - cacheCount; i++) {
                // New views for the extra beans are appended with notify false, because tagList
                // already holds them.
                addTagView(newTagList.get(i + cacheCount), false, true);
            }
        }
    }

    public TagDragLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Inflated instances stay click-only: dragEnabled keeps its default false and dragCallback
        // stays null.
        dragHelper = null;
        orientation = getResources().getConfiguration().orientation;
        /*
         * add canvas background image view
         */
        addView(new ImageView(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Assigned only by the drag-enabled constructor; onInterceptTouchEvent uses it only after
     * checking dragEnabled.
     */
    private DragCallback dragCallback;

    public interface OnTagClickListener {
        void onTagClick(View tagView, TagBean tagBean);
    }

    public interface OnTagCountChangeListener {
        void onTagCountChanged(int count);
    }

    /**
     * Drag logic shared by tags and the background image: the image is captured so that taps on it
     * can be detected, but it never moves, while tags are clamped to the image and may be deleted
     * on release.
     */
    private class DragCallback extends ViewDragHelper.Callback {
        /**
         * 手指是否位于删除图标上
         */
        private boolean nearImage;
        /**
         * 拖动距离大于4/1滑动距离则为拖动
         */
        private int touchSlop = -1;
        /**
         * 点击时手指的坐标
         */
        private int[] downPosition;
        /**
         * 拖动完标签后需要布局标识位
         */
        private boolean needsRelayout;
        /**
         * 经过父容器拦截的水平偏移量暂存值
         */
        private int lastDx;
        /**
         * 经过父容器拦截的竖直偏移量暂存值
         */
        private int lastDy;
        /**
         * 拖动的总距离(额外忽略图片边界的偏移量, 这样松手后回退到边界的距离也被忽略)
         */
        private int totalMovement;

        /**
         * 取消拖动后标签以原有方向布局
         *
         * @param tagView 该手指离开的标签
         */
        private void resetTagState(TagView tagView) {
            // totalMovement is compared with a quarter of the system touch slop, so a press that
            // barely moves is treated as a tap on the tag.
            if (totalMovement < touchSlop) {
                // 拖动距离不够大, 应该取消拖动
                TagDragLayout.this.resetTagState(tagView);
            }
        }

        private void requestLayoutIfNeeded(View capturedTagView) {
            // Run only when a clamp step changed the text width, because the width change needs a
            // new measure pass.
            if (needsRelayout) {
                needsRelayout = false;
                capturedTagView.requestLayout();
            }
        }

        /**
         * The delete icon appears only once the drag has gone past the slop, so simple taps never
         * show it.
         */
        private void ensureDeleteIcon() {
            // 拖动激活, 则显示删除图标
            if (totalMovement >= touchSlop
                    && (deleteIcon == null || deleteIcon.getParent() == null)) {
                addDeleteIcon();
            }
        }

        private void updateTagPosition(TagView capturedTagView) {
            //更新拖动后的标签点坐标位置
            Rect rect = getImageRect();
            // Positions are stored as ratios of the current image rect, so they stay valid after
            // resizing.
            final TagBean capturedTag = ((TagState) capturedTagView.getTag()).tagBean;
            if (capturedTag == null) {
                return;
            }

            // y is the vertical centre; for example a top of 500, tag height 40 and rect top 270
            // with height 540 give (520 − 270) / 540 ≈ 0.463.
            capturedTag.y = (1f * (
                    capturedTagView.getTop() +
                            TagView.getTagHeight(getContext()) / 2f
                            - rect.top)
                    / rect.height());
            // x is the centre of the vertex, measured from the right edge when the text is on the
            // left and from the left edge otherwise.
            if (capturedTagView.isTextOnLeft()) {
                capturedTag.x = (1f * (
                        capturedTagView.getRight() - TagView.getVertexLayoutWidth(getContext()) / 2f
                                - rect.left)
                        / rect.width());
            } else {
                capturedTag.x = (1f * (
                        capturedTagView.getLeft() + TagView.getVertexLayoutWidth(getContext()) / 2f
                                - rect.left)
                        / rect.width());
            }
        }

        /**
         * Runs on each drag step; the returned value is the left edge ViewDragHelper will use, and
         * it may also resize the tag text.
         */
        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            /*
             * 图片
             */
            if (!(child instanceof TagView)) {
                // 记录偏移量, 图片本身不移动
                lastDx = dx;
                return 0;
            }
            // For TagView children the vertex is kept on the image and the tag inside this view,
            // and the text area grows or shrinks as needed.
            TagView capturedTagView = (TagView) child;
            // Recomputed on every step from the current size.
            Rect imageRect = getImageRect();
            // 水平向右会扩大文本区域, 直到文本消失
            if (dx > 0) {
                // Moving right with text on the right: only the vertex is clamped at the image's
                // right edge, and the text is clipped later if it spills past the view.
                if (!capturedTagView.isTextOnLeft()) {
                    // 文本在右侧, 限制标签点不超出图片右边界
                    int tagWidthWithText = TagView.getVertexLayoutWidth(getContext());
                    // Example: with the image right edge at 1080 and a 40 px vertex, left is
                    // clamped to at most 1040.
                    if (left + tagWidthWithText > imageRect.right) {
                        left = imageRect.right - tagWidthWithText;
                    }
                } else {
                    // 文本在左侧
                    int textWidthOnly = capturedTagView.getTextWidth();
                    // With text on the left, the whole tag (text plus vertex) must end at or
                    // before the image's right edge.
                    int tagWidthWithText = textWidthOnly + TagView.getVertexLayoutWidth(getContext());
                    int nextLeft = left;
                    if (nextLeft + tagWidthWithText > imageRect.right) {
                        // 将标签完全向右移动, 使得文本向图像边缘收缩
                        left = imageRect.right - tagWidthWithText;
                    }
                    // An ellipsized left-side text grows back as the tag moves right;
                    // textAreaRight is where the text's right edge will be.
                    if (capturedTagView.isTextEllipsized()) {
                        int textAreaRight = left + capturedTagView.getTextWidth();
                        // Example: left 100 and text 200 give textAreaRight 300; a full width of
                        // 400 sets the text to 300 and left to 0, while a full width of 250 sets
                        // the text to 250 and left to 50.
                        if (capturedTagView.getTextFullWidth() >= textAreaRight) {
                            // 向右拖动可以展开标签
                            capturedTagView.setTextWidth(textAreaRight);
                            left = 0;
                        } else {
                            // 标签文本框展开到不能再展开(占满显示区域), 只将其放在图片的最右边即可, 不扩大显示区域
                            capturedTagView.setTextWidth(capturedTagView.getTextFullWidth());
                            left = textAreaRight - capturedTagView.getTextFullWidth();
                        }
                        // The width was changed, so the tag must be measured again after
                        // onViewPositionChanged.
                        needsRelayout = true;
                    }
                }

                // The tag's right edge must stay inside the view whatever the text side.
                if (child.getWidth() + left > getWidth()) {
                    // 标签右边界超出父容器则调整
                    if (capturedTagView.isTextOnLeft()) {
                        // With text on the left, the whole tag is pushed back so its right edge
                        // meets the view's edge.
                        left = getWidth() - capturedTagView.getWidth();
                    } else {
                        // 文本在右侧, 收缩文本宽度以适应父容器
                        int realWidth = getWidth() - left - TagView.getVertexLayoutWidth(getContext());
                        // With text on the right, the text is shrunk to the remaining width while
                        // that still leaves the minimum width; otherwise it is kept at the minimum
                        // and the tag is stopped.
                        if (left < getWidth() - capturedTagView.getMinWidth()) {
                            capturedTagView.setTextWidth(realWidth);
                            needsRelayout = true;
                        } else {
                            capturedTagView.setTextWidth(capturedTagView.getTextMinWidth());
                            needsRelayout = true;
                            // The left edge is pinned so that the minimum-width tag ends exactly
                            // at the view's edge.
                            left = getWidth() - capturedTagView.getMinWidth();
                        }
                    }
                }
            } else if (dx < 0) { // 水平向左会缩小文本区域
                // Moving left with text on the left: the text's right edge, which is next to the
                // vertex, is not allowed past the image's left edge.
                if (capturedTagView.isTextOnLeft()) {
                    // 文本在左侧, 限制文本不超出图片左边界
                    if (left + capturedTagView.getTextWidth() < imageRect.left) {
                        // 将标签完全向左移动
                        left = imageRect.left - capturedTagView.getTextWidth();
                    }
                } else {
                    // 文本在右侧
                    if (left < imageRect.left) { // 左偏移小于图片左侧
                        // With text on the right, the vertex's left edge stops at the image's left
                        // edge.
                        left = imageRect.left;
                    }
                    // An ellipsized right-side text is widened to fill the space up to the view's
                    // right edge, never past its full width.
                    if (capturedTagView.isTextEllipsized()) {
                        // 按剩余空间调整标签文本框大小
                        int width = getWidth() - (TagView.getVertexLayoutWidth(getContext()) + left);
                        // Example: view width 1080, vertex 40 and left 700 leave 340, so the text
                        // becomes min(fullWidth, 340).
                        capturedTagView.setTextWidth(Math.min(capturedTagView.getTextFullWidth(), width));
                        needsRelayout = true;
                    }
                }

                // A negative left would push the tag out of the view; it is pinned at 0.
                if (left < 0) { // 左偏移小于父容器
                    // 移动到最左边后标签不能继续向左移动
                    if (capturedTagView.isTextOnLeft()) {
                        // 标签文本框继续缩小
                        capturedTagView.setTextWidth(Math.max(capturedTagView.getTextWidth() + left, capturedTagView.getTextMinWidth()));
                        // With text on the left, the overshoot is taken from the text instead,
                        // down to its minimum; for example text 200 with left −30 becomes 170.
                        needsRelayout = true;
                    }

                    left = 0;
                }
            }
            return left;
        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            // The background image never moves vertically; only dy is kept for the movement total.
            if (!(child instanceof TagView)) {
                lastDy = dy;
                return 0;
            }
            // Clamping only looks at the direction of motion, so a tag already outside the image
            // is not pulled back by movement away from that edge.
            Rect imageRect = getImageRect();
            // Moving down, the tag's bottom is kept at or above the image's bottom edge.
            if (dy > 0) {
                // 竖直向下
                if (top + child.getHeight() > imageRect.bottom) {
                    // 标签下边界超出图片下边界
                    top = imageRect.bottom - child.getHeight();
                }
            } else if (dy < 0) {
                // 竖直向上
                if (top < imageRect.top) {
                    // 上偏移小于图片上边界
                    top = imageRect.top;
                }
            }
            // Moving up, the tag's top is kept at or below the image's top edge.
            return top;
        }

        @Override
        public void onViewCaptured(@NonNull View capturedChildView, int activePointerId) {
            // Per-gesture state is reset on every capture, the image included, so earlier drags do
            // not count toward the slop.
            totalMovement = 0;
            nearImage = false;
            // The press position is recorded so that a release on the image can check how far the
            // finger went overall.
            downPosition = new int[]{(int) lastTouchEvent.getX(), (int) lastTouchEvent.getY()};

            // Capturing the image only starts tap detection; none of the tag preparation below
            // runs for it.
            if (!(capturedChildView instanceof TagView)) {
                return;
            }

            // Ancestors are kept from stealing the tag drag while the finger moves.
            requestDisallowInterceptTouchEvent(true);
            // All tags are frozen into their margins first, so moving one does not let a layout
            // shift the others.
            layoutAllTags();
            // The captured tag gets elevation so it draws above the other tags and the delete icon
            // while it is dragged.
            setViewFront(capturedChildView);
        }

        @Override
        public void onViewPositionChanged(@NonNull View child, int left, int top, int dx, int dy) {
            // For the image, the stored offsets are added to the movement total, because clamping
            // keeps the image itself at 0.
            if (!(child instanceof TagView)) {
                // 拖动达到一定长度才定为有效手势
                totalMovement += Math.hypot(lastDx, lastDy);
                return;
            }
            /*
             * 标签
             */
            totalMovement += Math.hypot(dx, dy);
            // The icon may appear partway through a drag, once the total passes the slop.
            ensureDeleteIcon();
            TagView capturedTagView = (TagView) child;
            // Writing margins on every move means a requestLayout triggered by a text resize keeps
            // the tag where the finger put it.
            layoutTagView(capturedTagView);
            // Only reacts when the finger crosses into or out of the delete icon.
            updateImageHighlight(child);
            // Must come after layoutTagView so the remeasure uses the margins just written.
            requestLayoutIfNeeded(child);
        }

        private void updateImageHighlight(View tag) {
            // 移动到删除图标上时缩放标签并放大图标
            if (lastTouchEvent == null) {
                return;
            }
            // Tests the finger position, not the tag's bounds, against the icon's layout rect.
            boolean check = isPointInDeleteIcon((int) lastTouchEvent.getX(), (int) lastTouchEvent.getY());
            // The XOR is true only when the state changes, so the animations start once per entry
            // or exit, not on every move.
            if (nearImage ^ check) {
                nearImage = check;
                // On entry, the tag is moved so its centre follows the finger, which is over the
                // icon.
                float offsetX = lastTouchEvent.getX() - (tag.getLeft() + tag.getRight()) / 2f;
                float offsetY = lastTouchEvent.getY() - (tag.getTop() + tag.getBottom()) / 2f;
                // On entry, the tag is scaled down to the icon's width; for example an icon 60 px
                // wide and a tag 300 px wide give 0.2. On exit, scale goes back to 1.
                float scale = nearImage ? 1f * deleteIcon.getWidth() / tag.getWidth() : 1f;
                offsetX = nearImage ? offsetX : 0f;
                offsetY = nearImage ? offsetY : 0f;
                tag.animate()
                        .scaleX(scale)
                        .scaleY(scale)
                        .translationX(offsetX)
                        .translationY(offsetY)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .start();
                // The icon grows to 1.2x while a tag hovers over it and returns to 1x when the tag
                // leaves.
                scale = nearImage ? 1.2f : 1f;
                deleteIcon.animate()
                        .scaleX(scale)
                        .scaleY(scale)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .start();
            }
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            // A release on the image counts as a tap only if both the total movement and the
            // straight distance from the press are under the slop.
            if (!(releasedChild instanceof TagView)) {
                if (downPosition != null) {
                    // The straight distance from press to release also catches cases where the
                    // movement total did not grow.
                    double hypot = Math.hypot(downPosition[0] - lastTouchEvent.getX(), downPosition[1] - lastTouchEvent.getY());
                    if (totalMovement < touchSlop && hypot < touchSlop) {
                        addTagAtTouch();
                    }
                }
                return;
            }
            /*
             * 标签
             */
            boolean deleted = removeTagIfInDeleteArea(releasedChild); // 在删除区域则移除child
            // Margins are frozen again at release before the ratio is read, so the saved position
            // and the layout agree.
            layoutAllTags();
            // A deleted tag's bean has already been removed, so no position is written back for
            // it.
            if (!deleted) {//不是删除则更新位置
                TagView capturedTagView = (TagView) releasedChild;
                updateTagPosition(capturedTagView);
            }
            // The icon is detached at the end of every tag release, deleted or not.
            removeDeleteIcon();
            // A short press flips the tag's text side, through the outer resetTagState.
            resetTagState((TagView) releasedChild);
        }

        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            // The slop is computed once, on the first capture attempt, as a quarter of the
            // helper's or the system's touch slop; for example 24 gives 6.
            if (touchSlop == -1) {
                if (dragHelper != null) {
                    touchSlop = dragHelper.getTouchSlop() / 4;
                } else {
                    touchSlop = ViewConfiguration.get(child.getContext()).getScaledTouchSlop() / 4;
                }
            }
            // Only the first pointer can capture, which keeps multi-touch from starting a second
            // drag.
            return pointerId == 0 && (!ignoreImageClick || child instanceof TagView);
        }

    }

    /**
     * One-shot placement: on a tag's first real layout it converts the bean's ratios into margins,
     * then posts passes that flip the text side or fix the text width before showing the tag.
     */
    private class TagLayoutListener implements OnLayoutChangeListener {
        /**
         * True for reused or restored tags, where settleTag shows the tag without checking for
         * drift or flipping.
         */
        private boolean restoring;

        /**
         * 计算标签某点的像素坐标(通过bean的坐标值和图片实际显示区域计算)
         *
         * @param imgBound 标签关联的图片区域
         * @param bean     标签bean
         * @return 像素坐标
         */
        private int computeTagX(Rect imgBound, TagBean bean) {
            // The vertex centre is clamped at least half a vertex from each side of the image; for
            // example with width 1080 and vertex 40, x 0.99 gives 1069, which is clamped to 1060.
            int tagCenterX = (int) (bean.x * imgBound.width());
            if (tagCenterX < TagView.getVertexLayoutWidth(getContext()) / 2) {
                // 标签中点在图片区域左边界
                tagCenterX = TagView.getVertexLayoutWidth(getContext()) / 2;
            } else if (tagCenterX > imgBound.width() - TagView.getVertexLayoutWidth(getContext()) / 2) {
                // 标签中点在图片区域右边界
                tagCenterX = imgBound.width() - TagView.getVertexLayoutWidth(getContext()) / 2;
            }
            // The result is in view coordinates, because the image's left inset is added.
            return tagCenterX + imgBound.left;
        }

        private int computeTagY(Rect imgBound, TagBean bean) {
            // Same clamp vertically, using half the tag height as the border.
            int tagCenterY = (int) (bean.y * imgBound.height());
            if (tagCenterY < TagView.getTagHeight(getContext()) / 2) {
                // 标签中点在图片区域上边界
                tagCenterY = TagView.getTagHeight(getContext()) / 2;
            } else if (tagCenterY > imgBound.height() - TagView.getTagHeight(getContext()) / 2) {
                // 标签中点在图片区域下边界
                tagCenterY = imgBound.height() - TagView.getTagHeight(getContext()) / 2;
            }
            // The image's top inset is added to turn the position into view coordinates.
            return tagCenterY + imgBound.top;
        }

        /**
         * Runs from a posted callback, after the flip has been laid out, and then uses showTag's
         * checks.
         */
        private void showTagAfterLayout(TagView tagView) {
            showTag(tagView);
        }

        /**
         * Runs from a posted callback after the drift correction.
         */
        private void showTagLater(TagView tagView) {
            showTag(tagView);
        }

        private void settleTag(TagView tagView, int halfWidth, int halfHeight, Rect imageRect, int tagCenterX, int tagCenterY) {
            // Restoring skips the drift check, because the margins written by the listener are
            // trusted as they are.
            if (restoring) {
                showTag(tagView);
                return;
            }
            // The vertex centre after layout, to be compared with the target computed from the
            // bean.
            int centerX = tagView.getLeft() + halfWidth;
            int centerY = tagView.getTop() + halfHeight;
            // Compared with the image's centre, not the view's.
            boolean onRightHalf = centerX > imageRect.centerX();
            // The tag is flipped when its text is cut short on the right half of the image, or
            // when the vertex ended up more than 2 px from its target.
            if ((tagView.isTextEllipsized() && onRightHalf) || Math.hypot(centerX - tagCenterX, centerY - tagCenterY) > 2) {
                // 将文本翻转到左侧并调整标签位置
                tagView.flipTextSide();
                // The offset moves the view left by the text width plus any drift; for example a
                // target of 800, centre 800 and text 200 gives −200.
                ViewCompat.offsetLeftAndRight(tagView, tagCenterX - centerX - tagView.getTextWidth());
                ViewCompat.offsetTopAndBottom(tagView, tagCenterY - centerY);
                // The offset position is frozen into margins so the next layout pass does not undo
                // it.
                layoutTagView(tagView);
                // Showing is posted so the tag becomes visible only after the flipped layout.
                post(() -> {
                    showTagLater(tagView);
                });
            } else {
                showTag(tagView);
            }
        }

        private void scheduleSettle(TagView tagView, int halfWidth, int halfHeight, Rect imageRect, int tagCenterX, int tagCenterY) {
            // The tag is remeasured after adjustTagTextWidth, and the check is posted so it runs
            // after that layout.
            tagView.requestLayout();
            // The captured imageRect and centres come from the listener pass and are not
            // recomputed here.
            post(() -> {
                settleTag(tagView, halfWidth, halfHeight, imageRect, tagCenterX, tagCenterY);
            });
        }

        private void setRestoring(boolean restoring) {
            this.restoring = restoring;
        }

        private TagLayoutListener(boolean restoring) {
            this.restoring = restoring;
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            final TagView tagView = (TagView) v;
            // A text view of zero width has not been measured yet; the listener stays attached and
            // runs again on the next layout.
            if (tagView.getTextView().getWidth() == 0) {
                return;
            }
            TagState tagState = (TagState) tagView.getTag();
            int[] size = getCurrentSize();
            // This pass is skipped, keeping the listener attached, when the bean is unchanged, the
            // stored orientation differs from the previous one, and the size matches the previous
            // size.
            if (tagState.tagBean.equals(tagState.previousTag) && tagState.orientation != tagState.previousOrientation
                    && Arrays.equals(size, tagState.previousSize)) {
                return;
            }
            // Detached before any layout changes are made below, so the requestLayout calls they
            // cause do not run this method again.
            tagView.removeOnLayoutChangeListener(this);
            tagState.size = size;
            // The size shared through lastLayoutSize is what updateTags later compares against for
            // its no-change test.
            lastLayoutSize = size;
            // 记录标签文本完整宽度
            tagView.saveTextFullWidth();
            // Needs sourceWidth and sourceHeight to be set, which updateTags does before tags are
            // laid out.
            Rect imageRect = getImageRect();
            TagBean bean = tagState.tagBean;
            // The target vertex centre comes from the bean's ratios and the current image rect.
            int tagCenterX = computeTagX(imageRect, bean);
            int tagCenterY = computeTagY(imageRect, bean);
            // Half the vertex width and half the tag height centre the vertex on the target.
            int halfWidth = TagView.getVertexLayoutWidth(getContext()) / 2;
            int halfHeight = TagView.getTagHeight(getContext()) / 2;
            // 将位于图片的区域标签复位到图片上
            LayoutParams lp = (LayoutParams) tagView.getLayoutParams();
            // Every tag is first laid out START-anchored with its text on the right; the bean's
            // own side is applied afterwards.
            lp.gravity = Gravity.START;
            lp.leftMargin = tagCenterX - halfWidth;
            lp.topMargin = tagCenterY - halfHeight;
            lp.rightMargin = -1080;
            // A reused view that was left text-on-left is reset so the margins above describe it
            // correctly.
            if (tagView.isTextOnLeft()) {
                tagView.setTagTextLeft(false);
                tagView.applyTagBackground();
            }
            // The tag stays hidden through the follow-up passes and is shown only by showTag.
            tagView.setVisibility(View.INVISIBLE);
            // Beans marked left get the text flipped; the other branch fits the text width and
            // checks for drift before the tag is shown.
            if (bean.isLeft()) {//文本在左侧则做处理
                // 翻转标签文本方向
                tagView.flipTextSide();
                post(() -> {
                    showTagAfterLayout(tagView);
                });
            } else {
                // The text is clipped to the view's right edge before the posted settle check
                // measures the result.
                adjustTagTextWidth(tagView);
                // 布局后再调整标签的位置
                post(() -> {
                    scheduleSettle(tagView, halfWidth, halfHeight, imageRect, tagCenterX, tagCenterY);
                });
            }
        }
    }

    /**
     * Per-view state stored in the view tag; the previous fields let onLayoutChange compare a
     * reused view's old data with its new data.
     */
    static class TagState {
        /**
         * The view size at the last successful placement, which updateTags copies into
         * previousSize.
         */
        private int[] size;
        /**
         * The bean the view showed before updateTags assigned a new one; null for views created by
         * addTagView.
         */
        private TagBean previousTag;
        private int orientation;
        private int previousOrientation;
        private int[] previousSize;

        /**
         * The bean shown now; drag release writes updated ratios directly into it.
         */
        TagBean tagBean;
        /**
         * Created the first time attachLayoutListener runs, then reused on later updates.
         */
        private TagLayoutListener layoutListener;

        private TagState(TagBean tagBean, int orientation) {
            this.tagBean = tagBean;
            this.orientation = orientation;
        }
    }

}
