package com.renvozo.library.account.city.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * The calling-code list: an expandable list with fast scrolling by its adapter's section index.
 * The search list keeps its groups expanded and can't collapse them.
 */
public class AccountSdkIndexableExpandListView extends ExpandableListView {

    private boolean forSearch;

    public AccountSdkIndexableExpandListView(Context context) {
        super(context);
    }

    public AccountSdkIndexableExpandListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccountSdkIndexableExpandListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Makes this the search results list: its groups stay expanded. */
    public void setupForSearch() {
        forSearch = true;
    }

    @Override
    public boolean collapseGroup(int groupPos) {
        return !forSearch && super.collapseGroup(groupPos);
    }
}
