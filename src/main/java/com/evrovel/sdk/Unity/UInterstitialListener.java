/*
 * Forwards an interstitial's events to Unity.
 */
package com.evrovel.sdk.Unity;

import com.evrovel.sdk.NInterstitialListener;

class UInterstitialListener extends UAdListener implements NInterstitialListener {
    UInterstitialListener(UnityWrapper wrapper) {
        super(wrapper);
    }
}
