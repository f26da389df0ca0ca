// Stand-in for the platform SDK (not served by any registry): only the members this app calls.
package net.talveren.asdk.core.request;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.GLog;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHeaderIterator;

/**
 * One HTTP request over HttpURLConnection, run on the caller's thread when sync, else on a new
 * thread.
 */
public class GreeRequest {

    private final String mUrl;
    private final String mMethod;
    private boolean mSync;
    private HttpEntity mEntity;

    public GreeRequest(String url, String method) {
        mUrl = url;
        mMethod = method;
    }

    public GreeRequest oauth(Constants.OAUTH_TYPE type) {
        return this;
    }

    public GreeRequest sync(boolean sync) {
        mSync = sync;
        return this;
    }

    public GreeRequest entity(HttpEntity entity) {
        mEntity = entity;
        return this;
    }

    public void request(final StringConverter converter, final ResponseHandler<String> handler) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                perform(converter, handler);
            }
        };
        if (mSync) {
            task.run();
        } else {
            new Thread(task).start();
        }
    }

    private void perform(StringConverter converter, ResponseHandler<String> handler) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setRequestMethod(mMethod);
            if (mEntity != null) {
                connection.setDoOutput(true);
                if (mEntity.getContentType() != null) {
                    connection.setRequestProperty("Content-Type", mEntity.getContentType().getValue());
                }
                OutputStream out = connection.getOutputStream();
                mEntity.writeTo(out);
                out.close();
            }
            int status = connection.getResponseCode();
            List<Header> headers = new ArrayList<Header>();
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                if (field.getKey() != null) {
                    for (String value : field.getValue()) {
                        headers.add(new BasicHeader(field.getKey(), value));
                    }
                }
            }
            String body = converter.convert(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            handler.handle(status, new BasicHeaderIterator(headers.toArray(new Header[0]), null), body);
        } catch (IOException e) {
            GLog.w("GreeRequest", e.getMessage());
            handler.handle(0, null, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
