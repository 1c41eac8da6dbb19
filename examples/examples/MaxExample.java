/*
 * The README's MAX example: does the AppLovin MAX SDK's part (MAX itself is a stand-in in stubs/)
 * on Robolectric, against the ad-server stand-in that it starts: initializes the adapter, loads and
 * shows a banner, an interstitial and a rewarded ad, clicks and closes the full-screen ones through
 * their page's messages, and calls each reporting hook once. Every MAX listener call is printed,
 * and the server prints each event it receives.
 *   mvn -q test -Dtest=MaxExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package examples;

import static com.evrovel.sdk.TestSupport.Await;
import static com.evrovel.sdk.TestSupport.PostMessage;
import static com.evrovel.sdk.TestSupport.StartRenderer;
import static com.evrovel.sdk.TestSupport.WebViewOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.EvrovelMediationAdapter;
import com.applovin.sdk.AppLovinSdk;
import com.evrovel.sdk.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/**
 * One Robolectric test that drives the adapter the way MAX would. Robolectric runs the test on the
 * main looper, which is the looper that the plugin's handler posts to.
 */
@RunWith(RobolectricTestRunner.class)
public class MaxExample {
    /** MAX's side of the adapter's listeners: prints and keeps each call. */
    public static class MaxListener implements MaxAdViewAdapterListener, MaxInterstitialAdapterListener, MaxRewardedAdapterListener {
        /**
         * Callbacks append to this list while the waits in run read it with contains. Each entry
         * is the callback name, with the error appended for failures, so waits compare exact
         * strings such as "onInterstitialAdLoadFailed NO_FILL".
         */
        public final List<String> _calls = new CopyOnWriteArrayList<>();
        /**
         * Set only by onAdViewAdLoaded and null until a banner loads, which is what the first wait
         * in run checks.
         */
        public View _adView;

        /**
         * Sink for every callback and for the initialize completion in run: prints with a "max: "
         * prefix and records the same string.
         */
        void Call(String call) {
            System.out.println("max: " + call);
            _calls.add(call);
        }

        /**
         * The view is kept because the test, acting as MAX, attaches it to the activity's content
         * itself.
         */
        public void onAdViewAdLoaded(View adView) { _adView = adView; Call("onAdViewAdLoaded"); }
        public void onAdViewAdLoadFailed(MaxAdapterError error) { Call("onAdViewAdLoadFailed " + error); }
        public void onAdViewAdDisplayed() { Call("onAdViewAdDisplayed"); }
        public void onAdViewAdDisplayFailed(MaxAdapterError error) { Call("onAdViewAdDisplayFailed " + error); }
        public void onAdViewAdClicked() { Call("onAdViewAdClicked"); }
        public void onAdViewAdCollapsed() { Call("onAdViewAdCollapsed"); }
        public void onInterstitialAdLoaded() { Call("onInterstitialAdLoaded"); }
        public void onInterstitialAdLoadFailed(MaxAdapterError error) { Call("onInterstitialAdLoadFailed " + error); }
        public void onInterstitialAdDisplayed() { Call("onInterstitialAdDisplayed"); }
        public void onInterstitialAdDisplayFailed(MaxAdapterError error) { Call("onInterstitialAdDisplayFailed " + error); }
        public void onInterstitialAdClicked() { Call("onInterstitialAdClicked"); }
        public void onInterstitialAdHidden() { Call("onInterstitialAdHidden"); }
        public void onRewardedAdLoaded() { Call("onRewardedAdLoaded"); }
        public void onRewardedAdLoadFailed(MaxAdapterError error) { Call("onRewardedAdLoadFailed " + error); }
        public void onRewardedAdDisplayed() { Call("onRewardedAdDisplayed"); }
        public void onRewardedAdDisplayFailed(MaxAdapterError error) { Call("onRewardedAdDisplayFailed " + error); }
        public void onRewardedAdClicked() { Call("onRewardedAdClicked"); }
        /**
         * Only the fact of the call is recorded, not the reward's contents.
         */
        public void onUserRewarded(MaxReward reward) { Call("onUserRewarded"); }
        public void onRewardedAdHidden() { Call("onRewardedAdHidden"); }
    }

