package text;

import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;

import app.network.ApiUrls;
import presenter.PlainPresenter;

/**
 * The text presenter: shows a text ad (its image and title) for the ad registry, and asks the
 * app's text service to break a text video's words into subtitle lines; the answer's "content"
 * holds the lines, one a line.
 */
public class TextPresenter extends PlainPresenter<TextDspData, TextControlStrategy> {

    public void requestFormattedText(String text, BaseResponseCallback<String> callback) {
        HttpRequest2 request = new HttpRequest2();
        request.url(ApiUrls.getApiUrl() + "text/format.json");
        request.addForm("content", text == null ? "" : text);
        new TextApi().post(request, callback);
    }

    private static final class TextApi extends BaseApi {
        void post(HttpRequest2 request, BaseResponseCallback<String> callback) {
            POST(request, callback);
        }
    }
}
