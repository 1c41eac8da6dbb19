/*
 * Stand-in for the AppLovin MAX SDK, which no registry here serves: the reward given when an adapter names none.
 */
package com.applovin.impl.mediation;

import com.applovin.mediation.MaxReward;

public class MaxRewardImpl implements MaxReward {
    public static MaxRewardImpl createDefault() {
        return new MaxRewardImpl();
    }
}
