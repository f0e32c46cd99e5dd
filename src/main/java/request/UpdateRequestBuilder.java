package request;

import com.renvozo.grace.http.HttpRequest2;

import app.network.ApiUrls;

/** The request that asks the server for the app's update data ("update_data"). */
public class UpdateRequestBuilder {
    public static HttpRequest2 createRequest() {
        HttpRequest2 request = new HttpRequest2();
        request.url(ApiUrls.getApiUrl() + "update/check.json");
        return request;
    }
}
