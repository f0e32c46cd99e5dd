package filter.config;

import android.content.res.AssetManager;

import com.renvozo.core.parse.MtePlistParser;
import com.renvozo.meitupic.meltenor.core.utils.parse.MTDict;

/**
 * Reads a property list (a file, else an asset) into MTDicts through MtePlistParser; null when it
 * can't be read.
 */
public class PlistParser {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static MTDict parse(String path, AssetManager assets) {
        return MTDict.of(new MtePlistParser().parse(path, assets));
    }
}