    /**
     * Builds the parameters for each load and show call from the placement id and a custom Bundle
     * with level set to "3". The ids used in run match the ones the server is started with, except
     * "unknown", for which run expects NO_FILL.
     */
    public static MaxAdapterResponseParameters Parameters(String placementId) {
        Bundle custom = new Bundle();
        custom.putString("level", "3");
        return new MaxAdapterResponseParameters(placementId, custom);
    }

    @Test
    public void run() throws Exception {
        // Starts the server with three placements, each written as id:type; the loads below use
        // these same ids.
        AdServer server = TestSupport.StartServer(1.5, "banner-1:banner", "inter-1:interstitial", "rewarded-1:rewarded");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MaxListener listener = new MaxListener();
        EvrovelMediationAdapter adapter = new EvrovelMediationAdapter(new AppLovinSdk());

        Bundle serverParameters = new Bundle();
        serverParameters.putString("app_id", "example-app");
        // The completion only records the status, and nothing waits for it, so the banner load
        // follows at once.
        adapter.initialize(new MaxAdapterInitializationParameters(serverParameters, true, null), activity,
                (status, message) -> listener.Call("initialize " + status));

        adapter.loadAdViewAd(Parameters("banner-1"), MaxAdFormat.BANNER, activity, listener);
        // The view exists only after onAdViewAdLoaded, so this wait must come before addView; the
        // next wait then expects the display callback once the view is attached.
        Await(() -> listener._adView != null);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(listener._adView);
        Await(() -> listener._calls.contains("onAdViewAdDisplayed"));

        // Each full-screen format follows the same order: load, wait for the loaded callback,
        // show, then drive the shown page until the hidden callback has been recorded.
        adapter.loadInterstitialAd(Parameters("inter-1"), activity, listener);
        Await(() -> listener._calls.contains("onInterstitialAdLoaded"));
        adapter.showInterstitialAd(Parameters("inter-1"), activity, listener);
        ClickAndClose(() -> listener._calls.contains("onInterstitialAdHidden"));

        adapter.loadRewardedAd(Parameters("rewarded-1"), activity, listener);
        Await(() -> listener._calls.contains("onRewardedAdLoaded"));
        adapter.showRewardedAd(Parameters("rewarded-1"), activity, listener);
        ClickAndClose(() -> listener._calls.contains("onRewardedAdHidden"));

        // A placement the server was not started with; the wait below expects the adapter to
        // report it as NO_FILL.
        adapter.loadInterstitialAd(Parameters("unknown"), activity, listener);
        Await(() -> listener._calls.contains("onInterstitialAdLoadFailed NO_FILL"));
        // Destroys the adapter after all its loads; the reporting hooks that follow are static and
        // are called on the class.
        adapter.onDestroy();

        // The hooks get a hand-built MAX interstitial and ad, and are called in this order:
        // request, loaded, failed with code 204, impression, click.
        MaxInterstitialAd interstitialAd = new MaxInterstitialAd("max-inter");
        MaxAd ad = new MaxAd(MaxAdFormat.INTERSTITIAL, "max-inter", "Network A", 0.01, null);
        EvrovelMediationAdapter.OnExternalMediationRequest(interstitialAd);
        EvrovelMediationAdapter.OnExternalMediationRequestLoaded(interstitialAd, ad);
        EvrovelMediationAdapter.OnExternalMediationRequestFailed(interstitialAd, new MaxError(204, "No fill", 0, null));
        EvrovelMediationAdapter.OnExternalMediationImpression(ad);
        EvrovelMediationAdapter.OnExternalMediationClick(ad);
        // Waits until the server's event list holds exactly ten entries. This total counts the
        // events sent during the ad flows above as well as those from the hooks.
        Await(() -> server._events.size() == 10);
        server.Stop();
    }

    /** Shows the full-screen ad that the adapter asked for, clicks its link and closes it. */
    static void ClickAndClose(BooleanSupplier closed) throws InterruptedException {
        // Starts the renderer activity that the show call asked for and takes its WebView, into
        // which the page's messages are posted.
        WebView webView = WebViewOf(StartRenderer().get());
        // The link message is posted before the unload, and the caller's condition, not this
        // method, decides when the close has been seen.
        PostMessage(webView, "openhttps://example.com/landing");
        PostMessage(webView, "unload");
        Await(closed);
    }
}
