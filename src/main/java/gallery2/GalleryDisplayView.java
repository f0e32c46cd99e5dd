/*
 * Base type for the gallery views, adding button, content and headline getters that return null
 * unless a subclass overrides them.
 */
package gallery2;

import android.widget.Button;
import android.widget.TextView;

import display.BaseDisplayView;

public class GalleryDisplayView extends BaseDisplayView {

    public Button getShareButton() {
        return null;
    }

    public TextView getContentView() {
        return null;
    }

    public TextView getHeadlineView() {
        return null;
    }
}
