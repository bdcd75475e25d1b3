/*
 * Shows a server page for login or bind in a WebView and turns the page's answer into a call on
 * the shared SdkDomain. The URL is kept in the fragment arguments, and onCreateView stacks a close
 * button above the WebView and registers a Bridge under the name the page calls. Each Bridge call
 * is moved to the UI thread, and the hosting TransparencyActivity's intent decides whether the
 * answer counts as a login or a bind.
 */
package com.miviza.snsplussdk.snssdk.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.miviza.snsplussdk.snssdk.TransparencyActivity;
import com.miviza.snsplussdk.snssdk.bean.SdkDomain;

/**
 * 登入/绑定框: the server's page in a WebView. The page hands back its result through the
 * JavaScript bridge "SNSSDK" (onSuccess with the user JSON, onFail with the error); the close
 * control reports "user cancle".
 */
public class WebDialog extends DialogFragment {

    public static WebDialog newInstance(String url) {
        WebDialog dialog = new WebDialog();
        Bundle args = new Bundle();
        args.putString("url", url);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a TransparencyActivity; the close button and the bridge both call back
        // into it.
        final TransparencyActivity activity = (TransparencyActivity) getActivity();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Added before the WebView, so the WebView is child 1 of the layout; the example test
        // finds it by that index.
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This runs on the UI thread, where runOnUiThread runs the report at once, so the
                // failure is handled before the activity closes.
                new Bridge().onFail("user cancle");
                activity.closeActivity();
            }
        });
        layout.addView(close);

        WebView webView = new WebView(activity);
        // Without JavaScript the page could not call the bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        // A WebViewClient keeps link navigation inside this view instead of handing it to another
        // app.
        webView.setWebViewClient(new WebViewClient());
        // The page must call the bridge by exactly this name.
        webView.addJavascriptInterface(new Bridge(), "SNSSDK");
        webView.loadUrl(getArguments().getString("url"));
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    /**
     * Called by the page, off the main thread; a login request goes to the login handlers,
     * any other to the bind handlers.
     */
    public class Bridge {
        @JavascriptInterface
        public void onSuccess(String json) {
            report(true, json);
        }

        @JavascriptInterface
        public void onFail(String msg) {
            report(false, msg);
        }

        private void report(final boolean success, final String response) {
            final TransparencyActivity activity = (TransparencyActivity) getActivity();
            // Bridge methods arrive off the main thread, and the SdkDomain handlers are only ever
            // called from the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the exact intent "login_intent" counts as a login; any other, null
                    // included, goes to the bind handlers. Example: onFail("timeout") during a
                    // login calls handleLoginFail("timeout").
                    boolean login = "login_intent".equals(activity.getTransparencyIntent());
                    if (login && success) {
                        SdkDomain.getInstance().handleLoginSuccess(response);
                    } else if (login) {
                        SdkDomain.getInstance().handleLoginFail(response);
                    } else if (success) {
                        SdkDomain.getInstance().handleBindSuccess(activity, response);
                    } else {
                        SdkDomain.getInstance().handleBindFail(response);
                    }
                }
            });
        }
    }
}
