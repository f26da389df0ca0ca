/*
 * Adjusts the dashboard activity's header buttons to the login state rather than drawing content
 * of its own. onCreateView hides the close button. When the user is not authorized, it hides the
 * universal menu and notification buttons and wires the login button to start authorization. On
 * success the buttons switch to the logged-in set and the dashboard is relaunched at the market
 * top; errors and cancels leave the buttons as they are. reload is an empty hook that
 * MarketMainActivity overrides.
 */
package jp.talveren.android.pf.greeapp1753.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.handmark.pulltorefresh.library.RR;

import jp.talveren.android.pf.greeapp1753.MarketMainActivity;
import jp.talveren.android.pf.greeapp1753.application.MarketUrl;

import net.talveren.asdk.api.auth.Authorizer;

/**
 * A class representing market content fragments.<br />
 */
public class MarketContentFragment extends Fragment {

    /** (@inheritDoc) */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned at the end is the base class's, unchanged.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // 閉じるボタン非表示
        // Buttons are looked up in the activity, so its layout must already contain all four ids.
        // A missing view fails on first use, and a view that is not a Button fails the cast.
        Activity activity = getActivity();
        Button closeBtn = Button.class.cast(activity.findViewById(RR.id("gree_u_close")));
        Button loginBtn = Button.class.cast(activity.findViewById(RR.id("gree_u_login")));
        Button umBtn = Button.class.cast(activity.findViewById(RR.id("gree_universal_menu_button")));
        Button ntBtn = Button.class.cast(activity.findViewById(RR.id("gree_u_notification")));

        // The close button is hidden in both login states.
        closeBtn.setVisibility(View.GONE);

        // The login button's own visibility is not set in this branch, so it keeps what the layout
        // gives it. The listener attached below replaces any earlier one each time onCreateView
        // runs.
        if (!Authorizer.isAuthorized()) {
            // 非ログイン時はUMボタンを非表示にする
            umBtn.setVisibility(View.GONE);
            ntBtn.setVisibility(View.GONE);

            // 非ログイン時ログインボタンを表示
            loginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Authorization runs with the current activity as host, and only onAuthorized
                    // changes the UI.
                    Authorizer.authorize(getActivity(), new Authorizer.AuthorizeListener() {
                        // エラーが発生したときに呼び出されるメソッド
                        @Override
                        public void onError() {
                        }

                        // 認証がキャンセルされたときに呼び出されるメソッド
                        @Override
                        public void onCancel() {
                        }

                        // 認証が完了したときに呼び出されるメソッド
                        @Override
                        public void onAuthorized() {
                            // The buttons are looked up again through getActivity() when the
                            // callback runs, not taken from the locals of onCreateView.
                            final Button umBtn = Button.class.cast(getActivity().findViewById(
                                    RR.id("gree_universal_menu_button")));
                            final Button ntBtn = Button.class.cast(getActivity().findViewById(
                                    RR.id("gree_u_notification")));

                            // ログインボタン非表示
                            final Button loginBtn = Button.class.cast(getActivity().findViewById(RR.id("gree_u_login")));
                            loginBtn.setVisibility(View.GONE);
                            umBtn.setVisibility(View.VISIBLE);
                            ntBtn.setVisibility(View.VISIBLE);

                            // This is the same relaunch MarketMainActivity's reload override
                            // performs.
                            MarketMainActivity.show(getActivity(),
                                    MarketUrl.getMarketTopUrl(),
                                    true, null);
                        }
                    });
                }
            });

        } else {
            // ログインボタン非表示
            loginBtn.setVisibility(View.GONE);
            // Already authorized: the logged-in set of buttons is shown and no listener is
            // attached.
            umBtn.setVisibility(View.VISIBLE);
            ntBtn.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * 画面をリロードします。サブクラスで実装します。<br />
     */
    public void reload() {
    }
}
