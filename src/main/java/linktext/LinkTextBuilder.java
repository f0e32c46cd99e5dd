package linktext;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;

import link.LinkClickSpan;
import link.LinkSpan;
import linkmovement.LinkTouchMovementMethod;

/**
 * Builds a text with its links: each LinkSpan becomes a LinkClickSpan over its range, over each
 * occurrence of its text, or over each match of its pattern.
 */
public class LinkTextBuilder {

    private final Context context;
    private final CharSequence text;
    private final List<LinkSpan> links = new ArrayList<>();
    @Nullable
    private Boolean underline;
    private boolean clickable = true;
    private boolean autoLink;
    private boolean findOnlyFirstMatch;

    private LinkTextBuilder(Context context, @Nullable CharSequence text) {
        this.context = context;
        this.text = text == null ? "" : text;
    }

    public static LinkTextBuilder create(Context context, @Nullable CharSequence text) {
        return new LinkTextBuilder(context, text);
    }

    /**
     * Lets the links of the text view be pressed and tapped; autoLinkMask (Linkify's mask, 0 for
     * none) also links the web addresses, mails or numbers of its text.
     */
    public static void applyTo(TextView textView, int autoLinkMask) {
        if (autoLinkMask > 0) {
            Linkify.addLinks(textView, autoLinkMask);
        }
        textView.setMovementMethod(LinkTouchMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);
    }

    public LinkTextBuilder addLink(LinkSpan link) {
        links.add(link);
        return this;
    }

    /** Adds each LinkSpan of the list; other elements are skipped. */
    public LinkTextBuilder addLinks(@Nullable Collection<?> list) {
        if (list != null) {
            for (Object item : list) {
                if (item instanceof LinkSpan) {
                    links.add((LinkSpan) item);
                }
            }
        }
        return this;
    }

    /** Underlines all links (true) or none (false), whatever each link says. */
    public LinkTextBuilder setUnderline(boolean underline) {
        this.underline = underline;
        return this;
    }

    /** Clickable links take taps; otherwise they are only coloured. */
    public LinkTextBuilder setClickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    /** Also links the web addresses of the text. */
    public LinkTextBuilder setAutoLink(boolean autoLink) {
        this.autoLink = autoLink;
        return this;
    }

    /** A link by text or pattern covers only its first occurrence. */
    public LinkTextBuilder setFindOnlyFirstMatch(boolean findOnlyFirstMatch) {
        this.findOnlyFirstMatch = findOnlyFirstMatch;
        return this;
    }

    public CharSequence build() {
        SpannableString result = new SpannableString(text);
        String plain = text.toString();
        for (LinkSpan link : links) {
            LinkRange range = link.getRange();
            if (range != null) {
                int start = Math.max(0, range.getStart());
                int end = Math.min(plain.length(), range.getEnd());
                if (start < end) {
                    apply(result, link, plain.substring(start, end), start, end);
                }
            } else if (link.getPattern() != null) {
                Matcher matcher = link.getPattern().matcher(plain);
                while (matcher.find()) {
                    apply(result, link, matcher.group(), matcher.start(), matcher.end());
                    if (findOnlyFirstMatch) {
                        break;
                    }
                }
            } else if (!link.getText().isEmpty()) {
                int from = plain.indexOf(link.getText());
                while (from >= 0) {
                    int end = from + link.getText().length();
                    apply(result, link, link.getText(), from, end);
                    if (findOnlyFirstMatch) {
                        break;
                    }
                    from = plain.indexOf(link.getText(), end);
                }
            }
        }
        if (autoLink) {
            Linkify.addLinks(result, Linkify.WEB_URLS);
        }
        return result;
    }

    private void apply(Spannable target, LinkSpan link, String matched, int start, int end) {
        if (!clickable) {
            if (link.getTextColor() != 0) {
                target.setSpan(new ForegroundColorSpan(link.getTextColor()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return;
        }
        LinkSpan drawn = link;
        if (underline != null && underline != link.isUnderline()) {
            drawn = link.copyFor(matched, new LinkRange(start, end));
            drawn.setUnderline(underline);
        }
        target.setSpan(new LinkClickSpan(context, drawn, matched), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
