/*
 * Answers cross-process provider calls by method name. One method returns the current codes
 * string; the other enters an experiment from codes passed in extras and returns the chosen code.
 */
package abtest;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.analytics.sdk.content.TeemoContext;

/**
 * 获取实验编码插件：供其它进程通过内容提供者获取实验编码、进入实验
 */
class ABTestingContentPlugin implements TeemoContext.IContentProviderPlugin {

    protected ABTestingContentPlugin() {
    }

    @Override
    public Bundle call(TeemoContext context, @NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        if ("absdk_getAbInfo".equals(method)) {
            Bundle result = new Bundle();
            result.putString("RESULT_KEY_ABINFO", ABTestingManager.getCodesString(context.getContext()));
            return result;
        } else if ("absdk_enterResult".equals(method)) {
            if (extras == null) {
                return null;
            }
            // Missing keys fall back to Bundle defaults: a null array, which makes enterExperiment
            // return defaultCode, 0 for the code and false for the flag.
            int[] allCodesInOneTest = extras.getIntArray("EXTRA_KEY_ALL_CODES_IN_ONE_TEST");
            int defaultCode = extras.getInt("EXTRA_KEY_DEFAULT_CODE");
            // This flag is passed as the mutating argument, so true computes the entered code
            // without saving or broadcasting.
            boolean record = extras.getBoolean("EXTRA_KEY_DRY_RUN");
            Bundle result = new Bundle();
            result.putInt("RESULT_KEY_ENTERED_CODE", ABTestingManager.enterExperiment(context.getContext(), allCodesInOneTest, defaultCode, record));
            return result;
        }
        // Any other method name gets null.
        return null;
    }
}
