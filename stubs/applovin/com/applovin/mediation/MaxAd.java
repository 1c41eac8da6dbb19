/*
 * Stand-in for the AppLovin MAX SDK, which no registry here serves: an ad that MAX loaded: where it came from and what it earned.
 */
package com.applovin.mediation;

import com.applovin.sdk.AppLovinSdkUtils;

public class MaxAd {
    private final MaxAdFormat _format;
    private final String _adUnitId;
    private final String _networkName;
    private final double _revenue;
    private final MaxAdWaterfallInfo _waterfall;

    public MaxAd(MaxAdFormat format, String adUnitId, String networkName, double revenue, MaxAdWaterfallInfo waterfall) {
        _format = format;
        _adUnitId = adUnitId;
        _networkName = networkName;
        _revenue = revenue;
        _waterfall = waterfall;
    }

    public MaxAdFormat getFormat() {
        return _format;
    }

    public AppLovinSdkUtils.Size getSize() {
        return _format == MaxAdFormat.BANNER ? new AppLovinSdkUtils.Size(320, 50) : null;
    }

    public String getAdUnitId() {
        return _adUnitId;
    }

    public String getNetworkName() {
        return _networkName;
    }

    public double getRevenue() {
        return _revenue;
    }

    /**
     * Derived here from revenue alone, unlike MAX, which reports precision per ad.
     */
    public String getRevenuePrecision() {
        return _revenue > 0 ? "exact" : "undefined";
    }

    public String getPlacement() {
        return null;
    }

    /**
     * Always 0 here, unlike MAX, which gives the measured request latency.
     */
    public long getRequestLatencyMillis() {
        return 0;
    }

    public String getDspName() {
        return null;
    }

    public String getDspId() {
        return null;
    }

    public String getCreativeId() {
        return null;
    }

    public MaxAdWaterfallInfo getWaterfall() {
        return _waterfall;
    }
}
