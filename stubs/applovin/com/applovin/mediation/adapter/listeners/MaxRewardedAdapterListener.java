/*
 * Stand-in for the AppLovin MAX SDK, which no registry here serves: what an adapter tells MAX of a rewarded ad.
 */
package com.applovin.mediation.adapter.listeners;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdapterError;

public interface MaxRewardedAdapterListener {
    void onRewardedAdLoaded();

    void onRewardedAdLoadFailed(MaxAdapterError error);

    void onRewardedAdDisplayed();

    void onRewardedAdDisplayFailed(MaxAdapterError error);

    void onRewardedAdClicked();

    void onUserRewarded(MaxReward reward);

    void onRewardedAdHidden();
}
