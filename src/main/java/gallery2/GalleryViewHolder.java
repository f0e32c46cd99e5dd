/*
 * Callback type for gallery binding. GalleryPresenter reads getClickListener from it and reports
 * each bind through onBindViewSuccess or onBindViewFailure.
 */
package gallery2;

import display.BaseControlStrategy;

public class GalleryViewHolder extends BaseControlStrategy<GalleryDisplayView> {
}
