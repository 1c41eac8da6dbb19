/*
 * Stand-in for the AppLovin MAX SDK, which no registry here serves: the reward that MAX passes on to the app.
 */
package com.applovin.mediation;

public interface MaxReward {
}
