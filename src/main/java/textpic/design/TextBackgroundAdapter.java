/*
 * Gives TextRectAdapter the TextBackground item type and nothing more. TextRectAdapter draws each
 * background thumbnail, keeps the selection and passes taps on to the listener.
 */
package textpic.design;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.renvozo.bean.text.TextBackground;

import java.util.List;

import listener.ItemClickListener;

/** The background list of the text design screen. */
public class TextBackgroundAdapter extends TextRectAdapter<TextBackground> {

    public TextBackgroundAdapter(Fragment fragment, @NonNull List<TextBackground> items,
            ItemClickListener<TextBackground> listener) {
        super(fragment, items, listener);
    }
}
