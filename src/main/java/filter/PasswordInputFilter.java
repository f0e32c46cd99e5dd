package filter;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps a password field to at most maxLength characters and, when lettersAndDigitsOnly, to
 * ASCII letters, digits and punctuation without spaces; refused characters are dropped.
 */
public class PasswordInputFilter implements InputFilter {

    private final int maxLength;
    private final boolean asciiOnly;

    public PasswordInputFilter(Context context, int maxLength, boolean asciiOnly) {
        this.maxLength = maxLength;
        this.asciiOnly = asciiOnly;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (!asciiOnly || (c > ' ' && c < 127)) {
                kept.append(c);
            }
        }
        int room = maxLength - (dest.length() - (dend - dstart));
        if (kept.length() > room) {
            kept.setLength(Math.max(0, room));
        }
        return kept.length() == end - start ? null : kept.toString();
    }
}
