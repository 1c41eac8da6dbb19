/*
 * Stand-in for the AppLovin MAX SDK, which no registry here serves: the waterfall that a MAX request ran.
 */
package com.applovin.mediation;

import java.util.List;

public class MaxAdWaterfallInfo {
    private final String _name;
    private final String _testName;
    private final List<MaxNetworkResponseInfo> _networkResponses;

    public MaxAdWaterfallInfo(String name, String testName, List<MaxNetworkResponseInfo> networkResponses) {
        _name = name;
        _testName = testName;
        _networkResponses = networkResponses;
    }

    public String getName() {
        return _name;
    }

    public String getTestName() {
        return _testName;
    }

    public List<MaxNetworkResponseInfo> getNetworkResponses() {
        return _networkResponses;
    }
}
