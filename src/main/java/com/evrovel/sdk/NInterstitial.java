/*
 * A full-screen ad: Show starts RendererActivity for it, ShowThreaded posts Show to the plugin's
 * handler.
 */
package com.evrovel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * A full-screen ad whose creative RendererActivity shows.
 */
public class NInterstitial extends NAd {
    public NInterstitial(String id) {
        this(id, Placement.Types.Interstitial);
    }

    /**
     * Lets NRewarded reuse the launch logic under Placement.Types.Rewarded.
     */
    NInterstitial(String id, Placement.Types type) {
        super(id, type);
    }

    /**
     * Returns at once; Show runs later on the handler's thread.
     */
    public void ShowThreaded(Activity activity) {
        _plugin._handler.post(() -> Show(activity));
    }

    @Override
    public void Show(Activity activity) {
        if (!CanShowCreative()) {
            return;
        }
        // A non-activity context has no task, so starting the renderer from the plugin's context
        // needs FLAG_ACTIVITY_NEW_TASK.
        Context context = activity != null ? activity : _plugin._context;
        // RendererActivity finds the ad by this id and accepts it only while Loaded.
        Intent intent = new Intent(context, RendererActivity.class).putExtra(RendererActivity.AdId, _id);
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
