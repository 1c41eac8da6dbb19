/*
 * Shows one full-screen ad, named by its id in the intent: the ad's WebController fills the
 * activity, the show fires, pause and resume reach the controller, and back closes the ad, which
 * finishes this activity.
 */
package com.evrovel.sdk;

import android.app.Activity;
import android.os.Bundle;

public class RendererActivity extends Activity {
    static final String AdId = "ad_id";

    public float _clickX;
    public float _clickY;

    private NAd _ad;
    private WebController _controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = getIntent().getStringExtra(AdId);
        if (EvrovelPlugin._instance != null) {
            for (NAd ad : EvrovelPlugin._instance._ads) {
                if (ad._id.equals(id) && ad._state == NAd.Loaded) {
                    _ad = ad;
                }
            }
        }
        if (_ad == null) {
            EvrovelPlugin.NLogW("No loaded ad " + id + " to render");
            finish();
            return;
        }
        _ad._rendererActivity = this;
        _controller = _ad._creative._controller;
        setContentView(_controller);
        _ad.OnShow();
        _controller.OnShow();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_controller != null && !isFinishing()) {
            _controller.OnPause(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_controller != null && !isFinishing()) {
            _controller.OnPause(false);
        }
    }

    @Override
    public void onBackPressed() {
        if (_ad != null) {
            _ad.Close();
        } else {
            super.onBackPressed();
        }
    }
}
