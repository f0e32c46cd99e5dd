/*
 * Renders a text-picture canvas of fixed logical size (1080 wide, 1080 or 1920 high) as stacked
 * children: background image, foreground image, a movable and scalable text container, and a
 * time-stamp container. A template call feeds in the background, foreground, default block,
 * positioned text blocks and time blocks, then splits the text into the blocks or falls back to
 * the default block. Decoration nine-patches load through Glide listeners whose chunk generation
 * runs through adapter.postTask. The adapter stays busy and the text stays hidden until the
 * container decoration, text fitting and every block decoration report done. Touches go to a pinch
 * detector and a drag helper, and setAdapter must come before any content call.
 */
package com.renvozo.app.text.pic.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.collection.ArrayMap;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.math.MathUtils;
import androidx.core.view.ViewCompat;
import androidx.legacy.widget.Space;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvozo.app.meitucamera.R;
import com.renvozo.bean.textpic.TextPicFont;
import com.renvozo.bean.textpic.TextPicRatio;
import com.renvozo.bean.textpic.TextPicTemplate;
import com.renvozo.bean.textpic.base.DecorationSource;
import app.file2.FileNameUtils;
import com.renvozo.library.uxkit.util.codingUtil.CharacterUtils;
import com.renvozo.mtxx.global.config.LocaleUtils;
import com.renvozo.util.ActivityUtils;

import app.async.BackgroundExecutor;
import app.font.TypefaceLoader;
import notch.NotchUtil;
import prefs.PrefsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ua.anatolii.graphics.ninepatch.Div;
import ua.anatolii.graphics.ninepatch.NinePatchChunk;

/**
 * Children are stacked bottom to top as background, foreground, text container and time container.
 * Inside the text container, the default block view sits at index 0 with the block container above
 * it.
 */
public class TextPictureLayout extends FrameLayout {
    // Large negative margin that lets a view extend freely past its anchor.
    private static final int SPACE_SIZE = -5400;

    /**
     * These are package-private so the drag helper and the decoration listeners can read them; the
     * hit-test and drag code compares children against these views by identity.
     */
    ImageView backgroundView;
    ConstraintLayout blockContainer;
    FrameLayout textContainer;
    /**
     * Current container decoration, replaced on each template. ContainerDecorationListener clears
     * the busy flag only for results whose key equals this decoration's path.
     */
    DecorationSource decoration;

    private ImageView foregroundView;
    private ConstraintLayout timeContainer;

    private final CompatScaleGestureDetector scaleDetector;
    /**
     * Receives every touch from onTouchEvent and decides interception; its hit test is
     * TextPictureDragHelper.findTopChildUnder.
     */
    private CacheConfig dragHelper;

    private TextPictureListener adapter;

    private String text;
    private String fontPath;
    private String fontName;
    /**
     * Global text color. Block and time colors replace it only while useBlockColor is true and the
     * block's own color is non-zero.
     */
    private int textColor = Color.BLACK;
    private int textStyle = 0;
    private boolean useBlockColor;

    /**
     * Block i owns two blockContainer children: its anchor Space at index 2i and its TextView at
     * 2i+1. updateTextContent and updateTextBounds read them by these indexes.
     */
    final List<TextPicTemplate.TextBlock> textBlocks = new ArrayList<>();

    private final List<TextPicTemplate.TimeBlock> timeBlocks = new ArrayList<>();

    private TextPicRatio ratio = TextPicRatio.RATIO_9_16;
    /**
     * Set when a pinch begins so the release of that gesture is not reported as a tap; cleared on
     * each ACTION_DOWN.
     */
    private boolean touchHandled;
    /**
     * True between onScaleBegin and onScaleEnd. While set, no view is captured and the text
     * container holds its position.
     */
    private boolean scaling;

    /**
     * These three flags feed refreshRenderState. Busy state and hidden text last until the
     * container decoration, the text fitting and every block decoration are all done.
     */
    private boolean containerRendering;
    private boolean textRendering;
    /**
     * One flag per text block, true while that block's decoration is loading; resetBlockRendering
     * replaces the whole array.
     */
    boolean[] blockRendering;

    private View defaultBlockView;
    private TextPicTemplate.DefaultTextBlock defaultBlock;
    /**
     * Union of the visible block text views in blockContainer coordinates, or null when no block
     * is shown. Hit testing, drag clamping and the pivot all use it.
     */
    Rect textBounds;
    /**
     * Kept as a single instance so that the delayed retries of updateTextBounds can be removed on
     * detach.
     */
    private final Runnable updateRunnable = this::updateTextBounds;
    /**
     * Last touch event; onScaleBegin reads it to require two pointers.
     */
    private MotionEvent lastEvent;
    /**
     * Reused across container-decoration changes; its key is updated rather than a new listener
     * being made.
     */
    private DecorationLoadListener decorationListener;
    /**
     * Nine-patch chunks keyed by decoration path, filled from preferences or from fresh
     * generation.
     */
    private final Map<String, NinePatchChunk> chunkCache = new ArrayMap<>();
    /**
     * Decoration keys whose chunk generation is queued, so the same key is not queued twice while
     * one run is pending.
     */
    private final Map<String, Runnable> pendingTasks = new ArrayMap<>();

