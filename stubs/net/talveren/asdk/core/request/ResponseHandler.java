// Stand-in for the platform SDK (not served by any registry): only the members this app calls.
package net.talveren.asdk.core.request;

import org.apache.http.HeaderIterator;

/** Hands a response to its callback: 2xx to onSuccess, anything else to onFailure. */
public class ResponseHandler<T> {

    private final OnResponseCallback<T> mCallback;

    public ResponseHandler(OnResponseCallback<T> callback) {
        mCallback = callback;
    }

    public ResponseHandler<T> oauth(Constants.OAUTH_TYPE type) {
        return this;
    }

    void handle(int status, HeaderIterator headers, T result) {
        if (status >= 200 && status < 300) {
            mCallback.onSuccess(status, headers, result);
        } else {
            mCallback.onFailure(status, headers, result);
        }
    }
}
