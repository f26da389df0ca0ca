// Stand-in for the platform SDK (not served by any registry): only the members this app calls.
package net.talveren.asdk.core.request;

import org.apache.http.HeaderIterator;

public interface OnResponseCallback<T> {

    void onSuccess(int status, HeaderIterator headers, T result);

    void onFailure(int status, HeaderIterator headers, T result);
}
