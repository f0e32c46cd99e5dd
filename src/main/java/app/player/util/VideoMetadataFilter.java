/*
 * Picks the video entries out of an MV description's mixed metadata list.
 */
package app.player.util;

import com.renvozo.library.media.model.mv.AbsMVMetadata;
import com.renvozo.library.media.model.mv.BaseMVInfo;
import com.renvozo.library.media.model.mv.VideoMetadata;

import java.util.LinkedList;
import java.util.List;

public class VideoMetadataFilter {

    /**
     * Returns a new list in the original order, empty when no entry is video. Both baseMVInfo and
     * its metadata list must be non-null, since both are dereferenced.
     */
    public static List<VideoMetadata> getVideoMetadataList(BaseMVInfo baseMVInfo) {
        List<AbsMVMetadata> metadataList = baseMVInfo.getMetadata();
        List<VideoMetadata> videoMetadataList = new LinkedList<>();
        for (AbsMVMetadata metadata : metadataList) {
            if (metadata instanceof VideoMetadata) {
                videoMetadataList.add((VideoMetadata) metadata);
            }
        }
        return videoMetadataList;
    }
}
