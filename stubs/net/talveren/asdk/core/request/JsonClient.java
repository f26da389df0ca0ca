// Stand-in for the platform SDK (not served by any registry): only the members this app calls.
package net.talveren.asdk.core.request;

import java.io.UnsupportedEncodingException;
import java.util.List;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.helper.MethodHelper;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

/** Sends a request and hands its body, as text, to the callback. */
public class JsonClient {

    public void http(String url, int method, List<NameValuePair> params, boolean sync,
            OnResponseCallback<String> callback) {
        GreeRequest request = new GreeRequest(url, MethodHelper.parseInt(method)).sync(sync);
        if (params != null) {
            try {
                request.entity(new UrlEncodedFormEntity(params, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                GLog.w("JsonClient", e.getMessage());
            }
        }
        request.request(new StringConverter(), new ResponseHandler<String>(callback));
    }
}
