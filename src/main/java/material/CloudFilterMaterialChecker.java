package material;

import com.renvozo.meitupic.modularcloudfilter.model.CFModel;
import com.renvozo.meitupic.modularcloudfilter.util.ZaldeMexUtils;

import java.io.File;

/**
 * A cloud effect's material is available once its zip is unzipped: its folder
 * (ZaldeMexUtils.getLocalFilePath) holds something besides a zip still being downloaded.
 */
public class CloudFilterMaterialChecker {

    private static final CloudFilterMaterialChecker INSTANCE = new CloudFilterMaterialChecker();

    public static CloudFilterMaterialChecker getInstance() {
        return INSTANCE;
    }

    public boolean isMaterialAvailable(CFModel model) {
        if (model == null || model.getZipUrl() == null) {
            return false;
        }
        String[] names = new File(ZaldeMexUtils.getLocalFilePath(model)).list();
        if (names == null) {
            return false;
        }
        for (String name : names) {
            if (!name.endsWith(".zip")) {
                return true;
            }
        }
        return false;
    }
}
