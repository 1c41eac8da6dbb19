/*
 * The WebController's client: injects the script, where one is given, once the page has loaded,
 * and hands a link that the page navigates to as the ad's click, on the plugin's handler.
 */
package com.evrovel.sdk;

import android.os.Handler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class CallbackWebViewClient extends WebViewClient {
    private final WebCreative _creative;
    private final Handler _handler;
    private final String _script;

    CallbackWebViewClient(WebCreative creative, Handler handler, String script) {
        _creative = creative;
        _handler = handler;
        _script = script;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (_script != null) {
            view.evaluateJavascript(_script, null);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        NAd ad = _creative._ad;
        _handler.post(() -> ad.OnClick(url));
        return true;
    }
}
