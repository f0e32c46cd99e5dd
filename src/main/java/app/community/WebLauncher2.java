/*
 * Serializes the app's common request parameters into a JSON string under a "common" key and opens
 * the help web page with them attached. Failures while building the JSON are printed and skipped,
 * so the page still opens with whatever entries were added.
 */
package app.community;

import android.content.Intent;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.framework.web.WebviewH5SingleTopActivity;

import app.network.ApiUrls;

import app.net.params.CommonParams;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebLauncher2 {

    public static String commonParamsJson() {
        JSONObject jsonObjectParam = new JSONObject();
        // Iterates over a HashMap copy, so the key order inside "common" is not fixed; keys are
        // cast to String.
        Map<String, Object> commonParams = new java.util.HashMap<>(CommonParams.getCommonParams());
        Iterator<Map.Entry<String, Object>> iterator = commonParams.entrySet().iterator();

        JSONObject commonJson = new JSONObject();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            Object key = entry.getKey();
            Object value = entry.getValue();
            try {
                // An entry whose put fails is skipped and the rest are still added.
                commonJson.put((String) key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            jsonObjectParam.put("common", commonJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObjectParam.toString();
    }

    public static void openHelpPage() {
        // The page URL is built for the current API environment from the "/reuse/" path.
        String url = ApiUrls.buildApiUrlForEnv("/reuse/");

        Intent intent = new Intent(BaseApplication.getApplication(), WebviewH5SingleTopActivity.class);
        intent.addFlags(67108864);
        intent.addFlags(268435456);
        intent.putExtra("tag_key_need_storage_permission", true);
        intent.putExtra("EXTRA_ONLINE_HTML_FILE", url);
        // The title is passed as a string resource id, not as text.
        intent.putExtra("tag_key_title_content", R.string.community_user_unblock);
        // The web page receives the parameters as {"common":{…}}.
        intent.putExtra("EXTRA_DATA", commonParamsJson());
        BaseApplication.getApplication().startActivity(intent);
    }
}
