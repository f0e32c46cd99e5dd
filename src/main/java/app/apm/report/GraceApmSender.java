/*
 * ApmSender that passes each request to a_2.e().l and returns its d_2 result; addExtraInfo
 * discards the list it receives.
 */
package app.apm.report;

import com.renvozo.grace.http.a_2;
import com.renvozo.grace.http.c_2;
import com.renvozo.grace.http.d_2;

import java.util.List;

import org.json.JSONObject;

public class GraceApmSender implements ApmSender {
    @Override
    public d_2 execute(c_2 request) {
        return a_2.e().l(request);
    }

    @Override
    public void addExtraInfo(List<JSONObject> list) {

    }
}
