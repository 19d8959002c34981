/*
 * Shows the help-centre web page in a WebView after hiding the bottom UI menu. On notch screens it
 * draws into the cutout with an immersive status bar; on other screens it hides the v_title view.
 * The hardware back key and the on-screen arrow both step back through web history and leave the
 * screen only when there is none. On destroy, the WebView is emptied, detached and destroyed.
 */
package com.torneno.qxh.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.annotation.RequiresApi;

import com.torneno.qxh.R;
import com.torneno.qxh.utils.CutoutUtil;
import com.torneno.qxh.utils.StatusBarUtil;

public class HelpCenterActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "HelpCenterActivity";
    private ImageView iv_back;
    private WebView mWebview;
    private static final String HELP_CENTER_URL = "https://operation.help-center.example/faq/";

    @Override
    @RequiresApi(api = Build.VERSION_CODES.P)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_center);
        hideBottomUIMenu();

        // CutoutUtil decides whether the layout extends into the notch area.
        if (CutoutUtil.hasNotchScreen(this)) {
            CutoutUtil.setNotchDisplay(this);
            // 设置沉浸状态栏
            StatusBarUtil.setImmersiveStatusBar(this, true);
        } else {
            findViewById(R.id.v_title).setVisibility(View.GONE);
        }
        initView();
    }


    private void initView() {
        iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        mWebview = findViewById(R.id.wv_help);
        setUpWebViewDefaults(mWebview);
        mWebview.loadUrl(HELP_CENTER_URL);

        // Any SSL certificate error cancels the load instead of showing the page.
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();// 证书错误时拒绝加载
                super.onReceivedSslError(view, handler, error);
            }
        });
    }

    /**
     * Sets up a {@link WebView} with default app-specific settings.
     *
     * @param webView a WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setUpWebViewDefaults(WebView webView) {
        // JavaScript and DOM storage are on; pinch zoom works without on-screen zoom buttons; the
        // page is fitted to the screen width; and from API 21, HTTP content is never loaded into
        // an HTTPS page.
        WebSettings settings = webView.getSettings();
        // enable JavaScript
        settings.setJavaScriptEnabled(true);
        // enable responsive layout
        settings.setUseWideViewPort(true);
        // zoom out if necessary
        settings.setLoadWithOverviewMode(true);
        // enable zoom
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        settings.setDisplayZoomControls(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so the activity stays open while web history remains.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebview.canGoBack()) {
            mWebview.goBack();   //后退
            return true;    //已处理
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // The view is cleared to an empty page and removed from its parent before being destroyed,
        // and the field is set to null so this block runs only once.
        if (mWebview != null) {
            mWebview.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            ViewParent parent = mWebview.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mWebview);
            }
            mWebview.stopLoading();
            mWebview.getSettings().setJavaScriptEnabled(false);
            mWebview.clearHistory();
            mWebview.clearView();
            mWebview.removeAllViews();

            mWebview.destroy();
            mWebview = null;
        }
        super.onDestroy();
    }


    @Override
    public void onClick(View view) {
        // Follows the same rule as the back key: go back in web history if possible, otherwise
        // close.
        if (view.getId() == R.id.iv_back) {
            if (mWebview.canGoBack()) {
                mWebview.goBack();
            } else {
                finish();
            }
        }
    }
}
