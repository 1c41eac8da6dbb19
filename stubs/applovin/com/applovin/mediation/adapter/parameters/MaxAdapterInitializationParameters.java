/*
 * Stand-in for the AppLovin MAX SDK, which no registry here serves: what MAX hands to an adapter's initialize: the server parameters and the user's consent.
 */
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

public class MaxAdapterInitializationParameters {
    private final Bundle _serverParameters;
    private final Boolean _hasUserConsent;
    private final Boolean _isDoNotSell;

    public MaxAdapterInitializationParameters(Bundle serverParameters, Boolean hasUserConsent, Boolean isDoNotSell) {
        _serverParameters = serverParameters;
        _hasUserConsent = hasUserConsent;
        _isDoNotSell = isDoNotSell;
    }

    public Bundle getServerParameters() {
        return _serverParameters;
    }

    public Boolean hasUserConsent() {
        return _hasUserConsent;
    }

    public Boolean isDoNotSell() {
        return _isDoNotSell;
    }
}
