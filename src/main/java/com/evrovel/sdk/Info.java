/*
 * What the SDK knows of the app and the device: the bundle id sent to the server and the display
 * density that converts dp to pixels.
 */
package com.evrovel.sdk;

import android.content.Context;

public class Info {
    public final String _bundleId;
    public final float _scale;

    Info(Context context) {
        _bundleId = context.getPackageName();
        _scale = context.getResources().getDisplayMetrics().density;
    }
}
