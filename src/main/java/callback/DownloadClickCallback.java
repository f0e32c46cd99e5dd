package callback;

import android.view.View;
import java.util.Map;

/** Told of a click on an ad's download control, with the click's report parameters. */
public interface DownloadClickCallback {
    void clickCallback(View view, Map<String, String> params);
}
