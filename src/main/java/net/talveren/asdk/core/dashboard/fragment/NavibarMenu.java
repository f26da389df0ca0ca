/*
 * Builds the navigation-bar menu popup that opens from the dashboard's menu toggle button, and
 * binds each menu item to a URL. createPopupWindow inflates one of three layouts depending on
 * login state and user grade, wraps it in a full-screen PopupWindow that is built once and then
 * reused, and attaches the item handlers. Some items load their URL in the dashboard content
 * fragment through forward, which also closes the popup. The others open their URL in the native
 * browser through a shared JSON parameter object. The dismiss listener unchecks the toggle button
 * on every dismissal, and createPopupWindow must run before closeWindow because pw stays null
 * until then.
 */
package net.talveren.asdk.core.dashboard.fragment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.RR;

import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.dashboard.DashboardContentFragment;
import net.talveren.asdk.core.ui.GreeWebViewUtil;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;

import org.json.JSONException;
import org.json.JSONObject;

public class NavibarMenu extends Fragment {

    public static final String NAVIBAR_MENU_FRAGMENT = "NAVIBAR_MENU_FRAGMENT";
    private PopupWindow pw = null;
    /**
     * Maps a menu item's view id to the URL its click opens in the native browser; the click
     * listener looks up the URL here by the clicked view's id.
     */
    private Map<Integer, String> launchBrowserParamMap = new HashMap<Integer, String>();			// ネイティブブラウザ起動時のパラメータ用MAP
    /**
     * Reused for every native-browser click, and its URL entry is replaced each time, so it only
     * ever holds the last clicked URL.
     */
    private JSONObject jsonObject = new JSONObject();

    public static NavibarMenu newInstance() {
        return new NavibarMenu();
    }

    /**
     * Once built, the cached popup is returned, so the layout choice and URL bindings stay fixed
     * from the first call on; later changes to login or grade do not rebuild it.
     */
    public PopupWindow createPopupWindow() {
        if(pw==null) {
            LayoutInflater inflater = LayoutInflater.class.cast(getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            View popupView=null;
            // Three cases: no OAuth token, a local user of grade 1, and everyone else, which
            // includes a logged-in user whose local user is null.
            if(!Injector.getInstance(IAuthorizer.class).hasOAuthAccessToken()) {
                popupView = inflater.inflate(RR.layout("gree_navibar_menu_layout_for_no_login"), null);
            } else {
                if ((Core.getInstance().getLocalUser()!=null)
                        && (Core.getInstance().getLocalUser().getUserGrade()==1)) {
                    popupView = inflater.inflate(RR.layout("gree_navibar_menu_layout_for_grade_lite"), null);
                } else {
                    popupView = inflater.inflate(RR.layout("gree_navibar_menu_layout"), null);
                }
            }
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            popupView.setLayoutParams(layoutParams);

            View view = getActivity().findViewById(RR.id("gree_navibar_menu_button"));
            // The constructor's first argument is the content view; setContentView below replaces
            // the button with the inflated menu, so the button itself is not shown inside the
            // popup.
            pw = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            // A ColorDrawable with no color set is transparent, so the popup adds no visible
            // background of its own.
            pw.setBackgroundDrawable(new ColorDrawable());
            pw.setContentView(popupView);
            pw.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            // Runs on every dismissal, whether through closeWindow or otherwise, which keeps the
            // toggle's checked state in step with the popup.
            pw.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    inactiveMenuButton();
                }
            });

