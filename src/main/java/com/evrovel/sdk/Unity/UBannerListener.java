/*
 * Forwards a banner's events to Unity.
 */
package com.evrovel.sdk.Unity;

import com.evrovel.sdk.NBannerListener;

class UBannerListener extends UAdListener implements NBannerListener {
    UBannerListener(UnityWrapper wrapper) {
        super(wrapper);
    }
}
