/*
 * Gives TextRectAdapter the TextBaseTemplate item type and nothing more. TextRectAdapter draws
 * each template thumbnail, keeps the selection and passes taps on to the listener.
 */
package textpic.design;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.renvozo.bean.text.TextBaseTemplate;

import java.util.List;

import listener.ItemClickListener;

/** The template list of the text design screen. */
public class TextTemplateAdapter extends TextRectAdapter<TextBaseTemplate> {

    public TextTemplateAdapter(Fragment fragment, @NonNull List<TextBaseTemplate> items,
            ItemClickListener<TextBaseTemplate> listener) {
        super(fragment, items, listener);
    }
}
