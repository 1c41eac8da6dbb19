/*
 * Forwards one ad's events to the UnityWrapper's CallbackInterface; the per-format listeners
 * below extend it.
 */
package com.evrovel.sdk.Unity;

import com.evrovel.sdk.BidResponse;
import com.evrovel.sdk.NAd;
import com.evrovel.sdk.NAdListener;
import com.evrovel.sdk.NError;

/**
 * Hands Unity only the ad's id and plain values, never NAd, BidResponse or NError objects.
 */
abstract class UAdListener implements NAdListener {
    final UnityWrapper _wrapper;

    UAdListener(UnityWrapper wrapper) {
        _wrapper = wrapper;
    }

    @Override
    public void OnBid(NAd ad, BidResponse bid, NError error) {
        // A missing response becomes price 0 and a missing error becomes code 0, which no
        // NError.Code uses since they start at 1; a 1.5 bid without error becomes IOnBid(id, 1.5,
        // 0).
        _wrapper._callbackInterface.IOnBid(ad._id, bid != null ? bid._price : 0, error != null ? error._code : 0);
    }

    @Override
    public void OnLoadFail(NAd ad, NError error) {
        // The error must be non-null here; its code is the NError.Code number, such as 5 for
        // NoFill.
        _wrapper._callbackInterface.IOnLoadFail(ad._id, error._code, error._message);
    }

    @Override
    public void OnLoadStart(NAd ad) {
        _wrapper._callbackInterface.IOnLoadStart(ad._id);
    }

    @Override
    public void OnLoad(NAd ad, int width, int height) {
        _wrapper._callbackInterface.IOnLoad(ad._id, width, height);
    }

    @Override
    public void OnShowFail(NAd ad, NError error) {
        _wrapper._callbackInterface.IOnShowFail(ad._id, error._code, error._message);
    }

    @Override
    public void OnShow(NAd ad) {
        _wrapper._callbackInterface.IOnShow(ad._id);
    }

    @Override
    public void OnClick(NAd ad) {
        _wrapper._callbackInterface.IOnClick(ad._id);
    }

    @Override
    public void OnClose(NAd ad) {
        _wrapper._callbackInterface.IOnClose(ad._id);
    }
}
