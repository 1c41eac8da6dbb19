/*
 * Forwards a rewarded ad's events, its reward among them, to Unity.
 */
package com.evrovel.sdk.Unity;

import com.evrovel.sdk.NAd;
import com.evrovel.sdk.NRewardedListener;

class URewardedListener extends UAdListener implements NRewardedListener {
    URewardedListener(UnityWrapper wrapper) {
        super(wrapper);
    }

    @Override
    public void OnReward(NAd ad) {
        _wrapper._callbackInterface.IOnReward(ad._id);
    }
}
