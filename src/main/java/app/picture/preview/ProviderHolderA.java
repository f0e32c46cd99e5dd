/*
 * Carries a PicturePreviewController reference in a final field while serving as an
 * AlphaFilterRender.AlphaListener.
 */
package app.picture.preview;

import filter.AlphaFilterRender;

public final class ProviderHolderA implements AlphaFilterRender.AlphaListener {

    public final PicturePreviewController provider;

    public ProviderHolderA(PicturePreviewController provider) {
        this.provider = provider;
    }
}
