/*
 * Callback passed to Httpclient.httpReq; its one method receives the request's string result.
 */
package httpclient;

public interface HttpReqCallback {
    void onResult(String result);
}
