package com.evrovel.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.applovin.mediation.adapters.EvrovelMediationAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/** Starts the ad-server stand-in for one test and forgets the plugin of the last one. */
public class TestSupport {
    public static AdServer StartServer(double price, String... placements) throws Exception {
        AdServer server = new AdServer(price, placements);
        System.setProperty("evrovel.server", server.Url());
        EvrovelPlugin._instance = null;
        Field plugin = EvrovelMediationAdapter.class.getDeclaredField("_plugin");
        plugin.setAccessible(true);
        plugin.set(null, null);
        return server;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void Await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Waits for the SDK to ask for a RendererActivity and starts it, as Android would. */
    public static ActivityController<RendererActivity> StartRenderer() throws InterruptedException {
        Intent[] intent = new Intent[1];
        Await(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(RendererActivity.class.getName())) {
                intent[0] = next;
            }
            return intent[0] != null;
        });
        return Robolectric.buildActivity(RendererActivity.class, intent[0]).setup();
    }

    public static WebView WebViewOf(Activity renderer) {
        ViewGroup content = renderer.findViewById(android.R.id.content);
        return ((WebController) content.getChildAt(0))._webView;
    }

    /** What the creative's page posts through mraid.js. */
    public static void PostMessage(WebView webView, String message) {
        ((WebController.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("jsb")).postMessage(message);
    }
}
