/*
 * The events of one ad, all called on the plugin's handler. NBannerListener,
 * NInterstitialListener and NRewardedListener are its per-format forms.
 */
package com.evrovel.sdk;

public interface NAdListener {
    void OnBid(NAd ad, BidResponse bid, NError error);

    void OnLoadFail(NAd ad, NError error);

    void OnLoadStart(NAd ad);

    void OnLoad(NAd ad, int width, int height);

    void OnShowFail(NAd ad, NError error);

    void OnShow(NAd ad);

    void OnClick(NAd ad);

    void OnClose(NAd ad);
}
