package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binding of the user search result fragment's layout: like the feed one, no variables. */
public class CommunitySearchUserBindingImpl extends CommunitySearchFeedBindingImpl {

    public CommunitySearchUserBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
