/*
 * Adapts a rewarded ad from the ad SDK to MAX's rewarded listener. The constructor creates an
 * NRewarded for MAX's placement id and registers itself as its listener; the adapter then calls
 * Load and later Show. Each SDK callback, including the reward, becomes one MAX event, and all are
 * dropped once Destroy has cleared the listener.
 */
package com.applovin.mediation.adapters;

import android.app.Activity;

import com.applovin.impl.mediation.MaxRewardImpl;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.evrovel.sdk.BidResponse;
import com.evrovel.sdk.NAd;
import com.evrovel.sdk.NError;
import com.evrovel.sdk.NRewarded;
import com.evrovel.sdk.NRewardedListener;

public class EvrovelRewardedWrapper implements NRewardedListener {
    /**
     * Static ids of the last shown rewarded ad, shared across instances and replaced on every
     * OnShow.
     */
    static String _lastAuctionId;
    static String _lastCreativeId;

    private MaxRewardedAdapterListener _listener;
    NRewarded _rewarded;

    EvrovelRewardedWrapper(MaxAdapterResponseParameters parameters, MaxRewardedAdapterListener listener) {
        _listener = listener;

        String placementId = parameters.getThirdPartyAdPlacementId();
        _rewarded = new NRewarded(placementId);
        _rewarded._listener = this;
    }

    void Show(Activity activity) {
        _rewarded.ShowThreaded(activity);
    }

    void Destroy() {
        // The listener is cleared before Close, so any callback fired during or after closing
        // reaches no MAX listener.
        _listener = null;

        if (_rewarded != null) {
            _rewarded.Close();
            _rewarded = null;
        }
    }

    @Override
    public void OnBid(NAd ad, BidResponse bid, NError error) {
    }

    @Override
    public void OnLoadFail(NAd ad, NError error) {
        if (_listener != null) {
            MaxAdapterError maxError = EvrovelMediationAdapter.NLoadToAdapterError(error);
            _listener.onRewardedAdLoadFailed(maxError);
        }
    }
    @Override
    public void OnLoadStart(NAd ad) {
    }

    @Override
    public void OnLoad(NAd ad, int width, int height) {
        if (_listener != null) {
            _listener.onRewardedAdLoaded();
        }
    }

    @Override
    public void OnShowFail(NAd ad, NError error) {
        if (_listener != null) {
            _listener.onRewardedAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED);
        }
    }

    @Override
    public void OnShow(NAd ad) {
        if (_listener != null) {
            _lastAuctionId = ad._bid._auctionId;
            _lastCreativeId = ad._bid._creativeId;
            _listener.onRewardedAdDisplayed();
        }
    }

    @Override
    public void OnClick(NAd ad) {
        if (_listener != null) {
            _listener.onRewardedAdClicked();
        }
    }

    @Override
    public void OnReward(NAd ad) {
        if (_listener != null) {
            // The reward passed to MAX is always the default one from MaxRewardImpl, not one built
            // from the ad.
            _listener.onUserRewarded(MaxRewardImpl.createDefault());
        }
    }

    @Override
    public void OnClose(NAd ad) {
        if (_listener != null) {
            // Closing the rewarded ad is reported to MAX as the ad being hidden.
            _listener.onRewardedAdHidden();
        }
    }
}
