/*
 * A tag view that shows a text label beside a dot inside a container, and tracks which side the
 * label is on by the order of its children. Callers save the label's laid-out width, then read
 * derived widths and ask whether the text is cut short. Flipping swaps the child order, re-applies
 * the side-specific background and padding, writes the side into the TagDragLayout.TagState held
 * as the view's tag, and has the parent TagDragLayout re-place the view. The dot's scale animation
 * follows visibility, and the two static sizes are cached once for all instances.
 */
package com.renvozo.meitupic.framework.widget;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.framework.R;

/**
 * 标签视图.
 */
public class TagView extends LinearLayout {

    //标签高度
    private static int tagHeight;

    //顶点布局的宽度
    private static int vertexLayoutWidth;

    //文本的完整宽度
    private int textFullWidth;

    //文本的最小宽度
    private int textMinWidth;

    //文本
    private TextView textView;

    //顶点
    private View dotView;

    //-------------------------------------------------------------------------------------------
    //                              构造方法
    //-------------------------------------------------------------------------------------------

    public TagView(Context context, @Nullable AttributeSet attrs) {
        // Inflated from XML, the label gets null text, which a TextView shows as empty.
        super(context, attrs);
        initView(context, null);
    }

    public TagView(Context context, String text) {
        super(context);
        initView(context, text);
    }

    //-------------------------------------------------------------------------------------------
    //                              非私有方法
    //-------------------------------------------------------------------------------------------

    /**
     * 应用标签的背景
     */
    void applyTagBackground() {
        int bigPadding =
                getResources().getDimensionPixelSize(R.dimen.meitu_app__add_tag_tag_text_big_padding);
        int smallPadding =
                getResources().getDimensionPixelSize(R.dimen.meitu_app__add_tag_tag_text_small_padding);
        // The larger padding goes on the right when the text is on the left, and on the left
        // otherwise.
        if (isTextOnLeft()) {
            textView.setBackgroundResource(R.drawable.meitu_app__tag_left_bg);
            textView.setPadding(smallPadding, 0, bigPadding, 0);
        } else {
            textView.setBackgroundResource(R.drawable.meitu_app__tag_right_bg);
            textView.setPadding(bigPadding, 0, smallPadding, 0);
        }
    }

    /**
     * 保存文本完整的宽度
     */
    void saveTextFullWidth() {
        // This only holds a real value after layout, since getWidth is 0 before the view is
        // measured.
        textFullWidth = textView.getWidth();
    }

    /**
     * 文本是否在左边
     *
     * @return true 是, false 否
     */
    boolean isTextOnLeft() {
        // The side is stored only as child order: the label at index 0 means left.
        return getChildAt(0) == textView;
    }

    /**
     * 文本是否已经缩小
     *
     * @return true 是, false 否
     */
    boolean isTextEllipsized() {
        TextView tagTextView = getTextView();
        Layout layout = tagTextView.getLayout();
        if (layout == null) {
            // onPreDraw makes the TextView build its layout; if none exists even then, the text
            // counts as not ellipsized.
            tagTextView.onPreDraw();
            layout = tagTextView.getLayout();
            if (layout == null) {
                return false;
            }
        }
        // Only the last line's ellipsis count is checked, so a one-line label that is cut gives a
        // count above 0.
        int lineEllipsizedCount = layout.getEllipsisCount(layout.getLineCount() - 1);
        return lineEllipsizedCount > 0;
    }

    /**
     * 最小宽度
     *
     * @return 返回控件的最小宽度
     */
    int getMinWidth() {
        // For example, a text minimum of 60 px plus a vertex width of 20 px gives 80 px.
        return getTextMinWidth() + getVertexLayoutWidth(getContext());
    }

    /**
     * 获取文本的完整宽度
     *
     * @return 文本完整宽度
     */
    int getTextFullWidth() {
        return textFullWidth;
    }

    /**
     * 获取文本的最小宽度
     *
     * @return 文本最小宽度
     */
    int getTextMinWidth() {
        // A value of 0 means not yet computed. If the full width is still 0, the result stays 0
        // and is worked out again on the next call. Once the value is nonzero it is never
        // refreshed. For example, a full width of 150 and a resource of 80 gives 80, while a full
        // width of 50 gives 50.
        if (textMinWidth == 0) {
            int minWidth =
                    getResources().getDimensionPixelSize(R.dimen.meitu_app__tag_view_text_min_width);
            textMinWidth = Math.min(getTextFullWidth(), minWidth);
        }
        return textMinWidth;
    }

