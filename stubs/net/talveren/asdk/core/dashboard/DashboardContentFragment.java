// Stand-in for the platform SDK (not served by any registry): only the members this app calls.
package net.talveren.asdk.core.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * The dashboard's web content: a WebView showing the current URL.
 */
public class DashboardContentFragment extends Fragment {

    private WebView mWebView;
    private String mUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(getActivity());
        if (mUrl != null) {
            mWebView.loadUrl(mUrl);
        }
        return mWebView;
    }

    /** Shows the URL, at once when the view exists, else when it is created. */
    public void loadContentView(String url, boolean clearHistory) {
        mUrl = url;
        if (mWebView != null) {
            mWebView.loadUrl(url);
            if (clearHistory) {
                mWebView.clearHistory();
            }
        }
    }

    public void reload() {
        if (mWebView != null) {
            mWebView.reload();
        }
    }
}
