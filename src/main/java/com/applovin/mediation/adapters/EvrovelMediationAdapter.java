/*
 * Serves as the MAX mediation adapter for banner, interstitial and rewarded ads, and offers static
 * hooks through which an app reports its own MAX requests, results, impressions and clicks to the
 * ad SDK's plugin. For serving, initialize sets up one shared EvrovelPlugin. Each load method then
 * builds a format wrapper, copies MAX custom parameters onto the ad and calls Load, and the show
 * methods reuse the wrapper from the preceding load. The reporting hooks key each MAX object by
 * its hash code, so that a request, its loaded or failed result and later events can be matched,
 * and they attach waterfall details as JSON.
 */
package com.applovin.mediation.adapters;

import android.app.Activity;
import android.os.Bundle;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.evrovel.sdk.AdInsight;
import com.evrovel.sdk.NAd;
import com.evrovel.sdk.NError;
import com.evrovel.sdk.EvrovelPlugin;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvrovelMediationAdapter extends MediationAdapterBase implements MaxAdViewAdapter, MaxInterstitialAdapter, MaxRewardedAdapter  {
    /**
     * Provider tag sent with every plugin report, and the key under which custom parameters are
     * set on ads.
     */
    private static final String _mediationProvider = "applovin-max";
    /**
     * Static, so the plugin is initialized once per process and shared by all adapter instances.
     */
    private static EvrovelPlugin _plugin;

    /**
     * Each load replaces the wrapper of its format, so only the latest one per format is kept for
     * show and destroy.
     */
    private EvrovelBannerWrapper _bannerWrapper;
    private EvrovelInterstitialWrapper _interstitialWrapper;
    private EvrovelRewardedWrapper _rewardedWrapper;

    public EvrovelMediationAdapter(AppLovinSdk sdk) {
        super(sdk);
    }

    /**
     * Each format has three request hooks. The AdInsight form sends the insight's floor price and
     * request id, the eCPM form sends the value with request id -1, and the bare form passes -1 as
     * the eCPM. The id is the MAX object's hash code, so later loaded or failed calls for the same
     * object report the same id.
     */
    public static void OnExternalMediationRequest(MaxAdView adView, AdInsight adInsight) {
        OnExternalMediationRequest(AdType.Banner, String.valueOf(adView.hashCode()), adView.getAdUnitId(), adInsight);
    }
    public static void OnExternalMediationRequest(MaxAdView adView) {
        OnExternalMediationRequest(adView, -1);
    }
    public static void OnExternalMediationRequest(MaxAdView adView, double predictedEcpm) {
        EvrovelPlugin.OnExternalMediationRequest(_mediationProvider, AdType.Banner._code, String.valueOf(adView.hashCode()), adView.getAdUnitId(), predictedEcpm, -1);
    }

    public static void OnExternalMediationRequest(MaxInterstitialAd interstitialAd, AdInsight adInsight) {
        OnExternalMediationRequest(AdType.Interstitial, String.valueOf(interstitialAd.hashCode()), interstitialAd.getAdUnitId(), adInsight);
    }
    public static void OnExternalMediationRequest(MaxInterstitialAd interstitialAd) {
        OnExternalMediationRequest(interstitialAd, -1);
    }
    public static void OnExternalMediationRequest(MaxInterstitialAd interstitialAd, double predictedEcpm) {
        EvrovelPlugin.OnExternalMediationRequest(_mediationProvider, AdType.Interstitial._code, String.valueOf(interstitialAd.hashCode()), interstitialAd.getAdUnitId(), predictedEcpm, -1);
    }

    public static void OnExternalMediationRequest(MaxRewardedAd rewardedAd, AdInsight adInsight) {
        OnExternalMediationRequest(AdType.Rewarded, String.valueOf(rewardedAd.hashCode()), rewardedAd.getAdUnitId(), adInsight);
    }
    public static void OnExternalMediationRequest(MaxRewardedAd rewardedAd) {
        OnExternalMediationRequest(rewardedAd, -1);
    }
    public static void OnExternalMediationRequest(MaxRewardedAd rewardedAd, double predictedEcpm) {
        EvrovelPlugin.OnExternalMediationRequest(_mediationProvider, AdType.Rewarded._code, String.valueOf(rewardedAd.hashCode()), rewardedAd.getAdUnitId(), predictedEcpm, -1);
    }

    /**
     * Example: an insight with floor price 0.5 and request id 7 sends 0.5 and 7, while a null
     * insight sends -1 for both.
     */
    private static void OnExternalMediationRequest(AdType adType, String id, String adUnitId, AdInsight adInsight) {
        double predictedEcpm = -1;
        int requestId = -1;
        if (adInsight != null) {
            predictedEcpm = adInsight._floorPrice;
            requestId = adInsight._requestId;
        }
        EvrovelPlugin.OnExternalMediationRequest(_mediationProvider, adType._code, id, adUnitId, predictedEcpm, requestId);
    }

    /**
     * Must be given the same MAX object that was passed to the request hook, so that the hash-code
     * ids match.
     */
    public static void OnExternalMediationRequestLoaded(MaxAdView adView, MaxAd ad) {
        OnExternalMediationLoaded(String.valueOf(adView.hashCode()), ad);
    }

    public static void OnExternalMediationRequestLoaded(MaxInterstitialAd interstitialAd, MaxAd ad) {
        OnExternalMediationLoaded(String.valueOf(interstitialAd.hashCode()), ad);
    }

    public static void OnExternalMediationRequestLoaded(MaxRewardedAd rewardedAd, MaxAd ad) {
        OnExternalMediationLoaded(String.valueOf(rewardedAd.hashCode()), ad);
    }

    /**
     * Reports a successful load with state 1, using the MaxAd's hash code as the ad id; the
     * impression and click hooks later send this same id for that MaxAd. Custom data stays null
     * without waterfall info, and if serialization throws, the partly filled object is still sent.
     */
    private static void OnExternalMediationLoaded(String id, MaxAd ad) {
        JSONObject customData = null;
        MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
        if (waterfallInfo != null) {
            customData = new JSONObject();
            try {
                SerializeWaterfall(customData, waterfallInfo);
            } catch (JSONException e) {
            }
        }

        EvrovelPlugin.OnExternalMediationResponse(_mediationProvider, id, String.valueOf(ad.hashCode()), ad.getRevenue(), ad.getRevenuePrecision(),
                1, null, null, customData);
    }

    public static void OnExternalMediationRequestFailed(MaxAdView adView, MaxError error) {
        OnExternalMediationFailed(String.valueOf(adView.hashCode()), error);
    }
    public static void OnExternalMediationRequestFailed(MaxInterstitialAd interstitialAd, MaxError error) {
        OnExternalMediationFailed(String.valueOf(interstitialAd.hashCode()), error);
    }

    public static void OnExternalMediationRequestFailed(MaxRewardedAd rewardedAd, MaxError error) {
        OnExternalMediationFailed(String.valueOf(rewardedAd.hashCode()), error);
    }

    private static void OnExternalMediationFailed(String id, MaxError error) {
        // Example: MAX code 204 gives state 2 and any other code gives state 0. Both the MAX code
        // and the mediated network's code are sent as strings, with no ad id, revenue -1 and no
        // precision.
        int code = error.getCode();
        // 204 is MAX's no-fill code
        int state = code == 204 ? 2 : 0;
        int networkErrorCode = error.getMediatedNetworkErrorCode();
        MaxAdWaterfallInfo waterfallInfo = error.getWaterfall();
        JSONObject customData = null;
        if (waterfallInfo != null) {
            customData = new JSONObject();
            try {
                SerializeWaterfall(customData, waterfallInfo);
            } catch (JSONException e) {
            }
        }

        EvrovelPlugin.OnExternalMediationResponse(_mediationProvider, id,null,
                -1, null, state, String.valueOf(code), String.valueOf(networkErrorCode), customData);
    }

    /**
     * Impressions and clicks share one payload builder and differ only in the withClick flag; the
     * id is the MaxAd's hash code, matching the ad id sent when it loaded.
     */
    public static void OnExternalMediationImpression(MaxAd maxAd) {
        OnExternalMediationImpression(false, String.valueOf(maxAd.hashCode()), maxAd);
    }
    public static void OnExternalMediationClick(MaxAd maxAd) {
        OnExternalMediationImpression(true, String.valueOf(maxAd.hashCode()), maxAd);
    }
    private static void OnExternalMediationImpression(boolean withClick, String id, MaxAd maxAd) {
        // Any JSONException drops the whole report, because the plugin call sits inside the same
        // try block.
        try {
            double revenue = maxAd.getRevenue();
            String precision = maxAd.getRevenuePrecision();

            JSONObject impressionData = new JSONObject();
            impressionData.put("format", maxAd.getFormat().getLabel());
            AppLovinSdkUtils.Size size = maxAd.getSize();
            if (size != null) {
                impressionData.put("size", size.toString());
            }
            impressionData.put("ad_unit_id", maxAd.getAdUnitId());
            impressionData.put("network_name", maxAd.getNetworkName());
            impressionData.put("revenue", revenue);
            impressionData.put("revenue_precision", precision);
            impressionData.put("placement_name", maxAd.getPlacement());
            impressionData.put("request_latency", maxAd.getRequestLatencyMillis());
            impressionData.put("dsp_name", maxAd.getDspName());
            impressionData.put("dsp_id", maxAd.getDspId());
            impressionData.put("creative_id", maxAd.getCreativeId());
            MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
            if (waterfallInfo != null) {
                SerializeWaterfall(impressionData, waterfallInfo);
            }
            EvrovelPlugin.OnExternalMediationImpression(withClick, _mediationProvider, impressionData, null, id);
        } catch (JSONException e) {

        }
    }

    /**
     * Writes waterfall_name and waterfall_test_name. When network responses exist, it also writes
     * waterfall, the names of the responding networks in order, and waterfall_responses, one
     * object per response. JSONException propagates to the caller.
     */
    private static void SerializeWaterfall(JSONObject customData, MaxAdWaterfallInfo waterfallInfo) throws JSONException {
        String waterfallName = waterfallInfo.getName();
        String waterfallTestName = waterfallInfo.getTestName();
        customData.put("waterfall_name", waterfallName);
        customData.put("waterfall_test_name", waterfallTestName);

        JSONArray waterfall = new JSONArray();
        JSONArray waterfallResponses = new JSONArray();

        List<MaxNetworkResponseInfo> networkResponses = waterfallInfo.getNetworkResponses();
        if (networkResponses != null) {
            for (MaxNetworkResponseInfo response : networkResponses) {
                // A network without a name falls back to the network_name entry of its credentials
                // Bundle.
                String name = response.getMediatedNetwork().getName();
                if (name == null || name.isEmpty()) {
                    Bundle parameters = response.getCredentials();
                    if (parameters != null) {
                        name = parameters.getString("network_name");
                    }
                }
                JSONObject waterfallResponse = new JSONObject();
                // Responses with no usable name still get an object in waterfall_responses but add
                // nothing to waterfall; with responses named A, unnamed and B, the arrays hold [A,
                // B] and three objects.
                if (name != null && !name.isEmpty()) {
                    waterfall.put(name);
                    waterfallResponse.put("name", name);
                }
                waterfallResponse.put("ad_load_state", response.getAdLoadState().toString());
                waterfallResponse.put("is_bidding", response.isBidding());
                waterfallResponse.put("latency_millis", response.getLatencyMillis());
                MaxError networkError = response.getError();
                // The error object is added only when the response carries an error, and its
                // message is stored under the key name.
                if (networkError != null) {
                    JSONObject error = new JSONObject();
                    error.put("code", networkError.getCode());
                    String networkErrorMessage = networkError.getMessage();
                    if (networkErrorMessage != null) {
                        error.put("name", networkErrorMessage);
                    }
                    waterfallResponse.put("error", error);
                }
                waterfallResponses.put(waterfallResponse);
            }

            // Both arrays are written only inside this branch, so a null response list leaves them
            // out entirely.
            customData.put("waterfall", waterfall);
            customData.put("waterfall_responses", waterfallResponses);
        }
    }

    @Override
    public void initialize(MaxAdapterInitializationParameters parameters, Activity activity, OnCompletionListener listener) {
        // Any adapter instance after the first finds the static plugin already set and reports
        // success without reading its own parameters.
        if(_plugin != null) {
            listener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null);
            return;
        }

        Bundle serverParameters = parameters.getServerParameters();
        String appId = serverParameters.getString("app_id");
        // The app id comes from the server parameters MAX supplies; the last argument is a fixed
        // integration string.
        _plugin = EvrovelPlugin.Init(activity, appId, null, "native-applovin-max");

        Boolean hasUserConsent = parameters.hasUserConsent();
        Boolean isDoNotSell = parameters.isDoNotSell();
        // Tracking needs explicit consent and no do-not-sell flag: consent true with do-not-sell
        // null or false enables it, while consent null or false, or do-not-sell true, disables it.
        boolean trackingEnabled = hasUserConsent != null && hasUserConsent && (isDoNotSell == null || !isDoNotSell);
        if (_plugin != null) {
            _plugin.SetTracking(trackingEnabled);
        }

        if (_plugin == null) {
            listener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, "Init error");
        } else {
            listener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null);
        }
    }

    @Override
    public void onDestroy() {
        // Wrappers are checked in the order banner, interstitial, rewarded, and each call destroys
        // and clears only the first one that is set.
        if (_bannerWrapper != null) {
            _bannerWrapper.Destroy();
            _bannerWrapper = null;
        }
        else if (_interstitialWrapper != null) {
            _interstitialWrapper.Destroy();
            _interstitialWrapper = null;
        }
        else if (_rewardedWrapper != null) {
            _rewardedWrapper.Destroy();
            _rewardedWrapper = null;
        }
    }

    @Override
    public void loadAdViewAd(MaxAdapterResponseParameters parameters, MaxAdFormat adFormat, Activity activity, MaxAdViewAdapterListener listener) {
        // The wrapper is built first so that its listener is registered on the banner before Load;
        // custom parameters are applied to the ad in between.
        _bannerWrapper = new EvrovelBannerWrapper(parameters, activity, listener);
        OnLoad(_bannerWrapper._banner, parameters);
        _bannerWrapper._banner.Load();
    }

    @Override
    public void loadInterstitialAd(MaxAdapterResponseParameters parameters, Activity activity, MaxInterstitialAdapterListener listener) {
        _interstitialWrapper = new EvrovelInterstitialWrapper(parameters, listener);
        OnLoad(_interstitialWrapper._interstitial, parameters);
        _interstitialWrapper._interstitial.Load();
    }

    @Override
    public void showInterstitialAd(MaxAdapterResponseParameters parameters, Activity activity, MaxInterstitialAdapterListener listener) {
        // Uses the wrapper stored by loadInterstitialAd on this adapter instance; the listener
        // passed here is not used, since the wrapper keeps the one given at load.
        _interstitialWrapper.Show(activity);
    }

    @Override
    public void loadRewardedAd(MaxAdapterResponseParameters parameters, Activity activity, MaxRewardedAdapterListener listener) {
        _rewardedWrapper = new EvrovelRewardedWrapper(parameters, listener);
        OnLoad(_rewardedWrapper._rewarded, parameters);
        _rewardedWrapper._rewarded.Load();
    }

    @Override
    public void showRewardedAd(MaxAdapterResponseParameters parameters, Activity activity, MaxRewardedAdapterListener listener) {
        // As with interstitials, showing depends on the wrapper and listener from the preceding
        // loadRewardedAd.
        _rewardedWrapper.Show(activity);
    }

    /**
     * Copies every MAX custom parameter into a JSON object and hands its string form to the ad
     * under the provider key. Nothing is set when the Bundle is null or empty; if a JSONException
     * stops the copy, the keys already added are still sent.
     */
    protected void OnLoad(NAd ad, MaxAdapterResponseParameters parameters) {
        Bundle customParameters = parameters.getCustomParameters();
        if (customParameters != null && customParameters.size() > 0) {
            JSONObject customData = new JSONObject();
            try {
                Set<String> keys = customParameters.keySet();
                for (String key : keys) {
                    customData.put(key, customParameters.get(key));
                }
            } catch (JSONException ignored) {
            }
            ad.SetCustomParameter(_mediationProvider, customData.toString());
        }
    }

    /**
     * Compares the SDK error code with each known SDK code in turn; Parse becomes INTERNAL_ERROR
     * and any code not listed becomes UNSPECIFIED.
     */
    static MaxAdapterError NLoadToAdapterError(NError error) {
        if (error._code == NError.Code.Network.getCode()) return MaxAdapterError.NO_CONNECTION;
        else if (error._code == NError.Code.Request.getCode()) return MaxAdapterError.BAD_REQUEST;
        else if (error._code == NError.Code.Timeout.getCode()) return MaxAdapterError.TIMEOUT;
        else if (error._code == NError.Code.Response.getCode()) return MaxAdapterError.SERVER_ERROR;
        else if (error._code == NError.Code.NoFill.getCode()) return MaxAdapterError.NO_FILL;
        else if (error._code == NError.Code.Expired.getCode()) return MaxAdapterError.AD_EXPIRED;
        else if (error._code == NError.Code.InvalidState.getCode()) return MaxAdapterError.INVALID_LOAD_STATE;
        else if (error._code == NError.Code.Parse.getCode()) return MaxAdapterError.INTERNAL_ERROR;
        else return MaxAdapterError.UNSPECIFIED;
    }

    /**
     * Adapter and SDK versions are reported as the same literal string.
     */
    @Override
    public String getAdapterVersion() {
        return "4.4.5";
    }

    @Override
    public String getSdkVersion() {
        return "4.4.5";
    }

    /**
     * The _code of each type is what the request hooks send to the plugin as the ad type, for
     * example 2 for interstitials.
     */
    public enum AdType {
        Other(0),
        Banner(1),
        Interstitial(2),
        Rewarded(3);

        public final int _code;

        AdType(int code) {
            this._code = code;
        }
    }
}
