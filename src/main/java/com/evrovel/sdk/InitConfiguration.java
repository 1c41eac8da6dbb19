/*
 * Carries the configuration returned at init: whether optimization is skipped, the ad unit ids per
 * mediation provider, and a disabled-features bit value. The getters look up ad units by provider
 * name, with "applovin-max" as the default. GetAdapterResponse flattens everything into one JSON
 * string, packing the provider map into a single delimited string field.
 */
package com.evrovel.sdk;

import java.util.HashMap;

public class InitConfiguration {
    public boolean _skipOptimization;
    public HashMap<String, String[]> _providerAdUnits;
    private final int _disabledFeatures;

    InitConfiguration(Boolean skipOptimization, HashMap<String, String[]> providerAdUnits, int disabledFeatures) {
        _skipOptimization = skipOptimization;
        _providerAdUnits = providerAdUnits;
        _disabledFeatures = disabledFeatures;
    }

    public String[] GetMediationProviderAdUnits() {
        return GetMediationProviderAdUnits("applovin-max");
    }

    public String[] GetMediationProviderAdUnits(String provider) {
        // Returns null both when no map was given and when the provider has no entry.
        return _providerAdUnits != null ? _providerAdUnits.get(provider) : null;
    }

    String GetAdapterResponse() {
        StringBuilder res = new StringBuilder();
        res.append("{\"skipOptimization\":");
        if (_skipOptimization) {
            res.append("true");
        } else {
            res.append("false");
        }
        // Format <provider>:<ad_unit_id1>,<ad_unit_id2>,...
        res.append(",\"providerAdUnits\":\"");
        boolean isFirst = true;
        // Requires a non-null map whose arrays are non-null, since both are iterated directly;
        // providers come out in HashMap order, not insertion order.
        for (String provider : _providerAdUnits.keySet()) {
            if (isFirst) {
                isFirst = false;
            } else {
                res.append(',');
            }
            // For {"max": ["a","b"], "x": ["c"]} this yields "max:a,b,x:c" (order may vary), so
            // provider boundaries are only told apart by the colon.
            res.append(provider).append(':');
            boolean isFirstId = true;
            for (String id : _providerAdUnits.get(provider)) {
                if (isFirstId) {
                    isFirstId = false;
                } else {
                    res.append(',');
                }
                res.append(id);
            }
        }
        res.append("\",\"disabledFeatures\":").append(_disabledFeatures).append("}");
        return res.toString();
    }
}
