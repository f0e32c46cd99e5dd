package apm;

/**
 * Stand-in for the outside APM SDK's report entry (the APM service is not rebuilt): one error of a
 * reply, its code and message.
 */
public class ApmItem {
    private final int code;
    private final String msg;

    public ApmItem(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
