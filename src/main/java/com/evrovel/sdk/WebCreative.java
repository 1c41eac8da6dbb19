/*
 * What the WebController renders for one loaded ad: the markup, its size in dp, the size it is
 * rendered at in pixels (full screen for interstitial and rewarded ads) and the initial scale in
 * percent that fits the one into the other. Makes the ad's WebController.
 */
package com.evrovel.sdk;

import android.util.DisplayMetrics;

class WebCreative {
    final NAd _ad;
    final int _width;
    final int _height;
    final int _renderWidth;
    final int _renderHeight;
    final int _scale;
    final String _adMarkup;
    String _url;
    final String _redirectClickUrl;
    boolean _fireAdShowOnCreativeShow;
    final WebController _controller;

    WebCreative(NAd ad, BidResponse bid) {
        _ad = ad;
        _width = bid._width;
        _height = bid._height;
        _adMarkup = bid._adMarkup;
        _redirectClickUrl = bid._redirectClickUrl;

        float density = ad._plugin._info._scale;
        if (ad._type == Placement.Types.Banner) {
            _renderWidth = Math.round(_width * density);
            _renderHeight = Math.round(_height * density);
        } else {
            DisplayMetrics metrics = ad._plugin._context.getResources().getDisplayMetrics();
            _renderWidth = metrics.widthPixels;
            _renderHeight = metrics.heightPixels;
        }
        _scale = _width > 0 && _height > 0
                ? (int) (100 * Math.min((float) _renderWidth / _width, (float) _renderHeight / _height))
                : Math.round(100 * density);
        _controller = new WebController(this);
    }
}
