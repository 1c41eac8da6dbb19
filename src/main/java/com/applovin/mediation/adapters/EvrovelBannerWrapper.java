/*
 * Bridges a banner from the ad SDK to a MAX ad-view listener. The constructor creates an NBanner
 * for the placement id MAX supplies and registers itself as its listener, after which the adapter
 * calls Load on _banner. Each SDK callback is then forwarded to MAX. Destroy clears the listener
 * before closing the banner, so the null checks drop any callback that arrives later.
 */
package com.applovin.mediation.adapters;

import android.app.Activity;
import android.view.View;

import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.evrovel.sdk.BidResponse;
import com.evrovel.sdk.NAd;
import com.evrovel.sdk.NBanner;
import com.evrovel.sdk.NBannerListener;
import com.evrovel.sdk.NError;

public class EvrovelBannerWrapper implements NBannerListener {
    /**
     * Auction and creative ids of the last shown banner; static, so every instance shares them and
     * each OnShow overwrites them.
     */
    static String _lastAuctionId;
    static String _lastCreativeId;

    private MaxAdViewAdapterListener _listener;
    NBanner _banner;

    EvrovelBannerWrapper(MaxAdapterResponseParameters parameters, Activity activity, MaxAdViewAdapterListener listener) {
        _listener = listener;

        String placementId = parameters.getThirdPartyAdPlacementId();
        // The banner is created with Position NONE; its view is obtained later in OnLoad and
        // handed to MAX.
        _banner = new NBanner(placementId, NBanner.Position.NONE);
        _banner._listener = this;
    }

    void Destroy() {
        _listener = null;

        if (_banner != null) {
            _banner.Close();
            _banner = null;
        }
    }

    @Override
    public void OnBid(NAd ad, BidResponse bid, NError error) {
    }

    @Override
    public void OnLoadFail(NAd ad, NError error) {
        if (_listener != null) {
            MaxAdapterError maxError = EvrovelMediationAdapter.NLoadToAdapterError(error);
            _listener.onAdViewAdLoadFailed(maxError);
        }
    }

    @Override
    public void OnLoadStart(NAd ad) {
    }

    @Override
    public void OnLoad(NAd ad, int width, int height) {
        if (_listener != null) {
            // The view from GracefulShow goes straight to MAX as the loaded ad view, so for
            // banners a successful load also shows the ad.
            View view = _banner.GracefulShow(null);
            _listener.onAdViewAdLoaded(view);
        }
    }

    @Override
    public void OnShowFail(NAd ad, NError error) {
        if (_listener != null) {
            _listener.onAdViewAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED);
        }
    }

    @Override
    public void OnShow(NAd ad) {
        if (_listener != null) {
            _lastAuctionId = ad._bid._auctionId;
            _lastCreativeId = ad._bid._creativeId;
            _listener.onAdViewAdDisplayed();
        }
    }

    @Override
    public void OnClick(NAd ad) {
        if (_listener != null) {
            _listener.onAdViewAdClicked();
        }
    }

    @Override
    public void OnClose(NAd ad) {
        if (_listener != null) {
            _listener.onAdViewAdCollapsed();
        }
    }
}