            // These bindings look up views through pw.getContentView(), so they must run after
            // setContentView. Items missing from the chosen layout are skipped by the attach
            // methods' null checks.
            appendTopLink();
            appendMyGameLink();
            appendMyPageLink();
            appendFriends();
            appendCommunities();
            appendChat();
            appendSettings();
            appendAvatar();
            appendNews();
            appendGQa();
            appendCMall();
            appendAboutApps();
            appendHelp();
            appendContactUs();
            appendTerms();
            appendCoinTerms();
            appendEmaNumber();
        }
        // The flags are reapplied on every call because closeWindow clears focusability.
        pw.setTouchable(true);
        pw.setOutsideTouchable(false);
        pw.setFocusable(true);

        return pw;
    }

    /**
     * Needs an attached activity whose layout contains the toggle button, since getActivity()
     * returns null while the fragment is detached.
     */
    public void inactiveMenuButton() {
        ToggleButton navibarMenuButton = ToggleButton.class
            .cast(getActivity().findViewById(RR.id("gree_navibar_menu_button")));
        navibarMenuButton.setChecked(false);
    }

    public void activeMenuButton() {
        ToggleButton navibarMenuButton = ToggleButton.class
            .cast(getActivity().findViewById(RR.id("gree_navibar_menu_button")));
        navibarMenuButton.setChecked(true);
    }






    // 遷移先URL
    private void appendTopLink() {
        String url = Url.getMarketUrl() + "?from_greemarketmenulist=menu_top";
        attachForwardEvent("gree_navibar_menu_top", url);
    }
    private void appendMyGameLink() {
        String url = Url.getGamesUrl() + "?action=myapp_list&from_greemarketmenulist=menu_mygame";
        attachForwardEvent("gree_navibar_menu_mygame", url);
    }
    private void appendMyPageLink() {
        String url = Url.getSnsUrl() + "#view=mypage_top&from_greemarketmenulist=menu_mypage";
        attachLaunchNativeBrowserEvent("gree_navibar_menu_mypage", url);
    }
    private void appendFriends() {
        // When no user id is available, string concatenation puts the text "null" into the URL.
        String userId = Injector.getInstance(IAuthorizer.class).getOAuthUserId();
        String url = Url.getSnsUrl() + "#user_id=" + userId + "&view=friend_list&from_greemarketmenulist=default_um_friends";
        attachLaunchNativeBrowserEvent("gree_navibar_menu_friends", url);
    }
    private void appendCommunities() {
        String url = Url.getSnsUrl() + "#view=community_updated_list&from_greemarketmenulist=default_um_communities";
        attachLaunchNativeBrowserEvent("gree_navibar_menu_communities", url);
    }
    private void appendChat() {
        String url = Url.getSnsUrl() + "chat#view=chat_list&from_greemarketheader=chat";
        attachLaunchNativeBrowserEvent("gree_navibar_menu_chat", url);
    }
    private void appendSettings() {
        String url = Url.getRootUrl() + "?action=settings_top";
        attachForwardEvent("gree_navibar_menu_settings", url);
    }
    private void appendAvatar() {
        String url = Url.getUrl("avatar") + "?from_greemarketmenulist=default_um_avatar";
        attachLaunchNativeBrowserEvent("gree_navibar_menu_avatar", url);
    }
    private void appendNews() {
        String url = Url.getUrl("jp.news") + "?from_greemarketmenulist=default_um_news";
        attachLaunchNativeBrowserEvent("gree_navibar_menu_news", url);
    }
    private void appendGQa() {
        String url = CoreData.get("gQaURL");
        attachLaunchNativeBrowserEvent("gree_navibar_menu_gqa", url);
    }
    @SuppressWarnings("unused")
    private void appendGDic() {
        String url = CoreData.get("gDicURL");
        attachLaunchNativeBrowserEvent("gree_navibar_menu_gdic", url);
    }
    @SuppressWarnings("unused")
    private void appendShop() {
        String url = CoreData.get("shopURL");
        attachLaunchNativeBrowserEvent("gree_navibar_menu_shop", url);
    }
    private void appendCMall() {
        String url = CoreData.get("cMallURL");
        attachLaunchNativeBrowserEvent("gree_navibar_menu_cmall", url);
    }
    private void appendAboutApps() {
        // Example: with applicationId "123", the URL is the apps base URL followed by
        // "gd/app/info/version/123".
        String url = Url.getAppsUrl() + "gd/app/info/version/" + CoreData.get("applicationId");
        attachForwardEvent("gree_navibar_menu_about_apps", url);
    }
    private void appendHelp() {
        String url = Url.getUrl("help") + "?from_greemarketmenulist=default_um_help";
        attachForwardEvent("gree_navibar_menu_help", url);
    }
    private void appendContactUs() {
        String url = Url.getUrl("help") + "?action=form";
        attachForwardEvent("gree_navibar_menu_contact_us", url);
    }
    private void appendTerms() {
        String url = Url.getUrl("id") + "?action=misc_tos_generic&page=terms";
        attachForwardEvent("gree_navibar_menu_terms", url);
    }
    private void appendCoinTerms() {
        String url = Url.getUrl("id") + "?action=misc_tos_coin&from_ggpmenulist=default_um_tos_coin";
        attachForwardEvent("gree_navibar_menu_coin_terms", url);
    }
    private void appendEmaNumber() {
        String url = CoreData.get("emaURL");
        attachLaunchNativeBrowserEvent("gree_navibar_menu_ema_number", url);
    }




    // ネイティブブラウザへ遷移
    private void attachLaunchNativeBrowserEvent(String resource_name, final String url) {
        // A handler is bound only when the chosen layout has the item. The URL is stored in the
        // map under the item's id, and the click reads it from there rather than from the captured
        // parameter.
        final int resource_id = RR.id(resource_name);
        View view = pw.getContentView().findViewById(resource_id);
        if(view != null) {
            setLaunchBrowserParamMap(resource_id, url);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup stays open and the toggle stays checked after this click, unlike
                    // the forward path.
                    String url = launchBrowserParamMap.get(v.getId());
                    try {
                        jsonObject.remove("URL");
                        jsonObject.put("URL", url);
                        GreeWebViewUtil.launchNativeBrowser(getActivity(), jsonObject);
                    } catch(JSONException e){
                    }
                }
            });
        }
    }
    // WebViewへ遷移
    private void attachForwardEvent(String resource_name, final String url) {
        // A null lookup means the layout omits the item, and nothing is bound.
        LinearLayout layout = LinearLayout.class.cast(pw.getContentView().findViewById(RR.id(resource_name)));
        if(layout != null) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    forward(url);
                }
            });
        }
    }
    // WebView遷移処理
    private void forward(String url) {
        // The page is loaded before the popup closes. The dismiss also fires the dismiss listener,
        // which unchecks the button too; setChecked(false) has the same result when repeated.
        loadUrl(url);
        closeWindow();
        inactiveMenuButton();
    }
    // ページ検索URLロード関数
    private void loadUrl(String url) {
        // Expects the dashboard content fragment to be registered under the activity's
        // content-fragment tag; the result is cast and used with no null check.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        DashboardContentFragment fragment = DashboardContentFragment.class.cast(
            fm.findFragmentByTag(DashboardActivity.getDashboardContentFragmentTag()));
        fragment.loadContentView(url, false);
    }
    public void closeWindow() {
        // Requires createPopupWindow to have run, since pw starts as null. The focusability
        // cleared here is set back by createPopupWindow.
        pw.dismiss();
        pw.setFocusable(false);
    }
    public boolean isShowingPopupWindow() {
        // Returns false before the popup is first built, as well as while it is hidden.
        if (pw!=null && pw.isShowing()) {
            return true;
        }
        return false;
    }

    // ネイティブブラウザへ遷移MAP
    private void setLaunchBrowserParamMap(int resource_id, String params) {
        // Keeps one URL per view id, and the latest call for an id wins.
        if(launchBrowserParamMap.containsKey(resource_id)) {
            launchBrowserParamMap.remove(resource_id);
        }
        launchBrowserParamMap.put(resource_id, params);
    }

}
