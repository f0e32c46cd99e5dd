/*
 * Creates a PlayViewInfo whose play view container is the given ViewGroup, with nothing else set.
 */
package media.info;

import android.view.ViewGroup;

import com.renvozo.library.media.model.PlayViewInfo;

public class PlayViewInfoFactory {

    public static PlayViewInfo createPlayViewInfo(ViewGroup playerViewContainer) {
        PlayViewInfo playViewInfo = new PlayViewInfo();
        playViewInfo.setPlayViewContainer(playerViewContainer);
        return playViewInfo;
    }
}