    TextView getTextView() {
        return textView;
    }

    /**
     * 获取已经设定的或者测量的文本宽度
     *
     * @return 文本的宽度
     */
    int getTextWidth() {
        // A width set explicitly wins over the measured one; MATCH_PARENT and WRAP_CONTENT are
        // negative, so they fall through to getWidth.
        if (textView.getLayoutParams() != null && textView.getLayoutParams().width > 0) {
            return textView.getLayoutParams().width;
        }
        return textView.getWidth();
    }

    /**
     * 开始执行顶点的缩放动画
     */
    void startDotAnimation() {
        Animation dotAnimation = dotView.getAnimation();
        // This avoids restarting a scale animation that is already running.
        if (dotAnimation == null || !dotAnimation.hasStarted()) {
            dotAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.meitu_app_tag_view_scale_dot);
            dotView.startAnimation(dotAnimation);
        }
    }

    /**
     * 停止顶点的缩放动画
     */
    void stopDotAnimation() {
        dotView.clearAnimation();
    }

    /**
     * 切换标签的左右位置
     */
    void flipTextSide() {
        ViewParent parent = getParent();

        if (parent == null) {
            return;
        }

        // The target side is the opposite of the current one.
        boolean isTextLeft = !TagView.this.isTextOnLeft();
        setTagTextLeft(isTextLeft);
        applyTagBackground();

        // 保存标签位置
        TagDragLayout.TagState tagState = (TagDragLayout.TagState) getTag();
        // The tag must be a TagState and the parent a TagDragLayout, or the casts throw. The side
        // is read after the swap, storing 1 for left and 0 for right.
        tagState.tagBean.left = TagView.this.isTextOnLeft() ? 1 : 0;

        ((TagDragLayout) parent).placeTagAtEdge(this);
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Becoming visible starts the dot animation; any other state stops it.
        if (visibility == View.VISIBLE) {
            startDotAnimation();
        } else {
            stopDotAnimation();
        }
    }

    /**
     * 设置文本在左边还是右边
     *
     * @param textLeft true 左边, false 右边
     */
    void setTagTextLeft(boolean textLeft) {
        TextView tagTextView = getTextView();
        boolean isTagTextLeft = TagView.this.isTextOnLeft();
        // XOR is true only when the requested side differs from the current one, so a view already
        // on the right side is left alone.
        if (isTagTextLeft ^ textLeft) {
            removeView(tagTextView);
            if (textLeft) {
                // After removal the dot container is the only child, so index 0 puts the label
                // before it and index 1 after it.
                addView(tagTextView, 0);
            } else {
                addView(tagTextView, 1);
            }
        }
    }

    void setTextWidth(int width) {
        // This needs existing layout params, and getTextWidth then returns the value when it is
        // positive.
        textView.getLayoutParams().width = width;
    }

    //-------------------------------------------------------------------------------------------
    //                              Private 方法
    //-------------------------------------------------------------------------------------------

    private void initView(Context context, String text) {
        // The layout is inflated into this view: child 0 is a group whose first child is the dot,
        // and child 1 is the label.
        View.inflate(context, R.layout.community_tag_view, this);
        textView = (TextView) getChildAt(1);
        dotView = ((ViewGroup) getChildAt(0)).getChildAt(0);
        textView.setText(text);
    }

    //-------------------------------------------------------------------------------------------
    //                              静态方法
    //-------------------------------------------------------------------------------------------

    /**
     * @return 标签的高度
     */
    static int getTagHeight(Context context) {
        // This cache is static and shared by all tags; the first context's resources decide the
        // value.
        if (tagHeight == 0) {
            tagHeight =
                    context.getResources().getDimensionPixelSize(R.dimen.meitu_app__add_tag_tag_height);
        }
        return tagHeight;
    }

    /**
     * @return 顶点布局的宽度
     */
    static int getVertexLayoutWidth(Context context) {
        // This uses the same lazy static cache, where 0 means not loaded yet.
        if (vertexLayoutWidth == 0) {
            vertexLayoutWidth =
                    context.getResources()
                            .getDimensionPixelSize(R.dimen.meitu_app__tag_view_vertex_layout_width);
        }
        return vertexLayoutWidth;
    }

}
