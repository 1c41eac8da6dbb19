/*
 * Stand-in for the AppLovin MAX SDK, which no registry here serves: one network's response in a waterfall.
 */
package com.applovin.mediation;

import android.os.Bundle;

/**
 * Holds one network's outcome in a waterfall, its load state, network, credentials, bidding flag,
 * latency and error, exactly as constructed, with no checks.
 */
public class MaxNetworkResponseInfo {
    public enum AdLoadState {
        NOT_ATTEMPTED,
        LOADED,
        FAILED
    }

    private final AdLoadState _adLoadState;
    private final MaxMediatedNetworkInfo _mediatedNetwork;
    private final Bundle _credentials;
    private final boolean _isBidding;
    private final long _latencyMillis;
    private final MaxError _error;

    public MaxNetworkResponseInfo(AdLoadState adLoadState, MaxMediatedNetworkInfo mediatedNetwork, Bundle credentials, boolean isBidding, long latencyMillis, MaxError error) {
        _adLoadState = adLoadState;
        _mediatedNetwork = mediatedNetwork;
        _credentials = credentials;
        _isBidding = isBidding;
        _latencyMillis = latencyMillis;
        _error = error;
    }

    public AdLoadState getAdLoadState() {
        return _adLoadState;
    }

    public MaxMediatedNetworkInfo getMediatedNetwork() {
        return _mediatedNetwork;
    }

    public Bundle getCredentials() {
        return _credentials;
    }

    public boolean isBidding() {
        return _isBidding;
    }

    public long getLatencyMillis() {
        return _latencyMillis;
    }

    public MaxError getError() {
        return _error;
    }
}
