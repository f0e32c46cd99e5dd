package selection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.album2.provider.ImageInfo;

import java.util.List;

/**
 * Told by the album pages when the user picks an item (or clears the pick: null) and when the
 * user asks for the large preview of an item of a list.
 */
public interface ImageSelectListener {

    /** source names how the item was picked, for the statistics. */
    void onImageSelected(@Nullable ImageInfo imageInfo, @Nullable String source);

    /** position indexes imageInfoList; chooseType is the page type (all, video or photo). */
    void onPreviewRequested(@NonNull List<ImageInfo> imageInfoList, int position, int chooseType);
}
