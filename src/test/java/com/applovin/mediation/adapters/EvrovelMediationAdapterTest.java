/*
 * Drives EvrovelMediationAdapter the way the AppLovin MAX SDK would, against a local AdServer that
 * bids 1.5 on one banner, one interstitial and one rewarded placement. Each test checks what
 * reaches the MaxListener and what the server records in its _bids and _events lists. setUp starts
 * the server before initializing the adapter, because StartServer also resets the plugin singleton
 * and the adapter's static plugin, so every test begins with a fresh SDK pointed at that server.
 * Await runs the main looper until asynchronous callbacks arrive. One test swaps in a raw
 * HttpServer to produce failure answers that must map to MAX error codes.
 */
package com.applovin.mediation.adapters;

import static com.evrovel.sdk.TestSupport.Await;
import static com.evrovel.sdk.TestSupport.PostMessage;
import static com.evrovel.sdk.TestSupport.StartRenderer;
import static com.evrovel.sdk.TestSupport.StartServer;
import static com.evrovel.sdk.TestSupport.WebViewOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;
import com.evrovel.sdk.EvrovelPlugin;
import com.evrovel.sdk.RendererActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import adserver.AdServer;
import examples.MaxExample.MaxListener;

import static examples.MaxExample.Parameters;

@RunWith(RobolectricTestRunner.class)
public class EvrovelMediationAdapterTest {
    private AdServer _server;
    private Activity _activity;
    /**
     * Its _calls list holds callback names in call order, with failures followed by the MAX error
     * name, as the assertions below read them.
     */
    private final MaxListener _listener = new MaxListener();
    private final EvrovelMediationAdapter _adapter = new EvrovelMediationAdapter(new AppLovinSdk());

    @Before
    public void setUp() throws Exception {
        _server = StartServer(1.5, "banner-1:banner", "inter-1:interstitial", "rewarded-1:rewarded");
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Consent is true and doNotSell is null, so bids from this setup are expected to carry
        // tracking true.
        Initialize(_adapter, true, null);
    }

    @After
    public void tearDown() {
        _server.Stop();
    }

    /**
     * Returns the status the adapter reports through its completion callback; a one-element array
     * holds it because a lambda may only write through an effectively final variable, and it stays
     * null if the callback has not run when initialize returns.
     */
    private MaxAdapter.InitializationStatus Initialize(EvrovelMediationAdapter adapter, Boolean consent, Boolean doNotSell) {
        Bundle serverParameters = new Bundle();
        serverParameters.putString("app_id", "app-1");
        MaxAdapter.InitializationStatus[] status = new MaxAdapter.InitializationStatus[1];
        adapter.initialize(new MaxAdapterInitializationParameters(serverParameters, consent, doNotSell), _activity, (s, message) -> status[0] = s);
        return status[0];
    }

    /**
     * Clearing _calls first keeps an earlier load from satisfying the wait, so the returned JSON
     * is the bid request this load caused.
     */
    private JSONObject LastBid() throws InterruptedException {
        _listener._calls.clear();
        _adapter.loadInterstitialAd(Parameters("inter-1"), _activity, _listener);
        Await(() -> _listener._calls.contains("onInterstitialAdLoaded"));
        return _server._bids.get(_server._bids.size() - 1);
    }

    /**
     * Server events whose event field equals name, as JSON strings, so assertions can test
     * substrings.
     */
    private List<String> Events(String name) {
        return _server._events.stream().filter(e -> name.equals(e.optString("event"))).map(JSONObject::toString).collect(Collectors.toList());
    }

    @Test
    public void initializeSetsTrackingFromConsent() throws Exception {
        // This bid follows setUp's initialize with consent true, so tracking is on.
        JSONObject bid = LastBid();
        assertEquals("app-1", bid.getString("app_id"));
        assertTrue(bid.getBoolean("tracking"));

        // With a fresh server and plugin, initializing again with doNotSell true must still
        // succeed but turn tracking off despite consent.
        _server.Stop();
        _server = StartServer(1.5, "inter-1:interstitial");
        assertEquals(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, Initialize(_adapter, true, true));
        assertFalse(LastBid().getBoolean("tracking"));
    }

    @Test
    public void interstitialIsShownClickedAndHidden() throws Exception {
        LastBid();
        _adapter.showInterstitialAd(Parameters("inter-1"), _activity, _listener);
        // Robolectric does not start activities on its own, so StartRenderer takes the queued
        // intent and creates the RendererActivity.
        ActivityController<RendererActivity> renderer = StartRenderer();
        WebView webView = WebViewOf(renderer.get());
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("creative-inter-1") && html.contains("window.mraid = {"));
        assertEquals("mraid._ex(100)", shadowOf(webView).getLastEvaluatedJavascript());

