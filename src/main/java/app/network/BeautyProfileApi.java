/*
 * Wraps four beauty profile endpoints, each under the base from getApiUrlPreHwBeta, and reports
 * each result through the given callback. Adding a profile POSTs the face and beauty data as form
 * fields. Showing, deleting and checking status are sent as GET requests.
 */
package app.network;

import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;

public class BeautyProfileApi extends BaseApi {

    /**
     * The u argument is sent as the fr field and maskValue as mask_data. The other values go under
     * their snake_case names.
     */
    public void addBeautyProfile(String u, String featureCount, String faceCoefficient, String faceObject,
                                 String faceValue,String beautyValue, String maskValue,
                                 BaseResponseCallback callBack) {
        HttpRequest2 request = new HttpRequest2();

        request.addForm("fr",u);
        request.addForm("feature_count", featureCount);
        request.addForm("face_coefficient", faceCoefficient);
        request.addForm("face_object", faceObject);
        request.addForm("face_value", faceValue);
        request.addForm("beauty_value", beautyValue);
        request.addForm("mask_data", maskValue);

        String url = ApiUrls.getApiUrlPreHwBeta();
        request.url(url + "tool/beauty_profile/add.json");

        POST(request,callBack);
    }

    public void getBeautyProfile(BaseResponseCallback callBack) {
        HttpRequest2 request = new HttpRequest2();

        String url = ApiUrls.getApiUrlPreHwBeta();
        request.url(url + "tool/beauty_profile/show.json");

        GET(request, callBack);
    }

    /**
     * Deletion is sent as a GET with no parameters of its own.
     */
    public void deleteBeautyProfile(BaseResponseCallback callBack) {
        HttpRequest2 request = new HttpRequest2();

        String url = ApiUrls.getApiUrlPreHwBeta();
        request.url(url + "tool/beauty_profile/del.json");

        GET(request, callBack);
    }

    /**
     * The u argument is attached as a status form field on this GET request.
     */
    public void getBeautyProfileStatus(String u, BaseResponseCallback callBack) {
        HttpRequest2 request = new HttpRequest2();

        String url = ApiUrls.getApiUrlPreHwBeta();
        request.url(url + "tool/beauty_profile/status.json");
        request.addForm("status",u);

        GET(request,callBack);
    }
}
