package logo;

import com.renvozo.album2.logo.LogoEntity;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;

import app.network.ApiUrls;

/**
 * Tells the server which saved logo the user picked as the watermark; no logo is sent as id 0.
 */
public class LogoSelectRequest extends BaseApi {

    public void send(LogoEntity entity, BaseResponseCallback callback) {
        HttpRequest2 request = new HttpRequest2();
        request.addForm("logo_id", String.valueOf(entity != null ? entity.getId() : 0L));
        request.url(ApiUrls.getApiUrlPreHwBeta() + "tool/logo/select.json");
        POST(request, callback);
    }
}
