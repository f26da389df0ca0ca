/*
 * Builds the search popup that opens from the navigation bar's search toggle: a keyword box with a
 * search button, plus links to newly arrived items and to categories. The PopupWindow is created
 * once and cached. Each link or search builds a market URL, loads it into the dashboard content
 * fragment and then dismisses the popup, and touching the overlay area also dismisses it. The
 * keyword box becomes focusable only when touched and loses focusability when the popup is
 * dismissed, and the dismiss listener unchecks the toggle button.
 */
package net.talveren.asdk.core.dashboard.fragment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.RR;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.dashboard.DashboardContentFragment;
import net.talveren.asdk.core.util.Url;

public class SearchMenu extends Fragment {
        
    public static final String NAVIBAR_SEARCH_MENU_FRAGMENT = "NAVIBAR_SEARCH_MENU_FRAGMENT";
    /**
     * Null until createPopupWindow first runs; the link and search handlers read it only after it
     * has been set.
     */
    private PopupWindow pw = null;

    public static SearchMenu newInstance() {
        return new SearchMenu();
    }
    
    public PopupWindow createPopupWindow() {
        if(pw==null) {
            LayoutInflater inflater = LayoutInflater.class.cast(getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            View popupView = inflater.inflate(RR.layout("gree_navibar_search_menu_layout"), null);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            popupView.setLayoutParams(layoutParams);

            View view = getActivity().findViewById(RR.id("gree_navibar_search_menu_button"));
            // The constructor's first argument becomes the content view, and setContentView below
            // replaces it with the inflated search layout.
            pw = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            pw.setBackgroundDrawable(new ColorDrawable());
            pw.setContentView(popupView);
            pw.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            pw.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                        // Unchecks the toggle and makes the keyword box unfocusable; the box's
                        // touch listener turns focusability back on.
                        inactiveButton();
                    EditText searchInputBox = EditText.class.cast(pw.getContentView().findViewById(
                            RR.id("gree_search_navi_input_box")));
                    searchInputBox.setFocusable(false);
                    searchInputBox.setFocusableInTouchMode(false);
                }
            });
            
            // Optional: if the layout has no overlay area, no touch-to-dismiss is bound.
            View overlayView = popupView.findViewById(RR.id("gree_navibar_search_menu_overlay_area"));
            if(overlayView != null) {
                overlayView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        pw.dismiss();
                        pw.setFocusable(false);

                        // Returning false leaves the touch unconsumed, so other handlers still
                        // receive it after the popup closes.
                        return false;
                    }
                });
            }
            
            // These look up their views with no null check, so the layout must contain the arrival
            // area, the category area and the search button.
            appendEventArrivalLink();
            appendCategoryLink();
            appendSearchButton();
        }
        // Reapplied on every call because each dismissal path clears focusability.
        pw.setTouchable(true);
        pw.setOutsideTouchable(false);
        pw.setFocusable(true);

        EditText searchInputBox = EditText.class.cast(pw.getContentView().findViewById(
                RR.id("gree_search_navi_input_box")));
        // Reattached on every call, and setOnTouchListener holds a single listener, so the box
        // ends up with one. Returning false lets the EditText still handle the touch itself.
        searchInputBox.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EditText editText = EditText.class.cast(pw.getContentView().findViewById(
                        RR.id("gree_search_navi_input_box")));
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                
                return false;
            }
        });
        
        return pw;
    }

    /**
     * Called from the dismiss listener, and needs the activity's layout to contain the search
     * toggle button.
     */
    public void inactiveButton() {
        ToggleButton navibarSearchMenuButton = ToggleButton.class
            .cast(getActivity().findViewById(RR.id("gree_navibar_search_menu_button")));
        navibarSearchMenuButton.setChecked(false);
    }

    public void activeSearchMenuButton() {
        ToggleButton navibarSearchMenuButton = ToggleButton.class
            .cast(getActivity().findViewById(RR.id("gree_navibar_search_menu_button")));
        navibarSearchMenuButton.setChecked(true);
    }


    
    // イベント入荷アイテムへ遷移
    private void appendEventArrivalLink() {
        View view = pw.getContentView();
        final View eventArrival = view.findViewById(RR.id("gree_navibar_search_menu_arrival_area"));
        eventArrival.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View eventArrivalView = pw.getContentView().findViewById(RR.id("gree_navibar_search_menu_arrival_area"));
                // Marks the arrival area as selected before loading; nothing in this class clears
                // that state.
                eventArrivalView.setSelected(true);
                
                String url = Url.getMarketUrl() + "?action=arrival_top&from_greemarketheader=header_search_news";
                loadUrl(url);
                
                // The check skips dismissing a popup that is already closed.
                if(pw.isShowing()) {
                    pw.dismiss();
                    pw.setFocusable(false);
                }
            }
        });
        
    }


    // カテゴリーへ遷移
    private void appendCategoryLink() {
        View view = pw.getContentView();
        final View category = view.findViewById(RR.id("gree_navibar_search_menu_category_area"));
        category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = Url.getMarketUrl() + "?action=category_top&from_greemarketheader=header_search_categories";
                loadUrl(url);
                
                if(pw.isShowing()) {
                    pw.dismiss();
                    pw.setFocusable(false);
                }
            }
        });
        
    }

    // 検索ボタンページ検索URLロード
    private void appendSearchButton() {
        Button searchButton = Button.class.cast(pw.getContentView().findViewById(RR.id("gree_navibar_search_button")));
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText searchInputBox = EditText.class.cast(pw.getContentView().findViewById(
                        RR.id("gree_search_navi_input_box")));
                String inputKeyword = searchInputBox.getText().toString();
                // Encode the keyword so that characters like '&' or '+' stay part of the query value
                try {
                    // Example: "a&b c" becomes "a%26b+c", giving q=a%26b+c, and an empty box gives
                    // an empty q value. Every Java platform must support UTF-8; if the exception
                    // did occur, the raw keyword would be used.
                    inputKeyword = URLEncoder.encode(inputKeyword, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                String url = Url.getMarketUrl() + "?action=search&q=" + inputKeyword + "&from_greemarketheader=header_search_games";
                loadUrl(url);
                
                if (pw.isShowing()) {
                    pw.dismiss();
                    pw.setFocusable(false);
                }
                
            }
        }
        );
    }


    
    // ページ検索URLロード関数
    private void loadUrl(String url) {
        // Expects the dashboard content fragment to be registered under the dashboard's
        // content-fragment tag; the result is cast and used with no null check.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        DashboardContentFragment fragment = DashboardContentFragment.class.cast(
            fm.findFragmentByTag(DashboardActivity.getDashboardContentFragmentTag()));
        fragment.loadContentView(url, false);
    }
    

    public boolean isShowingPopupWindow() {
        // Returns false before the popup is first built, as well as while it is hidden.
        if (pw!=null && pw.isShowing()) {
            return true;
        }
        return false;
    }
    
}