    /**
     * Sets the shared decoration directory, the pinch detector and the drag helper. setAdapter
     * must still be called before any content call.
     */
    public TextPictureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // decorationDir is static, so each new layout overwrites it with the same per-package path
        // on external storage.
        decorationDir = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getApplicationInfo().packageName + "/files/textpic/decoration/";
        scaleDetector = new CompatScaleGestureDetector(context, new PinchScaleListener());
        dragHelper = new TextPictureDragHelper(this, getContext(), this, new TextPictureDragCallback());
    }

    /**
     * Applies a whole template in a fixed order. The background goes first because it sets the
     * ratio, size and scale and gives the foreground its insertion index. ensureContainers runs
     * before the block updates, which add views into textContainer. The text follows the blocks so
     * their views exist, and position and scale come last. replaceRendering suppresses the
     * layout-changed callback.
     */
    public void applyTemplate(TextPicRatio ratio, String text, String backgroundPath, String foregroundPath, String fontPath, String fontName, int textColor, boolean useBlockColor, int textStyle, float textScale, int[] textPosition, DecorationSource decoration, @Nullable TextPicTemplate.DefaultTextBlock defaultTextBlock, @Nullable List<TextPicTemplate.TextBlock> textBlocks, @Nullable List<TextPicTemplate.TimeBlock> timeBlocks, boolean replaceRendering) {
        checkAdapter();

        if (ActivityUtils.isContextDestroyed(this))
            return;

        this.ratio = ratio;
        // A null text keeps the current text.
        if (text != null)
            this.text = text;
        this.fontPath = fontPath;
        this.fontName = fontName;
        this.useBlockColor = useBlockColor;
        this.textColor = textColor;
        this.textStyle = textStyle;
        this.decoration = decoration;

        updateBackground(ratio, backgroundPath);
        updateForeground(foregroundPath);
        ensureContainers();

        updateDefaultBlock(defaultTextBlock);

        updateTextBlocks(textBlocks);

        updateTimeBlocks(timeBlocks);

        updateTextContent(this.text);

        applyPosition(textScale, textPosition, replaceRendering);
    }

    /**
     * Zeroes every margin of the first block's anchor. updateTextBounds only ever grows these
     * margins, so they are reset before new content is laid out.
     */
    private void resetMargins(View view) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.leftMargin = 0;
        lp.topMargin = 0;
        lp.rightMargin = 0;
        lp.bottomMargin = 0;
        view.requestLayout();
    }

    /**
     * Sizes a vertical column to exactly count rows: one font height plus count - 1 line heights.
     * Example: line height 60, ascent -45, descent 12 and count 4 give 3 * 60 + 57 = 237. The
     * height is set only when it differs.
     */
    private void setMultilineText(float lineSpacingMultiplier, TextView textView, int count, String substring) {
        textView.setLineSpacing(0, lineSpacingMultiplier);
        textView.setText(toVerticalText(substring));
        int height = (count - 1) * textView.getLineHeight() + textView.getPaint().getFontMetricsInt().descent
                - textView.getPaint().getFontMetricsInt().ascent;
        if (textView.getHeight() != height) {
            textView.setHeight(height);
        }
    }

    /**
     * Styles the view, then shows the text on one line when horizontal, or as a single vertical
     * column tall enough for all its glyphs.
     */
    private void setTextBlockContent(TextView textView, boolean isHorizontal, String text, float textSize, int color, int style) {
        applyTextStyle(textView, textSize, color, style);
        if (isHorizontal) {
            textView.setText(text);
        } else {
            setMultilineText(getVerticalTextLineSpacingMult(), textView, countGlyphs(text), text);
        }
    }

    /**
     * Splits the text into vertical columns added at index 0, so the first column ends up
     * rightmost. Each column holds at most count glyphs. A newline ends a column, and a second
     * newline in a row adds an invisible column that keeps the empty line's width. Example: a,
     * newline, newline, b gives the columns a, blank, b from right to left. Empty text leaves the
     * container empty.
     */
    private void fillVerticalBlock(VerticalTextContainer container, String text, float textSize, int color, int style) {
        container.removeAllViews();
        container.setOrientation(LinearLayout.HORIZONTAL);
        float lineSpacingMultiplier = getVerticalTextLineSpacingMult();
        TextView textView = createBlockTextView();
        applyTextStyle(textView, textSize, color, style);
        int count = countGlyphs(text);
        Paint paint = textView.getPaint();
        int minHeightPerLine = Math.round(paint.getFontMetricsInt(null) * lineSpacingMultiplier);
        if (container.getHeightLimit() != Integer.MAX_VALUE) {
            // Glyphs that fit the height limit: (limit - font height) / row height + 1. Example:
            // limit 1000, font height 57 and row height 60 give 943 / 60 + 1 = 16. Without a limit
            // (Integer.MAX_VALUE), count stays the whole text's glyph count.
            count = (container.getHeightLimit() - (paint.getFontMetricsInt().descent - paint.getFontMetricsInt().ascent)) / minHeightPerLine + 1;
        }
        int from = 0;
        while (from < text.length()) {
            int lineEnd = text.indexOf('\n', from);
            if (lineEnd == from) {
                if (lineEnd + 1 < text.length() && text.substring(lineEnd + 1, lineEnd + 2).equals("\n")) {
                    // The view made before the loop is reused only for the very first column.
                    if (from != 0) {
                        textView = createBlockTextView();
                        applyTextStyle(textView, textSize, color, style);
                    }
                    textView.setText("空");
                    textView.setVisibility(INVISIBLE);
                    container.addView(textView, 0);
                }
                from++;
                continue;
            }
            if (from != 0) {
                textView = createBlockTextView();
                applyTextStyle(textView, textSize, color, style);
            }
            int newCount;
            if (lineEnd == -1) {
                newCount = Math.min(count, countGlyphs(text.substring(from)));
            } else {
                // A long line is capped at count glyphs, and the rest continues in the next column
                // on the next pass.
                newCount = Math.min(count, Math.min(countGlyphs(text.substring(from, lineEnd)), countGlyphs(text.substring(from))));
            }
            int nextFrom = advanceCodePoints(text, from, newCount);
            setMultilineText(lineSpacingMultiplier, textView, newCount, text.substring(from, nextFrom));
            container.addView(textView, 0);
            from = nextFrom;
        }
    }

    /**
     * The low two bits of style are passed as the Typeface style (bold, italic or both), and bit
     * 0x04 toggles underline on the paint. Example: style 5 gives bold with underline, while style
     * 0 sets the face unchanged and clears underline.
     */
    @SuppressLint("WrongConstant")
    private void applyTypeface(TextView textView, Typeface typeface, int style) {
        if ((style & 0x03) != 0) {
            textView.setTypeface(typeface, style & 0x03);
        } else {
            textView.setTypeface(typeface);
        }
        if ((style & 0x04) != 0) {
            textView.getPaint().setFlags(textView.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            textView.getPaint().setFlags(textView.getPaint().getFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    private void updateTextBlocks(List<TextPicTemplate.TextBlock> textBlocks) {
        // The views are rebuilt when the list differs by equals or blockContainer is not attached;
        // otherwise the existing ones are kept.
        if (textContainer.indexOfChild(blockContainer) == -1 || !this.textBlocks.equals(textBlocks)) {
            this.textBlocks.clear();
            if (textBlocks != null) {
                this.textBlocks.addAll(textBlocks);
            }
            // A fresh blockContainer is needed when ensureContainers has recreated textContainer;
            // otherwise the existing one is emptied and refilled.
            if (textContainer.indexOfChild(blockContainer) == -1) {
                blockContainer = new ConstraintLayout(getContext());
                blockContainer.setId(View.generateViewId());
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                textContainer.addView(blockContainer, lp);
            } else {
                blockContainer.removeAllViews();
            }
            // Each block adds its anchor first and then its text view, which keeps the 2i and 2i+1
            // child layout.
            for (int i = 0; i < this.textBlocks.size(); i++) {
                TextPicTemplate.TextBlock textBlock = this.textBlocks.get(i);
                addTextBlockView(textBlock);
            }
        }
    }

    /**
     * Called after every render-flag change. While any work is pending, the host is told it is
     * busy and the text container is hidden at once; when all work is done, the container fades in
     * over 300 ms.
     */
    private void refreshRenderState() {
        if (!containerRendering && !textRendering && !hasRenderingBlocks()) {
            adapter.setBusy(false);
            textContainer.animate().alpha(1.0f).setDuration(300L).start();
        } else {
            adapter.setBusy(true);
            textContainer.setAlpha(0.0f);
        }
    }

    /**
     * Rebuilds the view when it is detached or when its type does not match the block's
     * orientation. The XOR catches a horizontal block without a TextView and a vertical block with
     * one. The view is also rebuilt when there is no block and the view is vertical; a null block
     * gets the horizontal view.
     */
    private void updateDefaultBlock(TextPicTemplate.DefaultTextBlock defaultBlock) {
        if (textContainer.indexOfChild(defaultBlockView) == -1
                || (defaultBlock != null && defaultBlock.isHorizontal() ^ (defaultBlockView instanceof TextView))
                || (defaultBlock == null) && !(defaultBlockView instanceof TextView)) {
            if (defaultBlockView != null && textContainer.indexOfChild(defaultBlockView) != -1) {
                textContainer.removeView(defaultBlockView);
            }
            if (defaultBlock == null || defaultBlock.isHorizontal()) {
                defaultBlockView = new ItalicTextView(getContext());
                ((ItalicTextView) defaultBlockView).setIncludeFontPadding(false);
            } else {
                VerticalTextContainer container = new VerticalTextContainer(getContext());
                defaultBlockView = container;
                container.setOrientation(LinearLayout.HORIZONTAL);
            }
            defaultBlockView.setId(R.id.meitu_text_pic_lyt_default_block_tv);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            textContainer.addView(defaultBlockView, 0, lp);
        }

        this.defaultBlock = defaultBlock;

        // Margin indexes 0 and 2 trim the width of a horizontal view, and 1 and 3 trim the height
        // of a vertical one. Example: 60 and 60 on a width of 1080 give a max width of 960.
        if (defaultBlock != null && defaultBlockView instanceof TextView) {
            ((TextView) defaultBlockView).setLineSpacing(0, defaultBlock.getLineSpacingMultiplier());
            ((TextView) defaultBlockView).setMaxWidth(getTrueWidth() - this.defaultBlock.getMargin()[0] - this.defaultBlock.getMargin()[2]);
        } else if (defaultBlock != null && defaultBlockView instanceof VerticalTextContainer) {
            ((VerticalTextContainer) defaultBlockView).setHeightLimit(getTrueHeight() - this.defaultBlock.getMargin()[1] - this.defaultBlock.getMargin()[3]);
        }
    }

    /**
     * Rebuilds the time views only when the list changes. The date text is formatted when the
     * views are built, so an unchanged list keeps the earlier text.
     */
    private void updateTimeBlocks(List<TextPicTemplate.TimeBlock> timeBlocks) {
        if (!this.timeBlocks.equals(timeBlocks)) {
            this.timeBlocks.clear();
            if (timeBlocks != null) {
                this.timeBlocks.addAll(timeBlocks);
            }
            timeContainer.removeAllViews();
            for (int i = 0; i < this.timeBlocks.size(); i++) {
                TextPicTemplate.TimeBlock timeBlock = this.timeBlocks.get(i);
                addTimeBlockView(timeBlock);
            }
        }
    }

    /**
     * Adds the block's text view against the anchor just created. A horizontal view is top-aligned
     * to the anchor, and the alignment chooses which side it hangs from. A vertical view is
     * left-aligned, and the alignment picks top, bottom or center. The SPACE_SIZE margin goes on
     * the side left free.
     */
    private void addTextBlockView(TextPicTemplate.TextBlock textBlock) {
        int anchorRightOf = addTextBlockAnchor(textBlock);
        TextView view = textBlock.isHorizontal() ? createSingleLineTextView() : createBlockTextView();

        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (textBlock.isHorizontal()) {
            lp.topToTop = anchorRightOf;
            switch (textBlock.getTextAlignment()) {
                case ALIGN_NORMAL:
                    lp.leftToLeft = anchorRightOf;
                    lp.rightMargin = SPACE_SIZE;
                    break;
                case ALIGN_OPPOSITE:
                    lp.rightToRight = anchorRightOf;
                    lp.leftMargin = SPACE_SIZE;
                    break;
                case ALIGN_CENTER:
                    lp.leftToLeft = anchorRightOf;
                    lp.rightToRight = anchorRightOf;
                    lp.leftMargin = SPACE_SIZE;
                    lp.rightMargin = SPACE_SIZE;
            }
        } else {
            lp.leftToLeft = anchorRightOf;
            switch (textBlock.getTextAlignment()) {
                case ALIGN_NORMAL:
                    lp.topToTop = anchorRightOf;
                    lp.bottomMargin = SPACE_SIZE;
                    break;
                case ALIGN_OPPOSITE:
                    lp.bottomToBottom = anchorRightOf;
                    lp.topMargin = SPACE_SIZE;
                    break;
                case ALIGN_CENTER:
                    lp.topToTop = anchorRightOf;
                    lp.bottomToBottom = anchorRightOf;
                    lp.topMargin = SPACE_SIZE;
                    lp.bottomMargin = SPACE_SIZE;
            }
        }

        blockContainer.addView(view, lp);
    }

    /**
     * Creates the Space anchor for a block and returns its id. The first block is tied to
     * blockContainer itself, and each later block to the first block's anchor. The first block's
     * orientation and alignment decide which edges the relative offsets are measured from, and the
     * sign of each offset picks the side.
     */
    private int addTextBlockAnchor(TextPicTemplate.TextBlock textBlock) {
        Space space = new Space(getContext());
        space.setId(View.generateViewId());
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextPicTemplate.TextBlock firstBlock = textBlocks.get(0);
        int referenceId;
        if (textBlocks.indexOf(textBlock) == 0) {
            referenceId = blockContainer.getId();
        } else {
            // Child 0 is the first block's anchor, because blocks are added in list order.
            referenceId = blockContainer.getChildAt(0).getId();
        }
        int relX = Math.abs(textBlock.getRelativeX());
        int relY = Math.abs(textBlock.getRelativeY());

        if (firstBlock.isHorizontal()) {
            switch (firstBlock.getTextAlignment()) {
                case ALIGN_NORMAL:
                    if (textBlock.getRelativeX() >= 0) {
                        // A positive x puts the anchor's left edge x past the reference's left
                        // edge; a negative x puts its right edge x before the reference's left
                        // edge.
                        lp.leftToLeft = referenceId;
                        lp.leftMargin = relX;
                    } else {
                        lp.rightToLeft = referenceId;
                        lp.rightMargin = relX;
                    }
                    break;
                case ALIGN_OPPOSITE:
                    if (textBlock.getRelativeX() >= 0) {
                        lp.leftToRight = referenceId;
                        lp.leftMargin = relX;
                    } else {
                        lp.rightToRight = referenceId;
                        lp.rightMargin = relX;
                    }
                    break;
                case ALIGN_CENTER:
                    lp.leftToLeft = referenceId;
                    lp.rightToRight = referenceId;
                    // With both sides constrained, a one-sided margin shifts the center by half
                    // its size, so the offset is doubled. Example: a relative x of 50 gives a
                    // margin of 100 and a 50 px shift.
                    if (textBlock.getRelativeX() >= 0) {
                        lp.leftMargin = relX * 2;
                    } else {
                        lp.rightMargin = relX * 2;
                    }
                    break;
            }
            if (textBlock.getRelativeY() >= 0) {
                lp.topToTop = referenceId;
                lp.topMargin = relY;
            } else {
                lp.bottomToTop = referenceId;
                lp.bottomMargin = relY;
            }
        } else {
            // For a vertical first block, the alignment applies on the y axis and x is always
            // measured from the reference's left edge.
            switch (firstBlock.getTextAlignment()) {
                case ALIGN_NORMAL:
                    if (textBlock.getRelativeY() >= 0) {
                        lp.topToTop = referenceId;
                        lp.topMargin = relY;
                    } else {
                        lp.bottomToTop = referenceId;
                        lp.bottomMargin = relY;
                    }
                    break;
                case ALIGN_OPPOSITE:
                    if (textBlock.getRelativeY() >= 0) {
                        lp.topToBottom = referenceId;
                        lp.topMargin = relY;
                    } else {
                        lp.bottomToBottom = referenceId;
                        lp.bottomMargin = relY;
                    }
                    break;
                case ALIGN_CENTER:
                    lp.topToTop = referenceId;
                    lp.bottomToBottom = referenceId;
                    if (textBlock.getRelativeY() >= 0) {
                        lp.topMargin = relY * 2;
                    } else {
                        lp.bottomMargin = relY * 2;
                    }
                    break;
            }
            if (textBlock.getRelativeX() >= 0) {
                lp.leftToLeft = referenceId;
                lp.leftMargin = relX;
            } else {
                lp.rightToLeft = referenceId;
                lp.rightMargin = relX;
            }
        }

        blockContainer.addView(space, lp);
        return space.getId();
    }

    /**
     * Works like addTextBlockView, but after the alignment switch the other axis is constrained on
     * both sides with SPACE_SIZE margins. This centers a horizontal time view vertically on its
     * anchor and a vertical one horizontally. The view is then rotated and filled with the current
     * date, formatted by the block's pattern in the app locale.
     */
    private void addTimeBlockView(TextPicTemplate.TimeBlock timeBlock) {
        int anchorId = addTimeBlockAnchor(timeBlock);
        TextView view = timeBlock.isHorizontal() ? createSingleLineTextView() : createBlockTextView();
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (timeBlock.isHorizontal()) {
            lp.topToTop = anchorId;
            switch (timeBlock.getTextAlignment()) {
                case ALIGN_NORMAL:
                    lp.leftToLeft = anchorId;
                    lp.rightMargin = SPACE_SIZE;
                    break;
                case ALIGN_OPPOSITE:
                    lp.rightToRight = anchorId;
                    lp.leftMargin = SPACE_SIZE;
                    break;
                case ALIGN_CENTER:
                    lp.leftToLeft = anchorId;
                    lp.rightToRight = anchorId;
                    lp.leftMargin = SPACE_SIZE;
                    lp.rightMargin = SPACE_SIZE;
                    break;
            }
            lp.topToTop = anchorId;
            lp.bottomToBottom = anchorId;
            lp.topMargin = SPACE_SIZE;
            lp.bottomMargin = SPACE_SIZE;
        } else {
            lp.leftToLeft = anchorId;
            switch (timeBlock.getTextAlignment()) {
                case ALIGN_NORMAL:
                    lp.topToTop = anchorId;
                    lp.bottomMargin = SPACE_SIZE;
                    break;
                case ALIGN_OPPOSITE:
                    lp.bottomToBottom = anchorId;
                    lp.topMargin = SPACE_SIZE;
                    break;
                case ALIGN_CENTER:
                    lp.topToTop = anchorId;
                    lp.bottomToBottom = anchorId;
                    lp.topMargin = SPACE_SIZE;
                    lp.bottomMargin = SPACE_SIZE;
                    break;
            }
            lp.leftToLeft = anchorId;
            lp.rightToRight = anchorId;
            lp.leftMargin = SPACE_SIZE;
            lp.rightMargin = SPACE_SIZE;
        }

        timeContainer.addView(view, lp);
        view.setRotation(timeBlock.getRotation());
        setTextBlockContent(view, timeBlock.isHorizontal(), new SimpleDateFormat(timeBlock.getFormat(), LocaleUtils.getLocale()).format(new Date()), timeBlock.getTextSize(), resolveTimeColor(timeBlock), timeBlock.getTextStyle());
    }

    /**
     * Anchors a time block against timeContainer, which fills the layout. A non-negative x or y is
     * an offset from the left or top edge, and a negative one from the right or bottom edge.
     * Example: x = -40 gives rightToRight with a 40 px margin.
     */
    private int addTimeBlockAnchor(TextPicTemplate.TimeBlock timeBlock) {
        Space space = new Space(getContext());
        space.setId(View.generateViewId());
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int relX = Math.abs(timeBlock.getX());
        int relY = Math.abs(timeBlock.getY());

        if (timeBlock.getX() >= 0) {
            lp.leftToLeft = timeContainer.getId();
            lp.leftMargin = relX;
        } else {
            lp.rightToRight = timeContainer.getId();
            lp.rightMargin = relX;
        }

        if (timeBlock.getY() >= 0) {
            lp.topToTop = timeContainer.getId();
            lp.topMargin = relY;
        } else {
            lp.bottomToBottom = timeContainer.getId();
            lp.bottomMargin = relY;
        }

        timeContainer.addView(space, lp);
        return space.getId();
    }

    /**
     * Scales the fixed-size canvas to the display. The height used is the larger of the display
     * height and the root view height. With ensureVisibleByWidth the scale is min(width, height) /
     * 1080. Otherwise, screens shorter than 16:9 scale by width / 1080 and taller ones by height /
     * 1920. Example: a 1080 x 2340 display with the flag gives 1.0.
     */
    private void updateLayoutScale(boolean ensureVisibleByWidth) {
        int screenH = getResources().getDisplayMetrics().heightPixels;
        if (getRootView() != null && getRootView().getHeight() != 0) {
            screenH = Math.max(screenH, getRootView().getHeight());
        }
        int screenW = getResources().getDisplayMetrics().widthPixels;

        if (screenH <= 0 || screenW <= 0) {
            return;
        }

        final float scale;
        if (ensureVisibleByWidth) {
            scale = Math.min(screenW, screenH) * 1.0f / 1080;
        } else if (screenH * 1.0f / screenW < 16f / 9) {
            scale = screenW * 1.0f / 1080;
        } else {
            scale = screenH * 1.0f / 1920;
        }

        setScaleX(scale);
        setScaleY(scale);

        // On a notched tall screen with the 9:16 ratio, the layout sits at the bottom above the
        // bar-height margin, with its pivot on the bottom edge so scaling keeps that edge fixed.
        // Otherwise it is centered with a central pivot.
        if (shouldOffsetBottomBar(ratio, screenW, screenH)) {
            final LayoutParams params = (LayoutParams) getLayoutParams();
            params.gravity = Gravity.BOTTOM | Gravity.CENTER;
            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.meitu_text_design_top_bar_height);
            setPivotX(getTrueWidth() / 2.0f);
            setPivotY(getTrueHeight());
        } else {
            final LayoutParams params = (LayoutParams) getLayoutParams();
            params.gravity = Gravity.CENTER;
            params.bottomMargin = 0;
            setPivotX(getTrueWidth() / 2.0f);
            setPivotY(getTrueHeight() / 2.0f);
        }
    }

    /**
     * True for the 9:16 ratio on a screen taller than 16:9 that has a notch. Example: a 1080 x
     * 2340 screen compares 2340 > 1920.
     */
    public static boolean shouldOffsetBottomBar(TextPicRatio ratio, int screenW, int screenH) {
        return ratio == TextPicRatio.RATIO_9_16 && screenH > screenW * 1.0f / 9 * 16 && NotchUtil.hasNotch();
    }

    /**
     * Loads a block's nine-patch decoration when the block has a path and the view has text;
     * BlockDecorationListener later sets the background and clears the block's flag. Without both,
     * the background and padding are cleared and the flag is cleared directly. The state refresh
     * then comes from updateContainerDecoration at the end of updateTextContent.
     */
    private void updateForegroundOrDecoration(int blockIndex, TextView textView, TextPicTemplate.TextBlock textBlock) {
        if (!TextUtils.isEmpty(textBlock.getDecoration9PatchPath()) && !TextUtils.isEmpty(textView.getText())) {
            int[] padding = textBlock.getDecorationPadding();
            // This padding replaces the italic padding that applyTextStyle set just before.
            textView.setPadding(padding[0], padding[1], padding[2], padding[3]);
            String path = textBlock.getDecoration9PatchPath();
            Glide.with(this).asBitmap()
                    .load(path)
                    .listener(new BlockDecorationListener(this, textView, path, blockIndex))
                    .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
        } else {
            textView.setBackground(null);
            textView.setPadding(0, 0, 0, 0);
            if (blockRendering != null && blockIndex >= 0 && blockIndex < blockRendering.length) {
                blockRendering[blockIndex] = false;
            }
        }
    }

    /**
     * Applies the container decoration's padding (zeros when absent) and starts its nine-patch
     * load. The container flag is set before the request, so the text stays hidden until the
     * listener reports the matching key.
     */
    @SuppressLint("RtlHardcoded")
    private void updateContainerDecoration() {
        checkAdapter();
        ensureContainers();
        int[] padding = decoration != null && decoration.getDecorationPadding() != null
                ? decoration.getDecorationPadding() : new int[]{0, 0, 0, 0};
        textContainer.setPadding(padding[0], padding[1], padding[2], padding[3]);
        if (decoration != null && !TextUtils.isEmpty(decoration.getDecoration9PatchPath())) {
            setContainerRendering(true);
            if (decorationListener == null) {
                decorationListener = new ContainerDecorationListener(this, textContainer, decoration.getDecoration9PatchPath());
            } else {
                // decorationKey is private to the listener class but reachable from this outer
                // class. Updating it lets the reused listener tell current results from earlier
                // ones.
                decorationListener.decorationKey = decoration.getDecoration9PatchPath();
            }
            Glide.with(this).asBitmap().load(decoration.getDecoration9PatchPath()).listener(decorationListener).submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
        } else {
            textContainer.setBackground(null);
            setContainerRendering(false);
        }
    }

    /**
     * Lazily adds a FIT_CENTER image view just above the background, then fills it from the path.
     * An empty path clears it through Glide, a value starting with # is parsed as a color, a
     * numeric value is used as a resource id, and anything else is loaded by Glide.
     */
    private void updateForeground(@Nullable String foregroundPath) {
        if (ActivityUtils.isContextDestroyed(this))
            return;

        checkAdapter();
        if (foregroundView == null) {
            foregroundView = new ImageView(getContext());
            foregroundView.setId(R.id.meitu_text_pic_lyt_fg);
            foregroundView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(foregroundView, indexOfChild(backgroundView) + 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        if (TextUtils.isEmpty(foregroundPath)) {
            Glide.with(this).load((Bitmap) null).into(foregroundView);
        } else if (foregroundPath.startsWith("#")) {
            foregroundView.setImageDrawable(new ColorDrawable(Color.parseColor(foregroundPath)));
        } else if (parseResId(foregroundPath) != 0) {
            foregroundView.setImageResource(parseResId(foregroundPath));
        } else {
            Glide.with(this).load(foregroundPath).into(foregroundView);
        }
    }

    /**
     * The view's tag holds the font path or name last applied, so an unchanged font skips
     * rebuilding the typeface. Both sides are compared as trimmed strings, with a null tag reading
     * as the text null. With no font set, the default face is applied every time.
     */
    private void applyTextStyle(TextView view, float size, int color, int style) {
        boolean needApplyFont;
        if (!TextUtils.isEmpty(fontPath)) {
            needApplyFont = !("" + fontPath).trim().equals(("" + view.getTag()).trim());
        } else if (!TextUtils.isEmpty(fontName)) {
            needApplyFont = !("" + fontName).trim().equals(("" + view.getTag()).trim());
        } else {
            needApplyFont = true;
        }
        if (needApplyFont) {
            if (TextUtils.isEmpty(fontPath) && TextUtils.isEmpty(fontName)) {
                applyTypeface(view, Typeface.DEFAULT, style);
                view.setTag(null);
            } else {
                try {
                    Typeface typeface;
                    if (!TextUtils.isEmpty(fontPath) && (fontPath.startsWith("/") || fontPath.startsWith("file://"))) {
                        typeface = Typeface.createFromFile(fontPath.startsWith("file://") ? Uri.parse(fontPath).getPath() : fontPath);
                    } else if (!TextUtils.isEmpty(fontName)) {
                        // Names containing SystemFont drop the bold and italic bits; underline
                        // (0x04) is kept.
                        if (fontName.contains("SystemFont")) {
                            style &= ~(0x00000001 | 0x00000002);
                        }
                        typeface = TypefaceLoader.getTypeface(fontName, true);
                    } else if (!TextUtils.isEmpty(fontPath)) {
                        typeface = TypefaceLoader.getTypeface(fontPath, true);
                    } else {
                        typeface = Typeface.DEFAULT;
                    }
                    applyTypeface(view, typeface, style);

                    if (!TextUtils.isEmpty(fontPath)) {
                        view.setTag(fontPath);
                    } else if (!TextUtils.isEmpty(fontName)) {
                        view.setTag(fontName);
                    }
                } catch (Exception e) {
                    // A font that fails to load is deleted if it is a file, reported to the
                    // adapter and replaced by the default face. The tag is cleared so the next
                    // call tries again.
                    e.printStackTrace();
                    if (fontPath != null && new File(fontPath).exists())
                        new File(fontPath).delete();
                    adapter.onFontLoadFailed(fontPath);
                    applyTypeface(view, Typeface.DEFAULT, style);
                    view.setTag(null);
                }
            }
        }
        // Italic faces get left padding of half the extra width that ItalicTextView adds. Example:
        // text size 100 gives an offset of 18 and padding of 9.
        Typeface typeface = view.getTypeface();
        if (typeface != null && typeface.isItalic()) {
            view.setPadding((int) (ItalicTextView.getItalicOffset(view) / 2f), 0, 0, 0);
        } else {
            view.setPadding(0, 0, 0, 0);
        }
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Clamps the scale and applies it to both axes of the text container. A visible default block
     * uses its own limits, taken from its current text size; otherwise the given limits apply.
     * Example: a default text size of 90 px allows 0.3 to 4.
     */
    private void applyScale(float scale, float minScale, float maxScale, boolean replaceRendering) {
        float textScale = defaultBlockView != null && defaultBlockView.getVisibility() == View.VISIBLE
                ? MathUtils.clamp(scale, getDefaultBlockMinScale(), getDefaultBlockMaxScale())
                : MathUtils.clamp(scale, minScale, maxScale);
        textContainer.setScaleX(textScale);
        textContainer.setScaleY(textScale);
        if (!replaceRendering) {
            adapter.onTextLayoutChanged();
        }
    }

    private void applyTextScale(float finger, boolean replaceRendering) {
        applyScale(finger, getBlocksTextMinScale(), getBlocksTextMaxScale(), replaceRendering);
    }

    /**
     * Stores the text offset in textContainer's margins. With centered gravity, FrameLayout
     * offsets a child by leftMargin - rightMargin, so the equal SPACE_SIZE margins keep it
     * centered and the position is added to left and top only. The large negative margins also
     * widen the space the wrap-content container is measured in. Example: {100, -50} gives a
     * leftMargin of -5300 against -5400, an offset of 100.
     */
    @SuppressLint("RtlHardcoded")
    private void applyPosition(float scale, int[] position, boolean replaceRendering) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) textContainer.getLayoutParams();
        if (position == null || position.length < 2) {
            lp.leftMargin = SPACE_SIZE;
            lp.topMargin = SPACE_SIZE;
            lp.rightMargin = SPACE_SIZE;
            lp.bottomMargin = SPACE_SIZE;
        } else {
            int positionX = position[0];
            int positionY = position[1];
            lp.leftMargin = positionX + SPACE_SIZE;
            lp.topMargin = positionY + SPACE_SIZE;
            lp.rightMargin = SPACE_SIZE;
            lp.bottomMargin = SPACE_SIZE;
        }
        textContainer.requestLayout();
        // A scale of zero or below leaves the current scale untouched.
        if (scale > 0) {
            applyTextScale(scale, replaceRendering);
        }
    }

    /**
     * Content updates call this first; it throws until setAdapter has provided a listener.
     */
    private void checkAdapter() {
        if (adapter == null) {
            throw new RuntimeException("mAdapter can not be null");
        }
    }

    /**
     * Applies template data with the given font file. The data also serves as the container
     * decoration, block colors are on, the scale is 1, and the position is null, which centers the
     * text.
     */
    public void applyData(TextPicRatio ratio, TextPicTemplate.Data data, String inputStr, String filePath, int inputTextColor, int textStyle) {
        checkAdapter();
        if (data == null) {
            return;
        }
        applyTemplate(ratio, inputStr, data.getBackgroundPath(), data.getForegroundPath(), filePath, null, inputTextColor, true, textStyle, 1.f, null, data, data.getTextDefaultBlock(), data.getTextBlocks(), data.getTimeBlocks(), false);
    }

    /**
     * Distributes the text over the views and restarts the render bookkeeping. With text blocks,
     * line i goes to block i; a line longer than that block's max count is cut, and the rest
     * becomes the next line. As soon as there are more lines than blocks, the default block is
     * used instead.
     */
    @SuppressLint({"RestrictedApi", "WrongConstant"})
    public void updateTextContent(String text) {
        if (ActivityUtils.isContextDestroyed(this))
            return;

        checkAdapter();
        this.text = text == null ? "" : text;
        // String.split drops trailing empty strings, so a text ending in newlines yields no empty
        // lines at the end.
        final List<String> lines = new ArrayList<>(Arrays.asList(this.text.split("\n")));

        final boolean showDefaultBlock;
        if (textBlocks.isEmpty()) {
            showDefaultBlock = true;
            // With no blocks and no default block there is nothing to show, and the render flags
            // are left as they were.
            if (defaultBlock == null)
                return;
        } else {
            boolean fallback = false;
            out:
            for (int index = 0; index < lines.size(); index++) {
                if (index >= textBlocks.size()) {
                    fallback = true;
                    break out;
                }
                int maxChar = textBlocks.get(index).getTextMaxCount();
                String line = lines.get(index);
                // Example: max counts 4 and 6 with abcdefghijklm give abcd, then efghijklm cut to
                // efghij, then klm, which finds no third block and falls back to the default
                // block.
                if (countGlyphs(line) > maxChar) {
                    int cutoff = advanceCodePoints(line, 0, maxChar);
                    lines.set(index, line.substring(0, cutoff));
                    lines.add(index + 1, line.substring(cutoff));
                }
            }
            showDefaultBlock = fallback;
        }

        // Marks the text as rendering, which keeps it hidden until the fitting or bounds pass
        // clears the flag after layout.
        setTextRendering(true);

        if (showDefaultBlock && defaultBlock != null) {
            defaultBlockView.setVisibility(View.VISIBLE);
            blockContainer.setVisibility(View.GONE);
            // Max height and autosize are reset so fitting starts from the template size. A
            // vertical container likewise loses its width limit before fitDefaultBlock sets it.
            if (defaultBlockView instanceof TextView) {
                ((TextView) defaultBlockView).setMaxHeight(Integer.MAX_VALUE);
                ((AppCompatTextView) defaultBlockView).setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_NONE);
                setTextBlockContent((TextView) defaultBlockView, true, this.text, defaultBlock.getTextSize(), textColor, textStyle);
            } else {
                ((VerticalTextContainer) defaultBlockView).setWidthLimit(Integer.MAX_VALUE);
                fillVerticalBlock((VerticalTextContainer) defaultBlockView, this.text, defaultBlock.getTextSize(), textColor, textStyle);
            }
            adapter.onTextColorChanged(textColor);
            // Posted so it runs after this call returns; fitDefaultBlock reads the laid-out size
            // and clears the text flag.
            post(this::fitDefaultBlock);
        } else {
            defaultBlockView.setVisibility(View.GONE);
            blockContainer.setVisibility(View.VISIBLE);

            final int usedBlockCount = Math.min(lines.size(), textBlocks.size());
            // Rebuilds the block flags before the loop, because the loop clears them through
            // setBlockRendered and the decoration step.
            resetBlockRendering();

            boolean allSameColor = true;
            for (int d = 0; d < textBlocks.size(); d++) {
                // Child 2d is the block's anchor and child 2d + 1 is its text view.
                View blockRoot = blockContainer.getChildAt(d * 2);
                TextView textView = (TextView) blockContainer.getChildAt(d * 2 + 1);
                if (d < usedBlockCount) {
                    blockRoot.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.VISIBLE);
                    if (d == 0) {
                        // The first anchor's margins are reset because updateTextBounds grows them
                        // to keep text inside the container.
                        resetMargins(blockRoot);
                    }
                    TextPicTemplate.TextBlock textBlock = textBlocks.get(d);

                    int blockColor = resolveTextColor(textBlock);
                    if (allSameColor && blockColor != textColor) allSameColor = false;

                    // A block text style of -1 means the global style.
                    int blockStyle = textBlock.getTextStyle() != -1 ? textBlock.getTextStyle() : textStyle;
                    setTextBlockContent(textView, textBlock.isHorizontal(), lines.get(d), textBlock.getTextSize(), blockColor, blockStyle);
                    // Runs after setTextBlockContent, so decoration padding overrides the italic
                    // padding set there.
                    updateForegroundOrDecoration(d, textView, textBlock);
                } else {
                    blockRoot.setVisibility(View.GONE);
                    textView.setVisibility(View.GONE);
                    // Unused blocks are hidden and count as rendered at once.
                    setBlockRendered(d);
                }
            }
            // Reports 0 when the used blocks show different colors.
            adapter.onTextColorChanged(allSameColor ? textColor : 0);
            // The bounds need the new layout, so they are computed in a posted call, which also
            // clears the text flag.
            post(this::updateTextBounds);
        }

        updateContainerDecoration();
    }

    /**
     * Swaps the font and redraws the current text. Each view's font tag then differs, so the new
     * typeface is applied.
     */
    public void applyFont(TextPicFont font) {
        if (ActivityUtils.isContextDestroyed(this))
            return;

        fontPath = font.getFontPath();
        fontName = font.getFontName();
        updateTextContent(text);
    }

    /**
     * Forces one color everywhere. Block colors are switched off, and every TextView in the
     * default block, block container and time container gets the color; Space anchors are skipped
     * by the type check.
     */
    public void setTextColor(int textColor) {
        if (ActivityUtils.isContextDestroyed(this))
            return;

        checkAdapter();
        this.textColor = textColor;
        useBlockColor = false;
        if (defaultBlockView != null) {
            if (defaultBlockView instanceof TextView) {
                ((TextView) defaultBlockView).setTextColor(textColor);
            } else {
                ((VerticalTextContainer) defaultBlockView).setChildTextColor(textColor);
            }
        }
        if (blockContainer != null) {
            for (int i = 0; i < blockContainer.getChildCount(); i++) {
                View child = blockContainer.getChildAt(i);
                if (child instanceof TextView) {
                    ((TextView) child).setTextColor(textColor);
                }
            }
        }
        if (timeContainer != null) {
            for (int i = 0; i < timeContainer.getChildCount(); i++) {
                View child = timeContainer.getChildAt(i);
                if (child instanceof TextView) {
                    ((TextView) child).setTextColor(textColor);
                }
            }
        }
        adapter.onTextColorChanged(textColor);
    }

    /**
     * A block starts as rendering exactly when it has a decoration path. Its flag is later cleared
     * by the decoration listener, by being unused, or by having empty text.
     */
    private void resetBlockRendering() {
        int size = textBlocks.size();
        blockRendering = new boolean[size];
        for (int i = 0; i < size; i++) {
            blockRendering[i] = !TextUtils.isEmpty(textBlocks.get(i).getDecoration9PatchPath());
        }
        refreshRenderState();
    }

    private boolean hasRenderingBlocks() {
        if (blockRendering == null || blockRendering.length == 0) {
            return false;
        }
        for (boolean rendering : blockRendering) {
            if (rendering) {
                return true;
            }
        }
        return false;
    }

    /**
     * Treats a high surrogate, or a character followed by U+FE0F, as a two-char emoji unit for
     * toVerticalText.
     */
    private static boolean isEmojiAt(String str, int offset) {
        boolean isSurrogate = Character.isHighSurrogate(str.charAt(offset));
        boolean hasVariant = offset + 1 < str.length() && str.charAt(offset + 1) == '\uFE0F';
        return isSurrogate || hasVariant;
    }

    /**
     * Counts code points and subtracts each variation selector from U+FE00 to U+FE0F, never going
     * below 0. Example: a surrogate pair counts 1, and a letter followed by U+FE0F also counts 1.
     */
    public static int countGlyphs(String input) {
        int length = Character.codePointCount(input, 0, input.length());
        for (int index = 0; index < input.length(); index++) {
            char character = input.charAt(index);
            if (character >= 0xFE00 && character <= 0xFE0F) {
                length--;
            }
        }
        return Math.max(length, 0);
    }

    /**
     * Moves glyphCount code points from startIndex, then past one trailing variation selector so a
     * glyph is not split from it. Example: x, U+FE0F, y moved from 0 by 1 lands on 2.
     * offsetByCodePoints throws if the text runs out.
     */
    private static int advanceCodePoints(String input, int startIndex, int glyphCount) {
        int advancedIndex = Character.offsetByCodePoints(input, startIndex, glyphCount);
        if (advancedIndex < input.length()) {
            char character = input.charAt(advancedIndex);
            if (character >= 0xFE00 && character <= 0xFE0F) {
                advancedIndex++;
            }
        }
        return advancedIndex;
    }

    // Puts emoji on their own lines, turns spaces into line breaks and pads spaced characters for vertical layout.
    private String toVerticalText(String text) {
        // Each emoji unit is copied as two chars together, and the i == 1 branch breaks before an
        // emoji that follows a single first character. A space adds a newline only if the text
        // does not already end with one, then adds one more. Example: ab cd becomes ab, newline,
        // newline, cd.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (isEmojiAt(text, i)) {
                int previous = i - 2;
                if (previous >= 0) {
                    if (!isEmojiAt(text, previous)) {
                        builder.append('\n');
                    }
                } else if (i == 1) {
                    builder.append('\n');
                }
                builder.append(text.charAt(i));
                i++;
                builder.append(text.charAt(i));
            } else if (' ' == text.charAt(i)) {
                String current = builder.toString();
                int last = current.length() - 1;
                if (last >= 0 && !current.substring(last).equals("\n")) {
                    builder.append("\n");
                }
                builder.append("\n");
            } else if (CharacterUtils.needsSpacing(text.charAt(i))) {
                if (i != 0) {
                    builder.append(" ");
                }
                builder.append(text.charAt(i));
                if (i != text.length() - 1) {
                    builder.append(" ");
                }
            } else {
                builder.append(text.charAt(i));
            }
        }
        return builder.toString();
    }

    /**
     * Returns the number as a resource id, or 0 for anything non-numeric. Callers then treat the
     * value as a path, and each such path logs a stack trace.
     */
    private int parseResId(String idStr) {
        try {
            return Integer.parseInt(idStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Turns the container's current spot after a drag back into margins, so later layouts keep it
     * there. The offset is the container's center minus half the canvas width. Example: left 300
     * and right 700 on a width of 1080 give 500 - 540 = -40, so the leftMargin is -5440 against a
     * rightMargin of -5400.
     */
    @SuppressLint("RtlHardcoded")
    private void centerContainer() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) textContainer.getLayoutParams();
        if (lp != null) {
            lp.leftMargin = (textContainer.getLeft() + textContainer.getRight()) / 2 - getTrueWidth() / 2;
            int topMargin = (textContainer.getTop() + textContainer.getBottom()) / 2 - getTrueHeight() / 2;
            lp.leftMargin += SPACE_SIZE;
            lp.topMargin = topMargin + SPACE_SIZE;
            lp.rightMargin = SPACE_SIZE;
            lp.bottomMargin = SPACE_SIZE;
            textContainer.requestLayout();
        }
    }

    /**
     * Sets the ratio, sizes the background view and this layout to the canvas size, rescales, and
     * then loads the background. An empty path clears it through Glide, # marks a color, a number
     * is a resource id, and anything else is a Glide path. The background is CENTER_CROP at index
     * 0.
     */
    public void updateBackground(TextPicRatio ratio, String backgroundPath) {
        if (ActivityUtils.isContextDestroyed(this))
            return;

        checkAdapter();
        FrameLayout.LayoutParams lp;
        this.ratio = ratio;
        if (backgroundView == null) {
            backgroundView = new ImageView(getContext());
            backgroundView.setId(R.id.meitu_text_pic_lyt_bg);
            backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            addView(backgroundView, 0, lp);
        } else {
            lp = (FrameLayout.LayoutParams) backgroundView.getLayoutParams();
        }
        lp.width = getTrueWidth();
        lp.height = getTrueHeight();
        getLayoutParams().width = getTrueWidth();
        getLayoutParams().height = getTrueHeight();
        updateLayoutScale(true);
        requestLayout();

        if (ActivityUtils.isContextDestroyed(this))
            return;

        if (TextUtils.isEmpty(backgroundPath)) {
            Glide.with(this).load((Bitmap) null).into(backgroundView);
        } else if (backgroundPath.startsWith("#")) {
            backgroundView.setImageDrawable(new ColorDrawable(Color.parseColor(backgroundPath)));
        } else if (parseResId(backgroundPath) != 0) {
            backgroundView.setImageResource(parseResId(backgroundPath));
        } else {
            Glide.with(this).load(backgroundPath).into(backgroundView);
        }
    }

    /**
     * Canvas height: 1080 for the 1:1 ratio and 1920 for every other ratio.
     */
    private int getTrueHeight() {
        return ratio == TextPicRatio.RATIO_1_1 ? 1080 : 1920;
    }

    /**
     * Canvas width: 1080 for every ratio.
     */
    private int getTrueWidth() {
        return ratio == TextPicRatio.RATIO_1_1 ? 1080 : 1080;
    }

    public String getText() {
        return text == null ? "" : text;
    }

    /**
     * Returns the offset that applyPosition and centerContainer store, as left minus right and top
     * minus bottom margin, or null before the container exists. Example: margins of -5440 and
     * -5400 give -40.
     */
    public int[] getTextPosition() {
        if (textContainer == null) {
            return null;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) textContainer.getLayoutParams();
        return new int[]{lp.leftMargin - lp.rightMargin, lp.topMargin - lp.bottomMargin};
    }

    /**
     * The x scale stands for both axes, because applyScale always sets them equal; returns 1
     * before the container exists.
     */
    public float getTextScale() {
        if (textContainer == null) {
            return 1f;
        }
        return textContainer.getScaleX();
    }

    public boolean hasTextContainer() {
        return textContainer != null;
    }

    public boolean hasColorOverride() {
        return useBlockColor;
    }

    /**
     * Upper scale bound: 360 over the largest text size among blocks that have both a size and a
     * max count, with that size taken as at least 27. Example: sizes 40 and 90 give 360 / 90 = 4
     * here and 27 / 40 = 0.675 as the lower bound, keeping block text between 27 and 360 px on the
     * canvas.
     */
    private float getBlocksTextMaxScale() {
        float maxValue = 27;
        for (int i = 0; i < textBlocks.size(); i++) {
            float textSize = textBlocks.get(i).getTextSize();
            if (textSize != 0 && textBlocks.get(i).getTextMaxCount() != 0) {
                maxValue = Math.max(textSize, maxValue);
            }
        }
        return 360 / maxValue;
    }

    /**
     * Lower scale bound: 27 over the smallest qualifying size, taken as at most 360. With no
     * qualifying block it is 27 / 360 = 0.075.
     */
    private float getBlocksTextMinScale() {
        float minValue = 360;
        for (int i = 0; i < textBlocks.size(); i++) {
            float textSize = textBlocks.get(i).getTextSize();
            if (textSize != 0 && textBlocks.get(i).getTextMaxCount() != 0) {
                minValue = Math.min(textSize, minValue);
            }
        }
        return 27 / minValue;
    }

    /**
     * The default block's bounds come from its current text size, using the first column for a
     * vertical block. Without a size, both bounds are 1.
     */
    private float getDefaultBlockMaxScale() {
        float currentSize = defaultBlockView == null
                ? 0
                : defaultBlockView instanceof TextView
                ? ((TextView) defaultBlockView).getTextSize()
                : ((VerticalTextContainer) defaultBlockView).getFirstTextSize();
        return currentSize != 0 ? 360 / currentSize : 1f;
    }

    private float getDefaultBlockMinScale() {
        float currentSize = defaultBlockView == null
                ? 0
                : defaultBlockView instanceof TextView
                ? ((TextView) defaultBlockView).getTextSize()
                : ((VerticalTextContainer) defaultBlockView).getFirstTextSize();
        return currentSize != 0 ? 27 / currentSize : 1f;
    }

    /**
     * A block color of 0 counts as unset, so fully transparent black cannot serve as a block
     * color.
     */
    private int resolveTextColor(TextPicTemplate.TextBlock textBlock) {
        return useBlockColor && textBlock.getTextColor() != 0 ? textBlock.getTextColor() : textColor;
    }

    private int resolveTimeColor(TextPicTemplate.TimeBlock timeBlock) {
        return useBlockColor && timeBlock.getTextColor() != 0 ? timeBlock.getTextColor() : textColor;
    }

    /**
     * Line spacing for vertical text by font, matched on substrings of the font path or name; the
     * first match wins, and unmatched fonts use 1.
     */
    float getVerticalTextLineSpacingMult() {
        if (fontPath != null && fontPath.contains("新蒂金钟体")
                || fontPath != null && fontPath.contains("SentyGoldenBell")
                || fontName != null && fontName.contains("新蒂金钟体")) {
            return 0.62f;
        }
        if (fontPath != null && fontPath.contains("新蒂赵孟頫体")
                || fontPath != null && fontPath.contains("SentyZHAO")
                || fontName != null && fontName.contains("新蒂赵孟頫体")) {
            return 1.3f;
        }
        if (fontPath != null && fontPath.contains("新蒂下午茶体")
                || fontPath != null && fontPath.contains("SentyTEA")
                || fontName != null && fontName.contains("新蒂下午茶体")) {
            return 0.7f;
        }
        if (fontPath != null && fontPath.contains("新蒂小丸子体")
                || fontPath != null && fontPath.contains("SentyMARUKO")
                || fontName != null && fontName.contains("新蒂小丸子体")) {
            return 0.7f;
        }
        if (fontPath != null && fontPath.contains("segoesc")
                || fontName != null && fontName.contains("Segoesc")) {
            return 0.7f;
        }
        if (fontPath != null && fontPath.contains("SentyBrush")
                || fontName != null && fontName.contains("SentyBrush")) {
            return 0.8f;
        }
        return 1f;
    }

    /**
     * Re-creates the text container when it is not a child, placing it above the foreground with a
     * listener that keeps its pivot on the text. A new text container leaves the old default block
     * and block container detached, so updateDefaultBlock and updateTextBlocks rebuild them. The
     * time container fills the layout above the text.
     */
    private void ensureContainers() {
        if (indexOfChild(textContainer) == -1) {
            textContainer = new FrameLayout(getContext());
            textContainer.setId(R.id.meitu_text_pic_lyt_text_container);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            textContainer.addOnLayoutChangeListener(this::updatePivot);
            addView(textContainer, indexOfChild(foregroundView) + 1, lp);
        }
        if (indexOfChild(timeContainer) == -1) {
            timeContainer = new ConstraintLayout(getContext());
            timeContainer.setId(R.id.meitu_text_pic_lyt_time_container);
            FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            addView(timeContainer, indexOfChild(textContainer) + 1, lp2);
        }
    }

    /**
     * With blocks shown, the pivot is the center of the text bounds, so scaling happens around the
     * visible text; otherwise it is the container's center. Example: a block container left of 20
     * and a bounds center x of 300 give a pivot x of 320.
     */
    private void updatePivot(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (blockContainer.getVisibility() == View.VISIBLE && textBounds != null) {
            view.setPivotX(blockContainer.getLeft() + (textBounds.centerX()));
            view.setPivotY(blockContainer.getTop() + textBounds.centerY());
        } else {
            view.setPivotX((right - left) / 2f);
            view.setPivotY((bottom - top) / 2f);
        }
    }

    /**
     * All three fit endings simply clear the text flag.
     */
    private void onFitGrowDone() {
        setTextRendering(false);
    }

    private void onFitShrinkDone() {
        setTextRendering(false);
    }

    private void onFitAbandoned() {
        setTextRendering(false);
    }

    /**
     * index must lie inside blockRendering. BlockDecorationListener checks the range, and
     * updateTextContent passes only indexes below the block count the array was sized to.
     */
    final void setBlockRendered(int index) {
        blockRendering[index] = false;
        refreshRenderState();
    }

    final void setContainerRendering(boolean rendering) {
        this.containerRendering = rendering;
        refreshRenderState();
    }

    private void setTextRendering(boolean rendering) {
        this.textRendering = rendering;
        refreshRenderState();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops pending delayed retries of updateTextBounds.
        removeCallbacks(updateRunnable);
    }

    /**
     * Up and cancel end any drag and are never intercepted; other events are intercepted when the
     * drag helper says so.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                dragHelper.cancel();
                return false;
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Both the pinch detector and the drag helper see every event, and the event is always
        // consumed. ACTION_DOWN clears the pinch mark for the new gesture.
        lastEvent = event;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchHandled = false;
        }
        scaleDetector.onTouchEvent(event);
        dragHelper.processTouchEvent(event);
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setAdapter(TextPictureListener adapter) {
        this.adapter = adapter;
    }

    /**
     * Draws the layout into a bitmap of canvas size. View.draw renders in the view's own
     * coordinates, so the on-screen scale does not shrink the snapshot.
     */
    @Nullable
    public Bitmap createSnapshot() {
        Bitmap bitmap = Bitmap.createBitmap(getTrueWidth(), getTrueHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(canvas);
        return bitmap;
    }

    /**
     * Computes textBounds once the blocks are laid out, and keeps the text inside blockContainer
     * by growing the first anchor's margins on pinned edges. The first block's orientation and
     * alignment choose those edges. The pass retries while layout has not settled and clears the
     * text flag when done.
     */
    private void updateTextBounds() {
        if (textBlocks != null && textBlocks.size() >= 2) {
            TextPicTemplate.TextBlock masterBlock = textBlocks.get(0);
            boolean pinTop = false;
            boolean pinLeft = false;
            boolean pinBottom = false;
            boolean pinRight = false;
            if (masterBlock.isHorizontal()) {
                switch (masterBlock.getTextAlignment()) {
                    case ALIGN_NORMAL: {
                        pinLeft = true;
                        pinTop = true;
                        break;
                    }
                    case ALIGN_OPPOSITE: {
                        pinTop = true;
                        pinRight = true;
                        break;
                    }
                    default: {
                        pinTop = true;
                        break;
                    }
                }
            } else {
                switch (masterBlock.getTextAlignment()) {
                    case ALIGN_NORMAL: {
                        pinLeft = true;
                        pinTop = true;
                        break;
                    }
                    case ALIGN_OPPOSITE: {
                        pinLeft = true;
                        pinBottom = true;
                        break;
                    }
                    default: {
                        pinLeft = true;
                        break;
                    }
                }
            }

            try {
                View firstChild = blockContainer.getChildAt(0);
                View secondChild = blockContainer.getChildAt(2);
                // Layout counts as settled when the second block's anchor sits within a tenth of
                // its template offset, or 4 px, of the first anchor. Example: a relative y of 200
                // with an actual 150 differs by 50 > 20, so it retries in 100 ms.
                if (secondChild.getVisibility() == View.VISIBLE) {
                    TextPicTemplate.TextBlock secondBlock = textBlocks.get(1);
                    int actualDeltaX = secondChild.getLeft() - firstChild.getLeft();
                    int actualDeltaY = secondChild.getTop() - firstChild.getTop();
                    if (!(Math.abs(secondBlock.getRelativeY() - actualDeltaY) <= Math.max(Math.abs(secondBlock.getRelativeY() / 10), 40 / 10)
                            && Math.abs(secondBlock.getRelativeX() - actualDeltaX) <= Math.max(Math.abs(secondBlock.getRelativeX() / 10), 40 / 10))) {
                        postDelayed(updateRunnable, 100);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            ViewGroup.MarginLayoutParams containerMargins = (ViewGroup.MarginLayoutParams) blockContainer.getChildAt(0).getLayoutParams();
            int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE, left = 0x7fffffff, top = 0x7fffffff;
            int maxChildren = textBlocks.size();
            for (int i = 0; i < maxChildren; i++) {
                // Stops at the first hidden block, because unused blocks are always the trailing
                // ones.
                if (i * 2 + 1 >= blockContainer.getChildCount()) {
                    break;
                }
                View child = blockContainer.getChildAt(i * 2 + 1);
                if (child.getVisibility() == View.GONE) {
                    break;
                }
                // An overhang past a pinned edge raises the anchor's margin on that side to at
                // least the overhang, which moves every block inward. The margins only grow until
                // resetMargins clears them.
                if (pinLeft && child.getLeft() < 0) {
                    containerMargins.leftMargin = Math.max(containerMargins.leftMargin, -child.getLeft());
                }
                if (pinTop && child.getTop() < 0) {
                    containerMargins.topMargin = Math.max(containerMargins.topMargin, -child.getTop());
                }
                if (pinRight && child.getRight() > blockContainer.getWidth()) {
                    containerMargins.rightMargin = Math.max(containerMargins.rightMargin, child.getRight() - blockContainer.getWidth());
                }
                if (pinBottom && child.getBottom() > blockContainer.getHeight()) {
                    containerMargins.bottomMargin = Math.max(containerMargins.bottomMargin, child.getBottom() - blockContainer.getHeight());
                }
                if (child.getVisibility() == View.VISIBLE) {
                    // A view that has text but zero size is not measured yet, so the whole pass
                    // retries in 300 ms.
                    if (child.getWidth() == 0 || child.getHeight() == 0) {
                        if (child instanceof TextView) {
                            if (!TextUtils.isEmpty(((TextView) child).getText())) {
                                postDelayed(updateRunnable, 300);
                                return;
                            }
                        }
                    } else {
                        if (child.getLeft() < left) {
                            left = child.getLeft();
                        }
                        if (child.getTop() < top) {
                            top = child.getTop();
                        }
                        if (child.getRight() > right) {
                            right = child.getRight();
                        }
                        if (child.getBottom() > bottom) {
                            bottom = child.getBottom();
                        }
                    }
                }
            }

            blockContainer.getChildAt(0).requestLayout();
            final int leftMargin = containerMargins.leftMargin;
            final int rightMargin = containerMargins.rightMargin;
            final int topMargin = containerMargins.topMargin;
            final int bottomMargin = containerMargins.bottomMargin;
            // The bounds are shifted by the anchor's net margins to match the relayout just
            // requested. Example: a child at left -30 with zero margins raises the left margin to
            // 30, so the bounds start at -30 + 30 = 0.
            textBounds = new Rect(left + (leftMargin - rightMargin), top + (topMargin - bottomMargin), right + (leftMargin - rightMargin), bottom + (topMargin - bottomMargin));
        } else if (textBlocks != null
                && textBlocks.size() == 1
                && blockContainer.getChildCount() == 2
                && blockContainer.getChildAt(1).getVisibility() == View.VISIBLE) {
            // With a single block, the bounds are just its visible text view; otherwise they are
            // null.
            View onlyChild = blockContainer.getChildAt(1);
            textBounds = new Rect(onlyChild.getLeft(), onlyChild.getTop(), onlyChild.getRight(), onlyChild.getBottom());
        } else {
            textBounds = null;
        }
        setTextRendering(false);
    }

    /**
     * Fits the default block into the canvas minus its margins while keeping on-canvas text
     * between 27 and 360 px. The limits are divided by the container scale, so scale 1.5 gives 18
     * to 240 px. It re-posts itself while shrinking and clears the text flag when done.
     */
    @SuppressLint({"RestrictedApi", "WrongConstant"})
    private void fitDefaultBlock() {
        if (defaultBlock == null) {
            return;
        }
        int minTextSize = (int) (27 / getTextScale());
        int maxTextSize = (int) (360 / getTextScale());
        if (defaultBlockView instanceof TextView) {
            int targetHeight = getTrueHeight() - defaultBlock.getMargin()[1] - defaultBlock.getMargin()[3];
            // When the view is too tall, caps its height and turns on uniform autosize in 1 px
            // steps, then checks again on the next pass.
            if (defaultBlockView.getHeight() > targetHeight) {
                if (((TextView) defaultBlockView).getTextSize() > minTextSize) {
                    ((TextView) defaultBlockView).setMaxHeight(targetHeight);
                    ((AppCompatTextView) defaultBlockView).setAutoSizeTextTypeUniformWithConfiguration(minTextSize, maxTextSize, 1, TypedValue.COMPLEX_UNIT_PX);
                    post(this::fitDefaultBlock);
                    return;
                }
            } else if (((TextView) defaultBlockView).getMaxHeight() < Integer.MAX_VALUE) {
                Layout textLayout = ((TextView) defaultBlockView).getLayout();
                if (textLayout != null) {
                    int expected = textLayout.getHeight();
                    if (expected < targetHeight) {
                        ((TextView) defaultBlockView).setMaxHeight(expected);
                        post(this::onFitShrinkDone);
                        return;
                    }
                    if (expected > targetHeight) {
                        ((TextView) defaultBlockView).setMaxHeight(Integer.MAX_VALUE);
                        post(this::onFitGrowDone);
                        return;
                    }
                }
            }
        } else {
            // When the view is too wide and can still shrink, the width limit is set and fitText
            // works on the BackgroundExecutor. Its callback clears the flag; otherwise the flag is
            // cleared below.
            int targetWidth = getTrueWidth() - defaultBlock.getMargin()[0] - defaultBlock.getMargin()[2];
            if (defaultBlockView.getWidth() > targetWidth
                    && ((VerticalTextContainer) defaultBlockView).getFirstTextSize() > minTextSize) {
                ((VerticalTextContainer) defaultBlockView).setWidthLimit(targetWidth);
                if (((VerticalTextContainer) defaultBlockView).fitText(minTextSize, this::onFitAbandoned)) {
                    return;
                }
            }
        }
        setTextRendering(false);
    }

    /**
     * Column view: a one-em maximum width wraps the text to about one character per row, centered
     * horizontally.
     */
    @NonNull
    private TextView createBlockTextView() {
        ItalicTextView textView = new ItalicTextView(getContext());
        textView.setId(View.generateViewId());
        textView.setIncludeFontPadding(false);
        textView.setMaxEms(1);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        return textView;
    }

    @NonNull
    private TextView createSingleLineTextView() {
        ItalicTextView textView = new ItalicTextView(getContext());
        textView.setId(View.generateViewId());
        textView.setIncludeFontPadding(false);
        textView.setSingleLine();
        return textView;
    }

    /**
     * Host callbacks. The top and bottom limits are screen pixels, which drag clamping divides by
     * this layout's scale. postTask runs decoration chunk generation, and setBusy mirrors the
     * render flags.
     */
    public interface TextPictureListener {

        int getTopLimit();

        int getBottomLimit();

        void postTask(Runnable task);

        void setBusy(boolean busy);

        void onTextLayoutChanged();

        void onTextColorChanged(int color);

        void onDragEnded(boolean hasDefaultBlock);

        void onFontLoadFailed(String path);
    }

    /**
     * Row of vertical columns for the default block. heightLimit sets how many glyphs fit in a
     * column in fillVerticalBlock, and widthLimit is the width that fitText shrinks the text
     * toward.
     */
    class VerticalTextContainer extends LinearLayout {
        private int widthLimit;
        private int heightLimit;

        public VerticalTextContainer(Context context) {
            super(context);
        }

        /**
         * Text size of the first column, or 0 when empty; the children are the ItalicTextView
         * columns from fillVerticalBlock.
         */
        public float getFirstTextSize() {
            if (getChildCount() == 0) {
                return 0;
            } else {
                return ((AppCompatTextView) getChildAt(0)).getTextSize();
            }
        }

        /**
         * Returns true when a background shrink has started, in which case onResume runs after the
         * new size is applied. Returns false when the container is narrower than the limit, is
         * empty, is already at the minimum size, or has no layout at or above that size.
         */
        public boolean fitText(int minTextSize, Runnable onResume) {
            if (getWidth() < widthLimit || getChildCount() == 0) {
                return false;
            }

            TextView child = (TextView) getChildAt(0);

            if (child.getTextSize() == minTextSize) {
                return false;
            }

            // onPreDraw gives the child a Layout to read before it is drawn.
            child.onPreDraw();
            Layout layout = child.getLayout();

            if (layout != null && layout.getPaint() != null) {
                if (layout.getPaint().getTextSize() >= minTextSize) {
                    BackgroundExecutor.getExecutor().submit(() -> shrinkToFit(layout, minTextSize, onResume));
                    return true;
                }
            }
            return false;
        }

        /**
         * Runs on the BackgroundExecutor, trying sizes from one below the current size down to
         * just above the minimum. Each size gives glyphs per column from the height limit, a
         * column count for the whole text, and a column width scaled from the current layout. The
         * first size whose columns fit the width limit is applied, or the minimum if none does.
         * Example: with 4 columns at every size, a layout 100 wide at size 100 and a limit of 350,
         * the first fit is 87, since 4 x 87 = 348.
         */
        private void shrinkToFit(Layout layout, int minTextSize, Runnable onResume) {
            int textLength = countGlyphs(text);
            int layoutWidth = layout.getWidth();
            float layoutTextSize = layout.getPaint().getTextSize();

            float lineSpacingMultiplier = getVerticalTextLineSpacingMult();
            Paint paint = new Paint(layout.getPaint());
            for (int size; (size = (int) paint.getTextSize() - 1) > minTextSize; ) {
                paint.setTextSize(size);
                int minHeightPerLine = Math.round(paint.getFontMetricsInt(null) * lineSpacingMultiplier);
                int lines = (int) Math.ceil(textLength * 1.0f / ((heightLimit - (paint.getFontMetricsInt().descent - paint.getFontMetricsInt().ascent)) / minHeightPerLine + 1));
                if (lines * (int) (size * layoutWidth / layoutTextSize) <= widthLimit) {
                    scheduleApply(size, onResume);
                    return;
                }
            }
            scheduleApply(minTextSize, onResume);
        }

        /**
         * Hands the chosen size back to the main thread through post.
         */
        private void scheduleApply(float textSize, Runnable onResume) {
            post(() -> applyTextSize(textSize, onResume));
        }

        /**
         * Rebuilds the columns at the new size with the layout's current text, color and style,
         * then posts onResume.
         */
        private void applyTextSize(float textSize, Runnable onResume) {
            fillVerticalBlock(this, text, textSize, textColor, textStyle);
            post(onResume);
        }

        public int getHeightLimit() {
            return heightLimit;
        }

        public void setHeightLimit(int heightLimit) {
            this.heightLimit = heightLimit;
        }

        public void setWidthLimit(int widthLimit) {
            this.widthLimit = widthLimit;
        }

        public void setChildTextColor(int color) {
            for (int i = 0; i < getChildCount(); i++) {
                ((AppCompatTextView) getChildAt(i)).setTextColor(color);
            }
        }
    }

    /**
     * Drag rules: only the text container is moved. The background and time container are held at
     * 0, and their attempted moves only add to the drag distance. Movement under a 5 dp slop
     * counts as a tap and is undone.
     */
    private class TextPictureDragCallback extends CacheConfig.VideoPhotoCompressorCompanion {

        private final int touchSlop = (int) (5 * getResources().getDisplayMetrics().density);
        private int dragDistance;

        /**
         * Nothing is captured during a pinch.
         */
        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            return !scaling;
        }

        @Override
        public void onViewCaptured(@NonNull View capturedChild, int activePointerId) {
            dragDistance = 0;
        }

        /**
         * Returns 0 for the background, the time container and any other child. For the text
         * container, it keeps the center of the text within the canvas width, and during a pinch
         * it holds the old left. Example: relative left 100, half width 200 and a proposed left of
         * -400 put the center at -100, so left becomes -300.
         */
        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            if (child == backgroundView || child == timeContainer) {
                dragDistance += Math.abs(dx);
                return 0;
            } else if (child == textContainer) {
                if (scaling) {
                    return left - dx;
                }

                final int childHalfWidth;
                final int childRelativeLeft;
                if (blockContainer.getVisibility() == View.VISIBLE && textBounds != null) {
                    childHalfWidth = textBounds.width() / 2;
                    childRelativeLeft = blockContainer.getLeft() + textBounds.left;
                } else {
                    childHalfWidth = textContainer.getWidth() / 2;
                    childRelativeLeft = blockContainer.getLeft();
                }

                if (left + childRelativeLeft + childHalfWidth < 0) {
                    return 0 - childHalfWidth - childRelativeLeft;
                } else if (left + childRelativeLeft + childHalfWidth > getTrueWidth()) {
                    return getTrueWidth() - childHalfWidth - childRelativeLeft;
                } else {
                    return left;
                }
            } else {
                return 0;
            }
        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            if (child == backgroundView || child == timeContainer) {
                dragDistance += Math.abs(dy);
                return 0;
            }

            if (scaling) {
                return top - dy;
            }

            final int childHalfHeight;
            final int childRelativeTop;
            if (blockContainer.getVisibility() == View.VISIBLE && textBounds != null) {
                childHalfHeight = textBounds.height() / 2;
                childRelativeTop = blockContainer.getTop() + textBounds.top;
            } else {
                childHalfHeight = textContainer.getHeight() / 2;
                childRelativeTop = blockContainer.getTop();
            }

            final int minY;
            if (ratio == TextPicRatio.RATIO_1_1) {
                minY = 0;
            } else {
                // Top and bottom limits are converted from screen pixels to canvas pixels by the
                // layout's scale, while the 1:1 ratio uses the full height. Example: a limit of
                // 100 at scale 0.5 gives 200.
                minY = (int) (adapter.getTopLimit() / getScaleY());
            }
            final int maxY;
            if (ratio == TextPicRatio.RATIO_1_1) {
                maxY = 0;
            } else {
                maxY = (int) (adapter.getBottomLimit() / getScaleY());
            }

            if (top + childRelativeTop + childHalfHeight < minY) {
                return minY - childHalfHeight - childRelativeTop;
            } else if (top + childRelativeTop + childHalfHeight > getTrueHeight() - maxY) {
                return getTrueHeight() - maxY - childHalfHeight - childRelativeTop;
            } else {
                return top;
            }
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xVelocity, float yVelocity) {
            // Under the slop, the gesture is a tap and is reported unless a pinch took place. A
            // real drag of the text reports the change and converts the new spot into margins.
            if (isWithinTapSlop()) {
                if (!touchHandled) {
                    adapter.onDragEnded(defaultBlock != null);
                }
            } else if (releasedChild == textContainer) {
                adapter.onTextLayoutChanged();
                centerContainer();
            }
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            if (scaling) {
                return;
            }
            // Moves under the slop are undone at once, so a tap does not nudge the text. Example:
            // at density 3 the slop is 15 px.
            dragDistance += (int) Math.hypot(dx, dy);
            if (isWithinTapSlop()) {
                ViewCompat.offsetLeftAndRight(changedView, -dx);
                ViewCompat.offsetTopAndBottom(changedView, -dy);
            }
        }

        private boolean isWithinTapSlop() {
            return dragDistance < touchSlop;
        }
    }

    /**
     * Scales relative to the state at pinch start: the start scale times the current span over the
     * start span, clamped by applyScale. Example: a start of 1.2 with the span going from 300 to
     * 450 gives 1.8.
     */
    private class PinchScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float startScale = 1f;
        private float startSpan = 0f;
        private float minScale;
        private float maxScale;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale = startScale * detector.getCurrentSpan() / startSpan;
            applyScale(scale, minScale, maxScale, false);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Needs two pointers in the last event. It then freezes dragging, marks the gesture so
            // its release is not a tap, and captures the start scale, span and block limits.
            if (lastEvent.getPointerCount() < 2) {
                return false;
            }
            scaling = true;
            touchHandled = true;
            startScale = getTextScale();
            startSpan = detector.getCurrentSpan();
            minScale = getBlocksTextMinScale();
            maxScale = getBlocksTextMaxScale();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaling = false;
        }
    }

    /**
     * On API 28 and below, sets ScaleGestureDetector's private mMinSpan to 1 through reflection; a
     * missing or inaccessible field is only logged.
     */
    private static class CompatScaleGestureDetector extends ScaleGestureDetector {

        private CompatScaleGestureDetector(Context context, PinchScaleListener onPinchScaleListener) {
            super(context, onPinchScaleListener);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                try {
                    Field minSpanField = ScaleGestureDetector.class.getDeclaredField("mMinSpan");
                    minSpanField.setAccessible(true);
                    minSpanField.set(this, 1);
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Text view whose measured width grows by 18% of the text size for italic faces, with
     * applyTextStyle padding the left by half of it. Example: size 100 adds 18 px.
     */
    public static class ItalicTextView extends AppCompatTextView {

        public ItalicTextView(Context context) {
            super(context);
        }


        private static int getItalicOffset(TextView v) {
            return (int) (v.getTextSize() * 0.18f);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            Typeface typeface = getTypeface();
            if (typeface != null && typeface.isItalic()) {
                setMeasuredDimension(getMeasuredWidth() + getItalicOffset(this), getMeasuredHeight());
            }
        }
    }

    /**
     * Static and set by every constructor; processed decoration PNGs are stored here under names
     * derived from their source path.
     */
    public static String decorationDir;
    /**
     * Preferences group that holds the Base64 chunk bytes for each decoration path.
     */
    private static final String decorationChunkKey = "text_pic_decoration_chunk";

    /**
     * Glide listener for a nine-patch decoration. A loaded bitmap is used directly when a chunk is
     * known, from memory or preferences, and its processed PNG is on disk. Otherwise generateChunk
     * is queued through adapter.postTask to derive the chunk and bitmap, store them, and apply
     * them if the key is still current. Subclasses decide what each reported key means.
     */
    abstract class DecorationLoadListener implements RequestListener<Bitmap> {
        private final View targetView;
        /**
         * Current decoration path; generateChunk applies its drawable only while its key still
         * equals this.
         */
        private String decorationKey;
        private boolean loadRetried = false;

        DecorationLoadListener(View view, String decorationKey) {
            this.targetView = view;
            this.decorationKey = decorationKey;
        }

        private String getDecorationFile(String url) {
            return decorationDir + FileNameUtils.toFileName(url) + ".png";
        }

        protected abstract void onDecorationFinished(String key);

        /**
         * Checks the memory cache first, then the preferences copy. Empty decoded bytes give null
         * and are not cached.
         */
        private NinePatchChunk loadChunk(String key) {
            NinePatchChunk cached = chunkCache.get(key);
            if (cached != null) {
                return cached;
            } else {
                String encoded = PrefsHelper.getString(decorationChunkKey, key, null);
                if (encoded != null) {
                    byte[] data = Base64.decode(encoded, Base64.DEFAULT);
                    if (data.length == 0) {
                        return null;
                    }
                    NinePatchChunk result = NinePatchChunk.parse(data);
                    chunkCache.put(key, result);
                    return result;
                }
            }
            return null;
        }

        private void onBitmapReady(Bitmap resource, String key) {
            // When a run for this key is already queued, this call reports completion at once
            // without setting a background.
            if (!queueChunkGeneration(resource, key)) {
                finishDecoration();
            }
        }

        private void postChunkDrawable(Bitmap bitmap, NinePatchChunk chunk) {
            post(() -> applyChunkDrawable(bitmap, chunk));
        }

        private void finishDecoration() {
            onDecorationFinished(decorationKey);
        }

        private boolean queueChunkGeneration(Bitmap resource, String key) {
            Runnable pendingTask = pendingTasks.get(key);
            if (pendingTask != null) {
                return false;
            }
            Runnable chunkTask = () -> generateChunk(resource, key);
            pendingTasks.put(key, chunkTask);
            adapter.postTask(chunkTask);
            return true;
        }

        /**
         * Result field b is the chunk and a is the bitmap to show. The chunk goes to preferences
         * and memory, and the bitmap to a PNG file. pendingTasks is cleared for the key only at
         * the end, after the file is written.
         */
        private void generateChunk(Bitmap resource, String key) {
            ua.anatolii.graphics.ninepatch.a_2 result = NinePatchChunk.createChunkFromRawBitmap(getContext(), resource);
            PrefsHelper.putString(decorationChunkKey, key, Base64.encodeToString(result.b.toBytes(), Base64.DEFAULT));
            chunkCache.put(key, result.b);

            String decorationFile = getDecorationFile(key);
            File decorationFileObj = new File(decorationFile);

            if (!decorationFileObj.exists()) {
                try {
                    //noinspection ResultOfMethodCallIgnored
                    decorationFileObj.getParentFile().mkdirs();
                    //noinspection ResultOfMethodCallIgnored
                    decorationFileObj.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try (FileOutputStream out = new FileOutputStream(decorationFile)) {
                result.a.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A current key applies the drawable; a stale key only reports the current key as
            // finished.
            if (key.equals(decorationKey)) {
                // applyChunkDrawable reports completion itself.
                postChunkDrawable(result.a, result.b);
            } else {
                post(this::finishDecoration);
            }

            // clean up
            pendingTasks.remove(key);
        }

        private void applyChunkDrawable(Bitmap bitmap, NinePatchChunk chunk) {
            NinePatchDrawable drawable = new NinePatchDrawable(getResources(), new NinePatch(bitmap, chunk.toBytes()));
            setMinimumSizeFromChunk(bitmap, chunk);
            targetView.setBackground(drawable);
            onDecorationFinished(decorationKey);
        }

        /**
         * The minimum size is the bitmap minus its stretchable spans, which leaves the fixed
         * parts. Example: width 120 with x spans 10 to 30 and 80 to 90 gives 120 - 30 = 90.
         */
        private void setMinimumSizeFromChunk(Bitmap bitmap, NinePatchChunk chunk) {
            int stretchWidth = 0;
            ArrayList<Div> xDivs = chunk.xDivs;
            if (xDivs != null) {
                for (int x = 0; x < xDivs.size(); x++) {
                    Div seg = xDivs.get(x);
                    stretchWidth += seg.stop - seg.start;
                }
            }

            int stretchHeight = 0;
            ArrayList<Div> yDivs = chunk.yDivs;
            if (yDivs != null) {
                for (int y = 0; y < yDivs.size(); y++) {
                    Div seg = yDivs.get(y);
                    stretchHeight += seg.stop - seg.start;
                }
            }

            targetView.setMinimumWidth(bitmap.getWidth() - stretchWidth);
            targetView.setMinimumHeight(bitmap.getHeight() - stretchHeight);
        }

        /**
         * The model is taken as the path string. With a known chunk and file, the processed PNG is
         * loaded and applied; if that load fails, the file is deleted and the chunk is regenerated
         * from the raw bitmap. Returning false leaves Glide's normal handling in place.
         */
        @Override
        public boolean onResourceReady(final Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            String key = (String) model;
            NinePatchChunk chunk = loadChunk(key);
            String filePath = getDecorationFile(key);

            if (chunk != null && new File(filePath).exists()) {
                Glide.with(targetView)
                        .asBitmap()
                        .load(filePath)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                new File(filePath).delete();
                                onBitmapReady(resource, key);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                postChunkDrawable(bitmap, chunk);
                                return false;
                            }
                        }).submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
            } else {
                onBitmapReady(resource, key);
            }
            return false;
        }

        /**
         * A failed load still clears the background and reports completion, so the busy state can
         * end. retryLoad may start one more load, which reports again.
         */
        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            if (e != null) {
                e.logRootCauses("Glide");
            }

            retryLoad(model);

            targetView.setBackground(null);
            targetView.setMinimumWidth(0);
            targetView.setMinimumHeight(0);
            onDecorationFinished(decorationKey);
            return false;
        }

        /**
         * Retries once per listener, and only when the model is a local file that existed and was
         * deleted; the retry reloads the current key.
         */
        private void retryLoad(Object model) {
            if (!loadRetried && model instanceof String
                    && new File(model.toString()).exists()
                    && new File(model.toString()).delete()) {
                loadRetried = true;
                Glide.with(TextPictureLayout.this)
                        .asBitmap()
                        .load(decorationKey)
                        .listener(this)
                        .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
            }
        }
    }
}
