/*
 * Stand-in for the AppLovin MAX SDK, which no registry here serves: the base class of mediation adapters.
 */
package com.applovin.mediation.adapters;

import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.sdk.AppLovinSdk;

public abstract class MediationAdapterBase implements MaxAdapter {
    protected MediationAdapterBase(AppLovinSdk sdk) {
    }
}
