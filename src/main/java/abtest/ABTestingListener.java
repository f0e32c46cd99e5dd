/*
 * Receives fetch completion and code changes, each as a JSON codes string.
 */
package abtest;

/**
 * 实验编码请求结束或实验编码变化时会通知
 */
public interface ABTestingListener {
    void onRequestFinished(boolean succeed, String abTestingCodesString);

    void onCodesUpdated(String abTestingCodesString);
}
