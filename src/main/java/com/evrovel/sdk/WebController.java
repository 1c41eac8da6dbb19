/*
 * Shows an ad creative inside a WebView held by a custom ViewGroup, centring the page horizontally
 * when the view is wider than the creative's render width. The constructor reads the mraid.js
 * asset once, puts an environment object in front of it and embeds the result in the HTML it
 * loads. Touches either become direct redirect clicks or pass through to the page, and the page
 * reports closes, clicks and errors through a bridge named jsb. OnPause mutes music for non-banner
 * ads and unmutes on resume, and Dispose nulls the ad and creative at once but tears down the
 * WebView later on the plugin handler.
 */
package com.evrovel.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class WebController extends ViewGroup {
    /**
     * Package-private, and set to null only inside the runnable posted by Dispose.
     */
    WebView _webView;
    private NAd _ad;
    private WebCreative _creative;
    private final int _width;
    private final int _height;
    /**
     * Set only when this instance muted the music stream itself, so resume unmutes only what this
     * controller muted.
     */
    private AudioManager _unMuteAudioManagerOnResume;

    /**
     * Static cache shared by every instance; it is filled on the first construction, and if
     * reading fails it stays null and a later construction tries again.
     */
    private static String _mraidScript;

    public WebController(WebCreative creative) {
        super(EvrovelPlugin._instance._context);

        _creative = creative;
        _ad = _creative._ad;

        EvrovelPlugin plugin = EvrovelPlugin._instance;

        _webView = new WebView(plugin._context);
        _webView.setFocusable(true);
        _webView.setFocusableInTouchMode(true);
        _webView.setScrollContainer(false);
        _webView.setVerticalScrollBarEnabled(false);
        _webView.setHorizontalScrollBarEnabled(false);
        _webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        _webView.setOnScrollChangeListener((view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            _webView.scrollTo(0, 0);
        });
        if (_mraidScript == null) {
            StringBuilder content = new StringBuilder();
            AssetManager assets = plugin._context.getAssets();
            // The asset is read in 1024-char chunks, and try-with-resources closes both the reader
            // and the stream even when a read throws.
            try (InputStream input = assets.open("mraid.js");
                 BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
                char[] buffer = new char[1024];
                int length = 0;
                while ((length = reader.read(buffer)) != -1) {
                    content.append(buffer, 0, length);
                }
                _mraidScript = content.toString();
            } catch (IOException e) {
                EvrovelPlugin.NLogW("Error reading mraid.js");
            }
        }

        String placementType = _ad._type == Placement.Types.Banner ? "inline" : "interstitial";
        // Rotation values 1 and 3 map to landscape; every other value, including 0 and 2, maps to
        // portrait.
        String orientation = creative._ad._rotation == 1 || creative._ad._rotation == 3 ? "landscape" : "portrait";

        // The environment object takes the app bundle id and the creative's width and height, and
        // the window.onerror handler sends the error object through the jsb bridge registered
        // below.
        String script = "window.MRAID_ENV={version:\"3.0\",sdk:\"Nefta\",sdkVersion:\"4.4.5\",appId:\"" + plugin._info._bundleId + "\",ifa:\"\",limitAdTracking:true,coppa:false,\"_p\":{\"x\":0,\"y\":0,\"width\":" + creative._width + ",\"height\":" + creative._height + "},\"_t\":\"" + placementType + "\",\"_o\":{\"locked\":true,\"orientation\":\"" + orientation + "\",\"forceOrientation\":\"" + orientation + "\"},\"sx\":" + creative._width + ",\"sy\":" + creative._height + ",\"_ox\":0,\"_oy\":0};window.onerror = (m, u, l, c, e) => { jsb.postMessage(JSON.stringify(e))};" + _mraidScript;

        // The client gets the script only when there is no ad markup; in both cases the same
        // script is also embedded in the HTML built below.
        String creativeScript = creative._adMarkup == null ? script : null;
        WebViewClient webViewClient = new CallbackWebViewClient(creative, plugin._handler, creativeScript);
        _webView.setWebViewClient(webViewClient);
        _webView.resumeTimers();

        WebSettings settings = _webView.getSettings();
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        // The name jsb must match the name used by the onerror handler in the injected script and
        // by any page that posts messages.
        _webView.addJavascriptInterface(new JavaScriptInterface(), "jsb");
        _webView.post(() -> {
            _webView.requestLayout();
            _webView.invalidate();
        });

        // The render size sets the WebView's layout params and is the width onLayout centres
        // against.
        _width = creative._renderWidth;
        _height = creative._renderHeight;

        addView(_webView, new FrameLayout.LayoutParams(_width, _height, Gravity.CENTER));
        _webView.setBackgroundColor(Color.TRANSPARENT);
        _webView.setInitialScale(creative._scale);

        final class TouchListener implements OnTouchListener {
            private boolean _isPointerDown;
            private float _x;
            private float _y;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Once Dispose has nulled the ad, every touch is consumed and none reaches the
                // page.
                if (_ad == null) {
                    return true;
                }

                // In redirect mode the listener returns true for every event, so the page never
                // gets touches, and a click is recognised from a down followed by an up.
                if (_creative._redirectClickUrl != null) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        _x = event.getX();
                        _y = event.getY();
                        _isPointerDown = true;
                    } else if (_isPointerDown && action == MotionEvent.ACTION_UP) {
                        float x = event.getX();
                        float y = event.getY();
                        // Movement is divided by the plugin scale before the check; with scale 2,
                        // a 8 px move gives 4, which is under 5 and counts as a tap.
                        float distance = (float) Math.hypot(x - _x, y - _y) / plugin._info._scale;
                        // only a tap (short movement) counts as a click
                        if (distance < 5) {
                            if (_ad._rendererActivity != null) {
                                int[] location = new int[2];
                                _webView.getLocationOnScreen(location);
                                // Click coordinates are stored in screen space by adding the
                                // WebView's on-screen origin to the touch point.
                                _ad._rendererActivity._clickX = location[0] + x;
                                _ad._rendererActivity._clickY = location[1] + y;
                            }
                            _ad.OnClick(_creative._redirectClickUrl);
                        }

                        _isPointerDown = false;
                    }
                    return true;
                }


                // Without a redirect URL, each event updates the stored click position and returns
                // false, so the WebView still handles the touch.
                if (_ad._rendererActivity != null) {
                    int[] location = new int[2];
                    _webView.getLocationOnScreen(location);
                    _ad._rendererActivity._clickX = location[0] + event.getX();
                    _ad._rendererActivity._clickY = location[1] + event.getY();
                }
                return false;
            }
        }
        _webView.setOnTouchListener(new TouchListener());

        // base URL is the creative URL without query and fragment
        String url = creative._url;
        String baseUrl = creative._url;
        if (baseUrl != null) {
            int queryIndex = url.indexOf('?');
            int fragmentIndex = url.indexOf('#');
            int endIndex = url.length();
            if (queryIndex != -1) {
                endIndex = queryIndex;
            }
            if (fragmentIndex != -1 && fragmentIndex < endIndex) {
                endIndex = fragmentIndex;
            }
            baseUrl = url.substring(0, endIndex);
        } else {
            // A creative with no URL falls back to this fixed base.
            baseUrl = "http://ads";
        }

        String adMarkup = creative._adMarkup;
        if (adMarkup == null) {
            adMarkup = "";
        }

        String html;

        // Only the exact lowercase tag is matched, and the script is inserted after the literal
        // </head>; if that tag is absent, the markup is loaded without the script.
        if (adMarkup.contains("<html>")) {
            html = adMarkup.replace("</head>", "</head><script>" + script + "</script>");
        } else {
            // Bare markup is wrapped in a page with no margin and hidden overflow, and the script
            // runs before the markup.
            html = "<html><head></head><body style=\"overflow:hidden;margin:0\"><script>" + script + "</script>" + adMarkup + "</body></html>";
        }

        _webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // After Dispose the creative is null, so layout does nothing.
        if (_creative == null) {
            return;
        }

        if (changed) {
            int currentWidth = right - left;
            // Half the extra width is rounded: a current width of 400 and a render width of 300
            // give 50.5, which truncates to 50; a narrower parent gives a negative x, which is
            // ignored.
            int x = (int) (0.5f + 0.5f * (currentWidth - _width));
            _webView.layout(0, 0, right - left, bottom - top);
            if (x > 0) {
                _webView.setLeft(x);
            }
        }

        // This fires once for a banner that has a parent, because the flag is cleared before the
        // call.
        if (_creative._fireAdShowOnCreativeShow && _ad instanceof NBanner && getParent() != null) {
            _creative._fireAdShowOnCreativeShow = false;
            ((NBanner)_ad).OnGracefulShow();
        }
    }

    void OnShow() {
        // The completion callback is null, so any result of the script is discarded.
        _webView.evaluateJavascript("mraid._ex(100)", null);
    }

    public class JavaScriptInterface {
        @JavascriptInterface
        public void postMessage(String message) {
            if ("unload".equals(message)) {
                _ad.Close();
            } else if (message != null && message.startsWith("open")) {
                _ad.OnClick(message.substring(4));
            } else {
                EvrovelPlugin.NLogW("JS: " + message);
            }
        }
    }

    public void OnPause(boolean isPaused) {
        if (isPaused) {
            // Banners never mute; other placements mute music only if it was not already muted.
            if (_ad._type != Placement.Types.Banner) {
                AudioManager audioManager = (AudioManager) EvrovelPlugin._instance._context.getSystemService(Context.AUDIO_SERVICE);
                if (!audioManager.isStreamMute(AudioManager.STREAM_MUSIC)) {
                    _unMuteAudioManagerOnResume = audioManager;
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                }
            }
        } else {
            if (_unMuteAudioManagerOnResume != null) {
                _unMuteAudioManagerOnResume.setStreamMute(AudioManager.STREAM_MUSIC, false);
                _unMuteAudioManagerOnResume = null;
            }
            // The WebView is resumed only in the unpause branch, and the pause branch does not
            // pause it.
            _webView.onResume();
            _webView.resumeTimers();
        }
    }

    public void Dispose() {
        if (_webView != null) {
            // Teardown is posted to the handler, so the fields below are nulled before it runs;
            // the runnable still sees _webView because that field is cleared only inside it.
            EvrovelPlugin._instance._handler.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup parent = (ViewGroup)getParent();
                    if (parent != null) {
                        parent.removeView(WebController.this);
                    }

                    WebController.this.setVisibility(GONE);

                    // The blank page is loaded, and the cache and memory are cleared, before
                    // destroy; the view is removed from its parent first.
                    _webView.loadUrl("about:blank");
                    _webView.clearCache(true);
                    _webView.freeMemory();
                    _webView.destroy();
                    _webView = null;
                }
            });
        }

        _unMuteAudioManagerOnResume = null;
        _creative = null;
        _ad = null;
    }
}
