/*
 * Stand-in for the AppLovin MAX SDK, which no registry here serves: what MAX hands to an adapter's load and show calls: the placement and custom parameters.
 */
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

public class MaxAdapterResponseParameters {
    private final String _thirdPartyAdPlacementId;
    private final Bundle _customParameters;

    public MaxAdapterResponseParameters(String thirdPartyAdPlacementId, Bundle customParameters) {
        _thirdPartyAdPlacementId = thirdPartyAdPlacementId;
        _customParameters = customParameters;
    }

    public String getThirdPartyAdPlacementId() {
        return _thirdPartyAdPlacementId;
    }

    public Bundle getCustomParameters() {
        return _customParameters;
    }
}