        AudioManager audio = (AudioManager) _activity.getSystemService(Context.AUDIO_SERVICE);
        // Pausing reaches the controller through onPause and is expected to mute the music stream;
        // resuming unmutes it.
        renderer.pause();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        renderer.resume();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        // Messages a creative posts: an open-prefixed URL counts as a click, and unload closes the
        // ad.
        PostMessage(webView, "openhttps://example.com/landing");
        PostMessage(webView, "unload");
        // Index 0 is the load callback from LastBid, so displayed, clicked and hidden follow at 1
        // to 3.
        assertEquals(Arrays.asList("onInterstitialAdDisplayed", "onInterstitialAdClicked", "onInterstitialAdHidden"), _listener._calls.subList(1, 4));
        assertTrue(renderer.get().isFinishing());
        // Closing finishes the renderer and removes the ad from the plugin's list.
        assertTrue(EvrovelPlugin._instance._ads.isEmpty());
        // Events reach the server asynchronously, so wait for the click before inspecting both
        // payloads.
        Await(() -> Events("click").size() == 1);
        assertTrue(Events("impression").get(0).contains("\"creative_id\":\"creative-inter-1\""));
        // JSONObject.toString escapes slashes, hence the backslashes in the expected URL.
        assertTrue(Events("click").get(0).contains("\"url\":\"https:\\/\\/example.com\\/landing\""));
    }

    @Test
    public void rewardedIsRewardedBeforeHidden() throws Exception {
        _adapter.loadRewardedAd(Parameters("rewarded-1"), _activity, _listener);
        Await(() -> _listener._calls.contains("onRewardedAdLoaded"));
        _adapter.showRewardedAd(Parameters("rewarded-1"), _activity, _listener);
        // Back closes the ad, and NRewarded fires the reward before the close, so onUserRewarded
        // sits between displayed and hidden.
        StartRenderer().get().onBackPressed();
        assertEquals(Arrays.asList("onRewardedAdLoaded", "onRewardedAdDisplayed", "onUserRewarded", "onRewardedAdHidden"), _listener._calls);
    }

    @Test
    public void bannerIsDisplayedOnceAttached() throws Exception {
        _adapter.loadAdViewAd(Parameters("banner-1"), MaxAdFormat.BANNER, _activity, _listener);
        Await(() -> _listener._adView != null);
        // The banner is loaded but not in any view hierarchy yet, so only the load callback may
        // have fired.
        assertEquals(Arrays.asList("onAdViewAdLoaded"), _listener._calls);
        ((ViewGroup) _activity.findViewById(android.R.id.content)).addView(_listener._adView);
        Await(() -> _listener._calls.contains("onAdViewAdDisplayed"));
        // The creative's WebView is the ad view's first child; an open message from it is reported
        // as a click.
        PostMessage((WebView) ((ViewGroup) _listener._adView).getChildAt(0), "openhttps://example.com/banner");
        assertTrue(_listener._calls.contains("onAdViewAdClicked"));
    }

    @Test
    public void customParametersReachTheBidAndDestroyClosesTheAd() throws Exception {
        // The custom parameters reach the bid under the applovin-max key, serialized as a JSON
        // string rather than an object.
        JSONObject parameters = LastBid().getJSONObject("custom_parameters");
        assertEquals("{\"level\":\"3\"}", parameters.getString("applovin-max"));
        assertEquals(1, EvrovelPlugin._instance._ads.size());
        // onDestroy must close the loaded interstitial, which drops it from the plugin's ad list.
        _adapter.onDestroy();
        assertTrue(EvrovelPlugin._instance._ads.isEmpty());
    }

    @Test
    public void loadAndShowFailuresAreMapped() throws Exception {
        // A raw server on an ephemeral loopback port; answer holds the status code and body for
        // the current case.
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String[] answer = new String[2];
        fake.createContext("/", exchange -> {
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            // With HttpServer a length of -1 sends no body, while 0 would announce a chunked body
            // of any length.
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fake.start();
        // Each row is status, body, placement id and expected MAX error; the first row asks the
        // regular server for an unknown placement, and the last stops the raw server so the
        // connection is refused.
        String[][] cases = {
                {null, null, "unknown", "NO_FILL"},
                {"400", "", "inter-1", "BAD_REQUEST"},
                {"503", "", "inter-1", "SERVER_ERROR"},
                {"200", "{not json", "inter-1", "INTERNAL_ERROR"},
                {"200", "{\"auction_id\":\"1\"}", "inter-1", "INTERNAL_ERROR"},
                {"refused", null, "inter-1", "NO_CONNECTION"},
        };
        for (String[] c : cases) {
            answer[0] = c[0];
            answer[1] = c[1];
            if ("refused".equals(c[0])) {
                fake.stop(0);
            }
            // The null row keeps the SDK pointed at AdServer; every other row points it at the raw
            // server.
            if (c[0] != null) {
                System.setProperty("evrovel.server", "http://127.0.0.1:" + fake.getAddress().getPort());
            }
            _listener._calls.clear();
            _adapter.loadInterstitialAd(Parameters(c[2]), _activity, _listener);
            // Only the first callback after each load is compared.
            Await(() -> !_listener._calls.isEmpty());
            assertEquals(Arrays.toString(c), "onInterstitialAdLoadFailed " + c[3], _listener._calls.get(0));
        }

        // A wrapper built directly with nothing loaded, so Show fails; the second Load right after
        // the first is rejected with INVALID_LOAD_STATE, and since no looper runs, the first
        // load's own outcome never reaches the list.
        EvrovelInterstitialWrapper wrapper = new EvrovelInterstitialWrapper(Parameters("inter-1"), _listener);
        _listener._calls.clear();
        wrapper._interstitial.Show(_activity);
        wrapper._interstitial.Load();
        wrapper._interstitial.Load();
        assertEquals(Arrays.asList("onInterstitialAdDisplayFailed AD_DISPLAY_FAILED", "onInterstitialAdLoadFailed INVALID_LOAD_STATE"), _listener._calls);
    }

    @Test
    public void reportingHooksSendWhatTheAdapterBuilds() throws Exception {
        Bundle credentials = new Bundle();
        credentials.putString("network_name", "Network C");
        // Three networks: one loaded, one failed with an empty name and a timeout error, and one
        // not attempted that is named only by network_name in its credentials.
        MaxAdWaterfallInfo waterfall = new MaxAdWaterfallInfo("main", "control", Arrays.asList(
                new MaxNetworkResponseInfo(MaxNetworkResponseInfo.AdLoadState.LOADED, new MaxMediatedNetworkInfo("Network A"), null, true, 12, null),
                new MaxNetworkResponseInfo(MaxNetworkResponseInfo.AdLoadState.FAILED, new MaxMediatedNetworkInfo(""), null, false, 3, new MaxError(-5, "timeout", 0, null)),
                new MaxNetworkResponseInfo(MaxNetworkResponseInfo.AdLoadState.NOT_ATTEMPTED, new MaxMediatedNetworkInfo(null), credentials, false, 0, null)));
        MaxAdView adView = new MaxAdView("unit-1");
        MaxAd ad = new MaxAd(MaxAdFormat.BANNER, "unit-1", "Network A", 0.02, waterfall);
        // One request, three responses and one impression, five events in all, which the Await
        // below counts.
        EvrovelMediationAdapter.OnExternalMediationRequest(adView, 0.7);
        EvrovelMediationAdapter.OnExternalMediationRequestLoaded(adView, ad);
        EvrovelMediationAdapter.OnExternalMediationRequestFailed(adView, new MaxError(204, "no fill", 0, null));
        EvrovelMediationAdapter.OnExternalMediationRequestFailed(adView, new MaxError(-1, "error", 7, waterfall));
        EvrovelMediationAdapter.OnExternalMediationImpression(ad);
        Await(() -> _server._events.size() == 5);

        // The events identify the ad view and the ad by their hashCode, as strings.
        String id = String.valueOf(adView.hashCode());
        String adId = String.valueOf(ad.hashCode());
        JSONObject request = new JSONObject(Events("external_mediation_request").get(0));
        // A banner request is ad_type 1, and with no insight behind it request_id is -1.
        assertEquals(Arrays.asList(1, id, 0.7, -1), Arrays.asList(request.get("ad_type"), request.get("id"), request.get("predicted_ecpm"), request.get("request_id")));
        JSONObject[] responses = new JSONObject[3];
        for (String event : Events("external_mediation_response")) {
            JSONObject response = new JSONObject(event);
            assertEquals(id, response.getString("id"));
            // Responses are indexed by state: 1 for the load, 2 for the 204 failure, 0 for the
            // failure that carries mediated code 7 and a waterfall.
            responses[response.getInt("state")] = response;
        }
        assertEquals(adId, responses[1].getString("ad_id"));
        JSONObject customData = responses[1].getJSONObject("custom_data");
        // The name list skips the empty-named network and takes Network C from the credentials of
        // the unnamed one.
        assertEquals("[\"Network A\",\"Network C\"]", customData.getJSONArray("waterfall").toString());
        assertEquals(3, customData.getJSONArray("waterfall_responses").length());
        // The failed entry keeps its MAX error code and message as code and name.
        assertEquals("{\"code\":-5,\"name\":\"timeout\"}", customData.getJSONArray("waterfall_responses").getJSONObject(1).getJSONObject("error").toString());
        assertEquals("204", responses[2].getString("provider_status"));
        assertEquals("7", responses[0].getString("network_status"));
        JSONObject impression = new JSONObject(Events("external_mediation_impression").get(0));
        assertEquals(adId, impression.getString("id"));
        // A MAX BANNER impression reports size 320x50.
        assertEquals("320x50", impression.getJSONObject("impression_data").getString("size"));
    }
}
