/*
 * Carries the outcome of one beautify request to the callback: a status code, an optional message,
 * the result path, an id, a state and attached action, effect, data and extra JSON. Everything
 * except the code and message is filled in after construction through the setters.
 */
package app.metadata;

import com.renvozo.library.cloudbeautify.bean.ActionBean;
import com.renvozo.library.cloudbeautify.bean.ErrorResponse;

import org.json.JSONObject;

/**
 * 美化结果
 *
 */
public class BeautifyResult
{
    private int code;
    private String id;
    private String path;
    private String message;
    private String url;
    private int state;    // 结果状态
    private ActionBean action;
    private ErrorResponse effect;
    private Object data;
    private JSONObject extra;

    /**
     * The message stays null here; the request checks use the two-argument form so that failures
     * carry a reason.
     */
    public BeautifyResult(int code){
        this.code = code;
    }

    public BeautifyResult(int code, String message){
        this.code = code;
        this.message = message;
    }

    public ActionBean getAction()
    {
        return action;
    }

    /**
     * @return 美化唯一标记id
     */
    public String getId()
    {
        return id;
    }

    /**
     * 错误码
     * 0 为成功,
     * -4为任务取消,
     * 10001 任务已存在
     */
    public int getCode()
    {
        return code;
    }

    public Object getData()
    {
        return data;
    }

    public JSONObject getExtra()
    {
        return extra;
    }

    /**
     * 结果文件路径
     */
    public String getPath()
    {
        return path;
    }

    /**
     * 错误信息
     */
    public String getMessage()
    {
        return message;
    }

    public ErrorResponse getEffect()
    {
        return effect;
    }

    /**
     * 结果状态
     */
    public int getState()
    {
        return state;
    }

    /**
     * 判断是否是任务取消
     */
    public boolean isCanceled(){
        // Only -4 counts as cancelled; because each test matches one exact code, a result is never
        // both cancelled and successful.
        return code == -4;
    }

    /**
     * 判断是否美化成功.
     */
    public boolean isSuccess(){
        // Any non-zero code, including 10000 and 10001 from the request checks, is a failure.
        return code == 0;
    }

    public void setAction(ActionBean action)
    {
        this.action = action;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    public void setData(Object data)
    {
        this.data = data;
    }

    public void setExtra(JSONObject extra)
    {
        this.extra = extra;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setEffect(ErrorResponse effect)
    {
        this.effect = effect;
    }

    public void setState(int state)
    {
        this.state = state;
    }

}
