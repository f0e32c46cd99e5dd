/*
 * Tests LinkTextBuilder, which turns plain text and a list of LinkSpan rules into spanned text
 * carrying LinkClickSpan objects. Text, range and pattern rules decide which characters each span
 * covers. The tests click the spans to check which listener runs and with what arguments, and
 * check the builder's first-match and underline settings.
 */
package linktext;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.Spanned;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import link.LinkClickSpan;
import link.LinkSpan;

/**
 * Runs under Robolectric because the spans, the TextView and the application context all need
 * Android classes.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkTextBuilderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns every LinkClickSpan over the whole text; the text must be a Spanned, which the
     * builder's output is.
     */
    private static LinkClickSpan[] spans(CharSequence text) {
        return ((Spanned) text).getSpans(0, text.length(), LinkClickSpan.class);
    }

    @Test
    public void rangeTextAndPatternLinksCoverTheirCharactersAndReportTheTappedText() {
        List<String> tapped = new ArrayList<>();
        // A plain click listener that records the text under each tapped span.
        LinkSpan.ClickSpanListener listener = (span, clickedText) -> tapped.add(clickedText);
        LinkSpan name = new LinkSpan("Ann");
        // The range 0 to 3 covers exactly "Ann" at the start of the text.
        name.setRange(new LinkRange(0, 3));
        name.setClickListener(listener);
        LinkSpan mention = new LinkSpan(Pattern.compile("@\\w+"));
        mention.setClickListener(listener);
        // The list mixes LinkSpan objects with a plain string. Three spans result, one for the
        // name and one for each of the two mentions, so the string adds none.
        CharSequence text = LinkTextBuilder.create(context, "Ann: hi @bob and @cy")
                .addLinks(Arrays.asList(name, mention, "not a link"))
                .build();

        LinkClickSpan[] found = spans(text);
        assertEquals(3, found.length);
        TextView view = new TextView(context);
        for (LinkClickSpan span : found) {
            span.onClick(view);
        }
        Spanned spanned = (Spanned) text;
        List<String> covered = new ArrayList<>();
        for (LinkClickSpan span : found) {
            covered.add(text.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString());
        }
        // Clicking the spans in the order getSpans returns them reports the same strings the spans
        // cover, in the same order.
        assertEquals(covered, tapped);
        assertEquals(Arrays.asList("Ann", "@bob", "@cy"), covered);
    }

    @Test
    public void textLinksFindEveryOccurrenceUnlessOnlyTheFirstIsAsked() {
        // A text rule marks both occurrences of "more" unless setFindOnlyFirstMatch(true) is set,
        // which leaves one.
        assertEquals(2, spans(LinkTextBuilder.create(context, "more text more").addLink(new LinkSpan("more")).build()).length);
        assertEquals(1, spans(LinkTextBuilder.create(context, "more text more").addLink(new LinkSpan("more"))
                .setFindOnlyFirstMatch(true).build()).length);
        LinkSpan outside = new LinkSpan("x");
        // The range 5 to 40 runs past the 10 characters of the text, and the span's end is cut
        // back to the text length, 10.
        outside.setRange(new LinkRange(5, 40));
        CharSequence clamped = LinkTextBuilder.create(context, "0123456789").addLink(outside).build();
        assertEquals(10, ((Spanned) clamped).getSpanEnd(spans(clamped)[0]));
    }

    @Test
    public void aLinkListenerGetsTheUrlAndUnderlineCanBeTurnedOffForAll() {
        String[] got = new String[2];
        LinkSpan shop = new LinkSpan("shop", LinkSpan.LinkType.goodsType());
        shop.setUrl("https://shop.example/1");
        // The cast picks the listener type that also gets the link's URL.
        shop.setClickListener((LinkSpan.LinkClickListener) (span, clickedText, url) -> {
            got[0] = clickedText;
            got[1] = url;
        });
        CharSequence text = LinkTextBuilder.create(context, "see shop").addLink(shop).setUnderline(false).build();
        LinkClickSpan span = spans(text)[0];
        span.onClick(new TextView(context));
        assertEquals("shop", got[0]);
        assertEquals("https://shop.example/1", got[1]);
        // The built span's LinkSpan has underline off while the one passed in keeps it on, so
        // setUnderline acts on the built span's LinkSpan and not on the caller's object.
        assertEquals(false, span.getLinkSpan().isUnderline());
        assertEquals(true, shop.isUnderline());
    }
}
