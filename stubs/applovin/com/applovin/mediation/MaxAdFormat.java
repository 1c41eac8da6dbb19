/*
 * Stand-in for the AppLovin MAX SDK, which no registry here serves: an ad format and its label.
 */
package com.applovin.mediation;

public class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER");
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER");
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED");

    private final String _label;

    private MaxAdFormat(String label) {
        _label = label;
    }

    public String getLabel() {
        return _label;
    }
}
