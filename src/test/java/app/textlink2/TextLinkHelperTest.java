/*
 * Runs TextLinkHelper over a TextView with two link parameters, one whose id appears in the text
 * and one whose id does not, and checks the resulting text and its icon spans.
 */
package app.textlink2;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.Spanned;
import android.widget.TextView;

import com.renvozo.mtcommunity.common.bean.TextLinkParam;
import com.renvozo.mtcommunity.widget.CenteredImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TextLinkHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A link whose id is not in the text puts no icon over the text's first character. */
    @Test
    public void onlyTheLinkFoundInTheTextGetsAnIcon() {
        // Link 12 matches the [12] token and link 99 has no token. The 3 and the null are passed
        // as they stand.
        CharSequence text = TextLinkHelper.INSTANCE.setTextWithLinks(context, new TextView(context), "see [12] now",
                Arrays.asList(new TextLinkParam("1", 12, "https://a.example", "shop", null),
                        new TextLinkParam("1", 99, "https://b.example", "gone", null)), 3, null);

        Spanned spanned = (Spanned) text;
        CenteredImageSpan[] icons = spanned.getSpans(0, text.length(), CenteredImageSpan.class);
        // The four characters [12] become one character followed by the link title, so "see [12]
        // now" turns into "see [shop now".
        assertEquals("see [shop now", text.toString());
        assertEquals(1, icons.length);
        // "see " is four characters, so the icon sits on the character that replaced the token,
        // not at index 0.
        assertEquals(4, spanned.getSpanStart(icons[0]));
    }
}
