/*
 * A full-screen ad that rewards: OnReward fires once, before OnClose, when a shown ad closes.
 */
package com.evrovel.sdk;

public class NRewarded extends NInterstitial {
    public NRewarded(String id) {
        super(id, Placement.Types.Rewarded);
    }

    @Override
    void OnClose() {
        if (_listener instanceof NRewardedListener) {
            ((NRewardedListener) _listener).OnReward(this);
        }
        super.OnClose();
    }
}
