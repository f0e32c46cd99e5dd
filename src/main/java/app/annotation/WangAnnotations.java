package app.annotation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryType;

import tiff.TagInfo2;
import tiff.TiffTagInfo;

/**
 * Holds the one custom TIFF tag this package registers, with the numeric tag id and count given as
 * they stand.
 */
public final class WangAnnotations {
    public static final TiffTagInfo wangAnnotation = new TiffTagInfo(
        "WangAnnotation",
        32932,
        -1,
        TiffDirectoryType.EXIF_DIRECTORY_UNKNOWN);

    /**
     * Unmodifiable single-entry list; callers cannot add tag types at runtime.
     */
    public static final List<TagInfo2> annotationTypes = Collections.unmodifiableList(
        Arrays.asList(
            wangAnnotation
        ));
}
