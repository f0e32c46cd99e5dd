package makeupconfig;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a one-tap makeup set: its folder holds one sub-folder per part's material, named by the
 * material's id (the first four digits are the part's category, e.g. 4001 for the mouth).
 */
public class MakeupConfigReader {

    /**
     * The ids of the set's materials in contentDir, in order; from the app's assets when fromAssets
     * (a built-in set), else from the folder. Empty when the folder can't be read.
     */
    public static List<String> readSubMaterials(Context context, String contentDir, boolean fromAssets) {
        String[] names = null;
        if (fromAssets) {
            try {
                names = context.getAssets().list(contentDir.endsWith("/") ? contentDir.substring(0, contentDir.length() - 1) : contentDir);
            } catch (IOException e) {
                names = null;
            }
        } else {
            names = new File(contentDir).list();
        }
        List<String> ids = new ArrayList<>();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                if (name.length() > 4 && name.matches("\\d+")) {
                    ids.add(name);
                }
            }
        }
        return ids;
    }
}
