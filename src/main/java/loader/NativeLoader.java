package loader;

import com.renvozo.business.ads.core.agent.ResultCallback;
import com.renvozo.business.ads.core.bean.SyncLoadApiBean;
import com.renvozo.business.ads.meitu.KitRequest;

import ads.nativepage.NativePageTask;
import utils.MtbLog;

/** Loads a native page ad of the "meitu" network: posts the request's position to the native page endpoint. */
public final class NativeLoader {
    private static final String NATIVE_PAGE_URL = "/lua/advertv4/native_page.json";

    private NativeLoader() {
    }

    /** The callback gets the sync bean once its ad data is loaded, else the error (on the main thread). */
    public static void load(KitRequest request, String adPositionId, ResultCallback<SyncLoadApiBean> callback) {
        if (MtbLog.DEBUG) {
            MtbLog.d("NativeLoader", "load native page, setting position " + adPositionId + ", request " + request);
        }
        NativePageTask task = new NativePageTask(request, NATIVE_PAGE_URL, callback);
        if (request != null) {
            task.requestAsync2();
        }
    }
}
