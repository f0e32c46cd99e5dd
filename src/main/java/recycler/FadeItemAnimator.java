package recycler;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Item animator of the material lists: added items fade in and removed ones fade out.
 */
public class FadeItemAnimator extends DefaultItemAnimator {
}
