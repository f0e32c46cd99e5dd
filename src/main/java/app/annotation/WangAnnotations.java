/*
 * Declares one TIFF tag definition of unknown type with tag number 32932, not bound to a specific
 * directory, and publishes it in an unmodifiable list.
 */
package app.annotation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryType;

import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoUnknowns;

public final class WangAnnotations {
    /**
     * A length of -1 marks a value count that is not fixed.
     */
    public static final TagInfoUnknowns wangAnnotation = new TagInfoUnknowns(
        "WangAnnotation",
        32932,
        -1,
        TiffDirectoryType.EXIF_DIRECTORY_UNKNOWN);

    public static final List<TagInfo> annotationTypes = Collections.unmodifiableList(
        Arrays.asList(
            wangAnnotation
        ));
}
