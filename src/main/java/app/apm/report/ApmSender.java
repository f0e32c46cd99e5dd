package app.apm.report;

import com.renvozo.grace.http.c_2;
import com.renvozo.grace.http.d_2;

import java.util.List;

import org.json.JSONObject;

/**
 * Transport used by ApmPostHelper. execute may return null, which the helper parses as null
 * response text.
 */
public interface ApmSender {
    /**
     * 执行发送操作
     *
     * @param request {@link c_2}
     *
     * @return {@link d_2}
     */
    d_2 execute(c_2 request);

    /**
     * 添加额外的信息
     *
     * @param extLogs extra info.
     */
    void addExtraInfo(List<JSONObject> extLogs);

}
