/*
 * Stand-in for the AppLovin MAX SDK, which no registry here serves: the network that a waterfall response came from.
 */
package com.applovin.mediation;

public class MaxMediatedNetworkInfo {
    private final String _name;

    public MaxMediatedNetworkInfo(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }
}
