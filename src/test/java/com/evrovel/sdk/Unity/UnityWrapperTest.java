/*
 * Drives UnityWrapper against the local AdServer and records each CallbackInterface call through
 * UnityCallback as one string, such as "IOnBid rewarded-1 1.5 0" or "IOnLoad rewarded-1 320x480".
 * StartServer resets the plugin singleton and the mediation adapter's static plugin, and setUp
 * then waits for IOnReady, so every test starts with a freshly initialized plugin. The tests cover
 * the full-screen bid, load, show and close path, banner placement, refresh and hiding, bid
 * settings, event recording and insight auctions.
 */
package com.evrovel.sdk.Unity;

import static com.evrovel.sdk.TestSupport.Await;
import static com.evrovel.sdk.TestSupport.StartRenderer;
import static com.evrovel.sdk.TestSupport.StartServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.adapters.EvrovelMediationAdapter;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.evrovel.sdk.AdInsight;
import com.evrovel.sdk.EvrovelPlugin;
import com.evrovel.sdk.Placement;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adserver.AdServer;
import examples.UnityExample.UnityCallback;

@RunWith(RobolectricTestRunner.class)
public class UnityWrapperTest {
    private AdServer _server;
    private Activity _activity;
    private final UnityCallback _callback = new UnityCallback();
    private UnityWrapper _wrapper;

    @Before
    public void setUp() throws Exception {
        _server = StartServer(1.5, "banner-1:banner", "inter-1:interstitial", "rewarded-1:rewarded");
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
        _wrapper = new UnityWrapper(_activity, "app-1", _callback);
        Await(() -> _callback.Has("IOnReady"));
    }

    @After
    public void tearDown() {
        _server.Stop();
    }

    private void AwaitCall(String call) throws InterruptedException {
        Await(() -> _callback._calls.contains(call));
    }

    @Test
    public void readyCarriesTheFlattenedConfiguration() {
        // skipOptimization is false, all three placements are listed under applovin-max in the
        // order the server was given them, and no features are disabled.
        String ready = "IOnReady {\"skipOptimization\":false,\"providerAdUnits\":\"applovin-max:banner-1,inter-1,rewarded-1\",\"disabledFeatures\":0}";
        assertEquals(Arrays.asList(ready), _callback._calls);
        UnityCallback later = new UnityCallback();
        // A second wrapper on the already initialized plugin gets IOnReady with the same
        // configuration.
        new UnityWrapper(_activity, "app-1", later);
        assertEquals(Arrays.asList(ready), later._calls);
    }

    @Test
    public void fullScreenAdsBidLoadShowAndClose() throws Exception {
        _wrapper.Bid("rewarded-1");
        // Price 1.5 with error code 0, meaning no error.
        AwaitCall("IOnBid rewarded-1 1.5 0");
        _wrapper.Load("rewarded-1");
        AwaitCall("IOnLoad rewarded-1 320x480");
        // The load uses the earlier bid instead of bidding again, so the server saw one bid
        // request.
        assertEquals(1, _server._bids.size());
        // CansShow answers 1 while the ad is loaded and 0 once it is closed.
        assertEquals(1, _wrapper.CansShow("rewarded-1"));
        _wrapper.Show("rewarded-1");
        StartRenderer();
        _wrapper.Close("rewarded-1");
        AwaitCall("IOnClose rewarded-1");
        // Calls 0 to 3 are ready, bid, load start and load; the reward comes after the show and
        // before the close.
        assertEquals(Arrays.asList("IOnShow rewarded-1", "IOnReward rewarded-1", "IOnClose rewarded-1"), _callback._calls.subList(4, 7));
        assertEquals(0, _wrapper.CansShow("rewarded-1"));

        String bid = "{\"auction_id\":\"a\",\"creative_id\":\"c\",\"price\":2,\"adm\":\"<p>ad</p>\",\"width\":300,\"height\":250}";
        // A caller-supplied bid JSON makes no server request, so the count stays 1, and the load
        // reports its width and height.
        _wrapper.LoadWithBidResponse("inter-1", bid);
        AwaitCall("IOnLoad inter-1 300x250");
        assertEquals(1, _server._bids.size());
    }

