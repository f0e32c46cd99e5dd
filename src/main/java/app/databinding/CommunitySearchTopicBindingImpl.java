package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

/** Binding of the topic search result fragment's layout: like the feed one, no variables. */
public class CommunitySearchTopicBindingImpl extends CommunitySearchFeedBindingImpl {

    public CommunitySearchTopicBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
