/*
 * Builds a bare View placed by the element's position with a transparent background (color 0), so
 * only its area and any base touch actions matter.
 */
package com.renvozo.business.ads.meitu.ui.generator.builder;

import android.view.View;

import logging.Logger2;

public class ViewBuilder extends BaseBuilder<View> {
    private static final boolean DEBUG = Logger2.DEBUG;

    @Override
    protected View createView(BuilderArgs args) {
        return new View(args.getContainer()
                .getContext());
    }

    @Override
    protected void initData(View view, BuilderArgs args) {
        view.setBackgroundColor(0);
    }

}
