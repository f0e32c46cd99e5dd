/*
 * Carries a PicturePreviewController2 reference in a final field while serving as an
 * AlphaFilterRender.AlphaListener.
 */
package app.picture.preview;

import filter.AlphaFilterRender;

public final class ProviderHolderB implements AlphaFilterRender.AlphaListener {

    public final PicturePreviewController2 provider;

    public ProviderHolderB(PicturePreviewController2 provider) {
        this.provider = provider;
    }
}
