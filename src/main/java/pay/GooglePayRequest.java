/*
 * Sends a purchase to the charge server as a form POST and turns the reply into a PayResult. pay
 * builds the request and fills the form fields. It then lets the onBeforeRequest hook adjust the
 * request, runs it through execute and parses the body from readBody, and a subclass can override
 * each of these steps. The in-flight request is kept in currentCall so that cancel can abort it
 * from another thread.
 */
package pay;

import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.grace.http.HttpResponse;

import java.net.HttpURLConnection;

import billing.Purchase;

import payment.ChargeUrls;

public class GooglePayRequest implements PayRequest {

    /**
     * Set only while pay runs and cleared in its finally block; volatile so that a cancel on
     * another thread sees the latest request.
     */
    private volatile HttpRequest2 currentCall;
    private int softId;

    public GooglePayRequest(int softId) {
        this.softId = softId;
    }

    private void addFormParams(Purchase purchase, HttpRequest2 request) {
        request.addForm("softid", String.valueOf(softId));
        request.addForm("paymethod", "google");
        request.addForm("purchaseData", purchase.getPurchaseData());
        request.addForm("sign", purchase.getSignature());
    }

    @Override
    public PayResult pay(Purchase purchase, String pid) {
        PayResult result = null;
        final HttpRequest2 request = new HttpRequest2("POST");
        request.url(ChargeUrls.getPayUrl());
        currentCall = request;
        try {
            addFormParams(purchase, request);
            onBeforeRequest(request);
            HttpResponse response = execute(request);
            // Every transport, status or parse failure maps to code 40001 and only the message
            // differs. These results never get setSuccess, so their isSuccess is false.
            if (response == null) {
                result = new PayResult(40001, "http response is null");
            } else if (response.getCode() != HttpURLConnection.HTTP_OK) {
                result = new PayResult(40001, "http response code : " + response.getCode());
            } else {
                result = PayResult.parse(readBody(response));
                if (result != null) {
                    // Only a result parsed from the server gets the success flag, so a reply in
                    // the wider success band counts as success on top of code 0.
                    result.setSuccess(isSuccess(result));
                } else {
                    result = new PayResult(40001, "http response parse failed");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = new PayResult(40001, "http request failed");
        } finally {
            currentCall = null;
        }
        return result;
    }

    protected String readBody(HttpResponse response) {
        return response.getBody();
    }

    @Override
    public void cancel() {
        // Reads the volatile field once into a local, so a pay that finishes in between cannot
        // null it after the check.
        HttpRequest2 call = currentCall;
        if (call != null) {
            call.cancel();
        }
    }

    // Code 0 and codes 40000-40009 count as success
    protected boolean isSuccess(PayResult result) {
        return result.getCode() == 0 || (result.getCode() / 10) == 4000;
    }

    protected HttpResponse execute(HttpRequest2 request) {
        return HttpClient.getInstance().execute(request);
    }

    protected void onBeforeRequest(HttpRequest2 request) {

    }
}
