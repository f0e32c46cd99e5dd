package abtest;

/**
 * network request result callback
 */
public interface ABTestingCallback {
    /**
     * Callback when the request is successful
     *
     * @param result
     *         The result of the http request,
     *         and then parse the obtained ABTestingResponse object
     */
    void onSuccess(Result result);

    /**
     * The callback that occurs when an error occurs in the request
     *
     * @param e
     *         exception
     */
    void onError(Exception e);


    /**
     * Raw HTTP result. statusCode is the HTTP status, whatever its value, and body holds the full
     * response bytes.
     */
    class Result {
        byte[] body;
        int statusCode;

        public Result(int statusCode, byte[] body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        byte[] getBody() {
            return body;
        }

        int getStatusCode() {
            return statusCode;
        }
    }

}
