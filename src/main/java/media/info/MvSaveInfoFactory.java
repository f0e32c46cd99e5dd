/*
 * Creates an MVSaveInfo whose output width and height are set to the given movie size.
 */
package media.info;

import com.renvozo.library.media.model.MVSaveInfo;

public class MvSaveInfoFactory {

    public static MVSaveInfo createSaveInfo (int vMovieWidth, int vMovieHeight)
    {
        MVSaveInfo vMvSaveInfo = new MVSaveInfo();
        vMvSaveInfo.setOutputWidth(vMovieWidth);
        vMvSaveInfo.setOutputHeight(vMovieHeight);

        return vMvSaveInfo;
    }


}
