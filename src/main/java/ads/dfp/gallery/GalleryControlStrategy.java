package ads.dfp.gallery;

import display.BaseControlStrategy;

/**
 * Ties the base control strategy to the DFP gallery view and adds no behaviour of its own.
 */
public class GalleryControlStrategy extends BaseControlStrategy<DfpGalleryDisplayView> {

}
