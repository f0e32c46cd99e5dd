/*
 * Supplies the payment validation and order endpoint URLs; the shared preEnv flag switches both at
 * once between a pre-release host over http and a production host over https.
 */
package payment;

public class ChargeUrls {

    /**
     * 是否使用预发布环境
     */
    private static boolean preEnv = false;

    /**
     * @return 支付校验接口地址
     */
    public static String getValidPaymentUrl() {
        String url;
        if (preEnv) {
            url = "http://pre-api.payment.example/charge/validPayment";
        } else {
            url = "https://api.payment.example/charge/validPayment";
        }
        return url;
    }

    /**
     * @return 支付下单接口地址
     */
    public static String getPayUrl() {
        String url;
        if (preEnv) {
            url = "http://pre-api.payment.example/charge/pay";
        } else {
            url = "https://api.payment.example/charge/pay";
        }
        return url;
    }

    /**
     * Only later getter calls see the change; URLs already returned keep their old host.
     */
    public static void setPreEnv(boolean env) {
        preEnv = env;
    }
}