    @Test
    public void bannerShowsAtItsPositionRefreshesAndHides() throws Exception {
        // Position 1 is TOP by NBanner.Position.FromInt, and auto refresh is on.
        _wrapper.CreateBanner("banner-1", 1, true);
        _wrapper.Load("banner-1");
        AwaitCall("IOnLoad banner-1 320x50");
        _wrapper.Show("banner-1");
        AwaitCall("IOnShow banner-1");
        ViewGroup content = _activity.findViewById(android.R.id.content);
        ViewGroup banner = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        // Show added the banner last to the activity's content, with TOP gravity.
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);

        _callback._calls.clear();
        // Advancing the looper by RefreshMillis, 30 seconds, runs the refresh, which loads a new
        // ad and shows it where the old one was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AwaitCall("IOnShow banner-1");
        assertEquals(Arrays.asList("IOnLoadStart banner-1", "IOnLoad banner-1 320x50", "IOnShow banner-1"), _callback._calls);
        ViewGroup refreshed = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        // The refreshed creative's view is a different object but reuses the old view's layout
        // params.
        assertTrue(refreshed != banner && refreshed.getLayoutParams() == banner.getLayoutParams());

        _wrapper.Hide("banner-1");
        Await(() -> refreshed.getParent() == null);
        _wrapper.Close("banner-1");
        // Close removes the banner from the plugin's ad list.
        Await(() -> EvrovelPlugin._instance._ads.isEmpty());
    }

    @Test
    public void settingsReachTheBidAndRecordIsSent() throws Exception {
        _wrapper.Load("inter-1");
        AwaitCall("IOnLoad inter-1 320x480");
        // Changed after the first load so that the second bid request carries them; that load then
        // fails with code 5, NoFill.
        _wrapper.SetFloorPrice("inter-1", 2f);
        _wrapper.SetCustomParameter("inter-1", "level", "3");
        _wrapper.Mute("inter-1", true);
        _wrapper.Load("inter-1");
        AwaitCall("IOnLoadFail inter-1 5");
        // Index 1 is the second bid request; the first came from the first load.
        JSONObject bid = _server._bids.get(1);
        assertEquals("{\"level\":\"3\"}", bid.getJSONObject("custom_parameters").toString());
        assertTrue(bid.getBoolean("muted"));
        assertEquals(2.0, bid.getDouble("floor_price"), 0);

        // Record sends one event whose message is its fourth argument.
        _wrapper.Record(1, 2, 3, "done", 4, "ctx");
        Await(() -> !_server._events.isEmpty());
        assertEquals("done", _server._events.get(0).getString("message"));
    }

    @Test
    public void insightsAreParsedReauctionedAndReported() throws Exception {
        List<AdInsight> insights = new ArrayList<>();
        // A null previous insight asks for a fresh rewarded insight, which the callback collects.
        EvrovelPlugin._instance.GetInsights(Placement.Types.Rewarded, null, insights::add);
        Await(() -> insights.size() == 1);
        AdInsight insight = insights.get(0);
        assertEquals(1.5, insight._floorPrice, 0);
        assertEquals("rewarded-1", insight._adUnit);
        // The insight also reaches Unity as type 2, with its request id as subtype and data
        // holding the 1.5 floor price.
        assertTrue(_callback.Has("IOnInsights 2 " + insight._requestId + " {\"floor_price\":1.5"));

        // Reporting a MAX request with the insight sends its floor price as predicted_ecpm and its
        // request id as request_id.
        EvrovelMediationAdapter.OnExternalMediationRequest(new MaxRewardedAd("unit-1"), insight);
        Await(() -> !_server._events.isEmpty());
        assertEquals(1.5, _server._events.get(0).getDouble("predicted_ecpm"), 0);
        assertEquals(insight._requestId, _server._events.get(0).getInt("request_id"));

        // Passing the earlier insight reauctions it in place: the same object gets auction id 2
        // and keeps its ad unit.
        EvrovelPlugin._instance.GetInsights(Placement.Types.Rewarded, insight, insights::add);
        Await(() -> insights.size() == 2);
        assertEquals(2, insight._auctionId);
        assertEquals("rewarded-1", insight._adUnit);
    }
}
