/*
 * Fills a public, mutable list of three model strings when the class loads and sets the private
 * code field to -1.
 */
package notch;

import java.util.ArrayList;
import java.util.List;

/**
 * 不需要处理的机型
 */
@SuppressWarnings("unused")
public class ModelHacks {

    private static int code;
    /**
     * 不进行处理的机型列表
     */
    public final static List<String> ignoredModels = new ArrayList<>();

    static {
        ignoredModels.add("HTC A9w");
        ignoredModels.add("M355");
        ignoredModels.add("M040");
        code = -1;
    }
}
