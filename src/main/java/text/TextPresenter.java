package text;

import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;

import app.network.ApiUrls;

/**
 * Asks the app's text service to break a text video's words into subtitle lines; the answer's
 * "content" holds the lines, one a line.
 */
public class TextPresenter extends BaseApi {

    public void requestFormattedText(String text, BaseResponseCallback<String> callback) {
        HttpRequest2 request = new HttpRequest2();
        request.url(ApiUrls.getApiUrl() + "text/format.json");
        request.addForm("content", text == null ? "" : text);
        POST(request, callback);
    }
}
