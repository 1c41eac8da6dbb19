/*
 * Listener of an NRewarded: OnReward comes once, before OnClose, when a shown ad closes.
 */
package com.evrovel.sdk;

public interface NRewardedListener extends NAdListener {
    void OnReward(NAd ad);
}
