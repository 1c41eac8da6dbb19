/*
 * Stand-in for the AppLovin MAX SDK, which no registry here serves: an app's MAX ad object for one ad unit.
 */
package com.applovin.mediation.ads;

public class MaxRewardedAd {
    private final String _adUnitId;

    public MaxRewardedAd(String adUnitId) {
        _adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return _adUnitId;
    }
}
