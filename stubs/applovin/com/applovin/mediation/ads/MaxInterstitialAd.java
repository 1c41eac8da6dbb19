/*
 * Stand-in for the AppLovin MAX SDK, which no registry here serves: an app's MAX ad object for one ad unit.
 */
package com.applovin.mediation.ads;

public class MaxInterstitialAd {
    private final String _adUnitId;

    public MaxInterstitialAd(String adUnitId) {
        _adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return _adUnitId;
    }
}
