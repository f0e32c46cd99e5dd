/*
 * A single row of the feedback dialog. It inflates its layout into itself and then shows a model's
 * title, with an icon picked from the model's action type.
 */
package com.renvozo.business.ads.core.feature.feedback.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.feature.feedback.model.FeedbackItemModel;

public class FeedbackItemView extends RelativeLayout {
    private TextView nameView;
    private ImageView iconView;

    public FeedbackItemView(@NonNull Context context) {
        this(context, null);
    }

    public FeedbackItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        intView(context);
    }

    /**
     * Both constructors end here. The child views exist only after inflation, so bindModel relies
     * on construction having finished.
     */
    private void intView(Context context) {
        View.inflate(context, R.layout.mtb_dialog_feedback_item_view, this);
        nameView = (TextView) this.findViewById(R.id.text_name);
        iconView = (ImageView) this.findViewById(R.id.image_icon);
    }

    public void bindModel(FeedbackItemModel data) {
        // A null model leaves the previous text and icon in place.
        if (data == null) {
            return;
        }
        nameView.setText(data.getTitle());
        // Action type 0 gets the close icon; any other value gets the other icon.
        iconView.setImageResource(data.getActionType() == 0 ? R.drawable.mtb_feed_back_item_close_icon : R.drawable.mtb_feed_back_why_watch_this_icon);

    }
}
