package common;

import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.secret.SigEntity;

import java.util.Locale;

import app.metadata.GlobalState;

/**
 * Helpers of the cloud beautify calls: the success test of an HTTP status, the language sent with a
 * request, and the signature form fields (sig, sigTime, sigVersion) over a call's path and values.
 */
public final class HttpUtils {

    private HttpUtils() {
    }

    /** A 2xx status. */
    public static boolean isSuccess(int code) {
        return code >= 200 && code < 300;
    }

    /** The device language, e.g. "en" or "zh". */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** Signs the path and the values, in their order, with the app key, and adds the signature fields. */
    public static void addSignature(HttpRequest2 request, String path, String[] values) {
        SigEntity sig = SigEntity.generatorSig(path, values, GlobalState.getAppKey());
        request.addForm("sig", sig.sig);
        request.addForm("sigTime", sig.sigTime);
        request.addForm("sigVersion", sig.sigVersion);
    }
}
