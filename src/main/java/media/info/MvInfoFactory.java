/*
 * Builds MVInfo objects that hold one VideoMetadata per given file path, added in argument order.
 */
package media.info;

import com.renvozo.library.media.model.mv.BaseMVInfo;
import com.renvozo.library.media.model.mv.MVInfo;
import com.renvozo.library.media.model.mv.VideoMetadata;

public class MvInfoFactory {


    /**
     * Gives the same result as passing a single path to createMvInfoFromPaths.
     */
    public static BaseMVInfo createMvInfo(String filePath) {
        BaseMVInfo mvInfo = new MVInfo();
        VideoMetadata videoMetadata = createVideoMetadata(filePath);
        mvInfo.addMetaData(videoMetadata);
        return mvInfo;
    }


    public static BaseMVInfo createMvInfoFromPaths(String... paths) {
        BaseMVInfo mvInfo = new MVInfo();
        // A null or empty argument list yields an MVInfo with no metadata instead of failing.
        if (paths != null && paths.length > 0) {
            for (String path : paths) {
                VideoMetadata metadata = createVideoMetadata(path);
                mvInfo.addMetaData(metadata);
            }
        }
        return mvInfo;
    }

    public static VideoMetadata createVideoMetadata(String filePath){
        return new VideoMetadata(filePath);
    }


}
