package link;

import android.graphics.Color;

import androidx.annotation.Nullable;

import java.util.regex.Pattern;

import linktext.LinkRange;

/**
 * One link of a text: what it covers (a fixed range, every occurrence of its text, or every match
 * of a pattern), how it looks and who is told when it is tapped. LinkTextBuilder turns it into
 * LinkClickSpans.
 */
public class LinkSpan {

    /** The link types a text link of the server may carry (TextLinkParam.type). */
    public static final class LinkType {
        static final String COLON = "colon";
        static final String GOODS = "goods";
        static final String PURCHASE = "purchase";

        private LinkType() {
        }

        public static String colonType() {
            return COLON;
        }

        public static String goodsType() {
            return GOODS;
        }

        public static String purchaseType() {
            return PURCHASE;
        }

        /** Goods and purchase links show an icon before their title, so the title starts with a space. */
        public static boolean needsLeadingSpace(@Nullable String type) {
            return GOODS.equals(type) || PURCHASE.equals(type);
        }
    }

    /** Told when a link is tapped, with the tapped text. */
    public interface ClickSpanListener {
        void onSpanClick(LinkSpan span, String clickedText);
    }

    /** Told when a link is tapped, with the tapped text and the link's url. */
    public interface LinkClickListener extends ClickSpanListener {
        void onLinkClick(LinkSpan span, String clickedText, @Nullable String url);

        @Override
        default void onSpanClick(LinkSpan span, String clickedText) {
            onLinkClick(span, clickedText, span.getUrl());
        }
    }

    private final String text;
    @Nullable
    private final Pattern pattern;
    @Nullable
    private String linkType;
    @Nullable
    private LinkRange range;
    private int textColor;
    private int pressedTextColor;
    private int highlightColor;
    private float highlightAlpha = 0.2f;
    private int underlineColor;
    private boolean underline = true;
    /** A Typeface style (NORMAL, BOLD, ...) for the link's text; -1 keeps the text's own. */
    private int textStyle = -1;
    @Nullable
    private String url;
    @Nullable
    private String colorHex;
    @Nullable
    private String eventPrefix;
    @Nullable
    private ClickSpanListener clickListener;

    public LinkSpan(String text) {
        this(text, null);
    }

    public LinkSpan(String text, @Nullable String linkType) {
        this.text = text == null ? "" : text;
        this.pattern = null;
        this.linkType = linkType;
    }

    public LinkSpan(Pattern pattern) {
        this.text = "";
        this.pattern = pattern;
    }

    /** A copy of this link's look and listener over another text and range. */
    public LinkSpan copyFor(String matchedText, LinkRange matchRange) {
        LinkSpan copy = new LinkSpan(matchedText, linkType);
        copy.range = matchRange;
        copy.textColor = textColor;
        copy.pressedTextColor = pressedTextColor;
        copy.highlightColor = highlightColor;
        copy.highlightAlpha = highlightAlpha;
        copy.underlineColor = underlineColor;
        copy.underline = underline;
        copy.textStyle = textStyle;
        copy.url = url;
        copy.colorHex = colorHex;
        copy.eventPrefix = eventPrefix;
        copy.clickListener = clickListener;
        return copy;
    }

    public String getText() {
        return text;
    }

    @Nullable
    public Pattern getPattern() {
        return pattern;
    }

    @Nullable
    public String getLinkType() {
        return linkType;
    }

    @Nullable
    public LinkRange getRange() {
        return range;
    }

    public void setRange(@Nullable LinkRange range) {
        this.range = range;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getPressedTextColor() {
        return pressedTextColor;
    }

    public void setPressedTextColor(int pressedTextColor) {
        this.pressedTextColor = pressedTextColor;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    /** The background of the link while it is pressed, drawn at the highlight alpha. */
    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    public float getHighlightAlpha() {
        return highlightAlpha;
    }

    public void setHighlightAlpha(float highlightAlpha) {
        this.highlightAlpha = highlightAlpha;
    }

    /** The pressed background: the highlight colour (else the text colour) at the highlight alpha. */
    int pressedBackground(int fallback) {
        int base = highlightColor != 0 ? highlightColor : (textColor != 0 ? textColor : fallback);
        int alpha = Math.round(Color.alpha(base) * highlightAlpha);
        return Color.argb(alpha, Color.red(base), Color.green(base), Color.blue(base));
    }

    public int getUnderlineColor() {
        return underlineColor;
    }

    public void setUnderlineColor(int underlineColor) {
        this.underlineColor = underlineColor;
    }

    public int getTextStyle() {
        return textStyle;
    }

    public void setTextStyle(int textStyle) {
        this.textStyle = textStyle;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    public void setUrl(@Nullable String url) {
        this.url = url;
    }

    @Nullable
    public String getColorHex() {
        return colorHex;
    }

    public void setColorHex(@Nullable String colorHex) {
        this.colorHex = colorHex;
    }

    @Nullable
    public String getEventPrefix() {
        return eventPrefix;
    }

    public void setEventPrefix(@Nullable String eventPrefix) {
        this.eventPrefix = eventPrefix;
    }

    @Nullable
    public ClickSpanListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(@Nullable ClickSpanListener clickListener) {
        this.clickListener = clickListener;
    }
}
