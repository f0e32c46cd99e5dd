/*
 * Plain holder for an SDK result code and message; toString renders both fields.
 */
package app.ads.sdk;

/**
 * [SDK]SDK返回信息描述
 */
public class SdkResponseInfo {
    public int sdk_code; // SDK code
    public String sdk_msg; // SDK msg

    @Override
    public String toString() {
        return "SdkResponsInfo{" +
                "sdk_code=" + sdk_code +
                ", sdk_msg='" + sdk_msg + '\'' +
                '}';
    }
}
