/*
 * Adapts an interstitial from the ad SDK to MAX's interstitial listener. The constructor builds an
 * NInterstitial for MAX's placement id and subscribes to it. The adapter then calls Load, and
 * calls Show later when MAX asks for it. Each SDK callback becomes one MAX event and is guarded by
 * a null listener check, so nothing reaches MAX after Destroy.
 */
package com.applovin.mediation.adapters;

import android.app.Activity;

import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.evrovel.sdk.BidResponse;
import com.evrovel.sdk.NAd;
import com.evrovel.sdk.NError;
import com.evrovel.sdk.NInterstitial;
import com.evrovel.sdk.NInterstitialListener;

public class EvrovelInterstitialWrapper implements NInterstitialListener {
    /**
     * Auction and creative ids of the last shown interstitial; static, so all instances share them
     * and each OnShow replaces them.
     */
    static String _lastAuctionId;
    static String _lastCreativeId;

    private MaxInterstitialAdapterListener _listener;
    NInterstitial _interstitial;

    public EvrovelInterstitialWrapper(MaxAdapterResponseParameters parameters, MaxInterstitialAdapterListener listener) {
        _listener = listener;
        String placementId = parameters.getThirdPartyAdPlacementId();
        _interstitial = new NInterstitial(placementId);
        _interstitial._listener = this;
    }

    void Show(Activity activity) {
        // Requires _interstitial to still be set, which holds only until Destroy; the activity is
        // the one MAX passes to showInterstitialAd.
        _interstitial.ShowThreaded(activity);
    }

    void Destroy() {
        _listener = null;

        if (_interstitial != null) {
            _interstitial.Close();
            _interstitial = null;
        }
    }

    @Override
    public void OnBid(NAd ad, BidResponse bid, NError error) {
    }

    @Override
    public void OnLoadFail(NAd ad, NError error) {
        if (_listener != null) {
            MaxAdapterError maxError = EvrovelMediationAdapter.NLoadToAdapterError(error);
            _listener.onInterstitialAdLoadFailed(maxError);
        }
    }

    @Override
    public void OnLoadStart(NAd ad) {
    }

    @Override
    public void OnLoad(NAd ad, int width, int height) {
        if (_listener != null) {
            _listener.onInterstitialAdLoaded();
        }
    }

    @Override
    public void OnShowFail(NAd ad, NError error) {
        if (_listener != null) {
            _listener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED);
        }
    }

    @Override
    public void OnShow(NAd ad) {
        if (_listener != null) {
            _lastAuctionId = ad._bid._auctionId;
            _lastCreativeId = ad._bid._creativeId;
            _listener.onInterstitialAdDisplayed();
        }
    }

    @Override
    public void OnClick(NAd ad) {
        if (_listener != null) {
            _listener.onInterstitialAdClicked();
        }
    }

    @Override
    public void OnClose(NAd ad) {
        if (_listener != null) {
            // Closing the interstitial is reported to MAX as the ad being hidden.
            _listener.onInterstitialAdHidden();
        }
    }
}
