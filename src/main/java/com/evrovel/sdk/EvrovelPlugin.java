/*
 * The SDK's core: one instance per process, made by Init. It asks the server's /init for the
 * placements and the configuration, keeps the live ads, and sends bids, insights and events to the
 * server. Network work runs off the main thread; every result is posted to _handler, on the main
 * looper. The server's base URL is the system property "evrovel.server", else the default below.
 */
package com.evrovel.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Holds the app id, the tracking flag and the insight counters that requests carry. Every Post
 * callback runs on _handler. _instance must be set by Init before any NAd is constructed, because
 * NAd's constructor reads it.
 */
public class EvrovelPlugin {
    static final String DefaultServerUrl = "https://sdk.evrovel.example";
    private static final String Tag = "Evrovel";
    /**
     * Used for both the connect and the read timeout; Send reports an expired timeout as NError
     * Timeout.
     */
    private static final int TimeoutMillis = 10000;

    /**
     * Set once by Init and never cleared here. NAd reads it in its constructor, and the static
     * reporting hooks check it for null.
     */
    public static EvrovelPlugin _instance;

    public final Context _context;
    public final Handler _handler;
    public final Info _info;
    /**
     * May be null; readiness and insights are then not reported through it, but OnReady still
     * runs.
     */
    public AdapterCallback _adapterCallback;
    public Consumer<InitConfiguration> OnReady;
    /**
     * The configuration as GetAdapterResponse gives it; null until the /init answer has been
     * handled.
     */
    public String _cachedInitResponse;
    /**
     * Ads add themselves on construction and remove themselves on Close.
     */
    public final List<NAd> _ads = new CopyOnWriteArrayList<>();
    /**
     * Replaced whole in OnInit instead of being filled in place, so readers never see a half-built
     * map; it stays empty if /init fails.
     */
    public Map<String, Placement> _placements = new HashMap<>();

    private final String _appId;
    private boolean _tracking;
    /**
     * Both counters rise together for each new insight, so a fresh insight gets matching numbers,
     * such as request 3 with opportunity 3. Only the synchronized block in GetInsights changes
     * them.
     */
    private int _insightRequests;
    private int _adOpportunities;

    /**
     * Only the first call builds the plugin. Later calls return the same instance and ignore their
     * arguments, including a different app id or callback. The application context is kept, not
     * the caller's.
     */
    public static synchronized EvrovelPlugin Init(Context context, String appId, AdapterCallback adapterCallback, String integration) {
        if (_instance == null) {
            _instance = new EvrovelPlugin(context.getApplicationContext(), appId, adapterCallback, integration);
        }
        return _instance;
    }

    private EvrovelPlugin(Context context, String appId, AdapterCallback adapterCallback, String integration) {
        _context = context;
        _handler = new Handler(Looper.getMainLooper());
        _info = new Info(context);
        _appId = appId;
        _adapterCallback = adapterCallback;

        // The /init request starts in the constructor, so Init returns before readiness. A failure
        // is only logged, leaving the placements empty and IOnReady uncalled.
        Post("/init", Json("bundle_id", _info._bundleId, "integration", integration), (response, error) -> {
            if (error != null) {
                NLogW("Init failed: " + error);
                return;
            }
            try {
                OnInit(response);
            } catch (JSONException | IllegalArgumentException e) {
                NLogW("Init response invalid: " + e.getMessage());
            }
        });
    }

    private void OnInit(JSONObject response) throws JSONException {
        Map<String, Placement> placements = new HashMap<>();
        JSONArray placementArray = response.getJSONArray("placements");
        for (int i = 0; i < placementArray.length(); i++) {
            JSONObject placement = placementArray.getJSONObject(i);
            String type = placement.getString("type");
            // The type is capitalized to match the enum constant; for example, "interstitial"
            // becomes "Interstitial".
            String name = Character.toUpperCase(type.charAt(0)) + type.substring(1);
            placements.put(placement.getString("id"), new Placement(placement.getString("id"), Placement.Types.valueOf(name)));
        }
        HashMap<String, String[]> providerAdUnits = new HashMap<>();
        JSONObject providers = response.optJSONObject("provider_ad_units");
        if (providers != null) {
            // JSONObject.keys returns an Iterator, so the method reference serves as a one-shot
            // Iterable for the loop. A provider whose value is not an array throws JSONException
            // and abandons the whole init.
            for (String provider : (Iterable<String>) providers::keys) {
                JSONArray adUnits = providers.getJSONArray(provider);
                String[] ids = new String[adUnits.length()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = adUnits.getString(i);
                }
                providerAdUnits.put(provider, ids);
            }
        }
        // A missing skip_optimization or disabled_features defaults to false or 0 through
        // optBoolean and optInt.
        InitConfiguration configuration = new InitConfiguration(response.optBoolean("skip_optimization"), providerAdUnits, response.optInt("disabled_features"));
        // Placements are published before either callback runs, so IOnReady and OnReady handlers
        // already see them.
        _placements = placements;
        _cachedInitResponse = configuration.GetAdapterResponse();
        if (_adapterCallback != null) {
            _adapterCallback.IOnReady(_cachedInitResponse);
        }
        if (OnReady != null) {
            OnReady.accept(configuration);
        }
    }

    /**
     * Takes effect on the next Post, which adds the flag to every body.
     */
    public void SetTracking(boolean tracking) {
        _tracking = tracking;
    }

    /**
     * Sent as a "record" event with snake-case keys; a null message or context leaves that key
     * out.
     */
    public void Record(int category, int groupId, int code, String message, long value, String context) {
        SendEvent("record", Json("category", category, "group_id", groupId, "code", code, "message", message, "value", value, "context", context));
    }

    public static void NLogW(String message) {
        Log.w(Tag, message);
    }

    /**
     * The static hooks may run before Init; SendExternalEvent then logs and drops the event.
     */
    public static void OnExternalMediationRequest(String provider, int adType, String id, String adUnitId, double predictedEcpm, int requestId) {
        SendExternalEvent("external_mediation_request", Json("provider", provider, "ad_type", adType, "id", id, "ad_unit_id", adUnitId,
                "predicted_ecpm", predictedEcpm, "request_id", requestId));
    }

    public static void OnExternalMediationResponse(String provider, String id, String adId, double revenue, String precision, int state,
                                                   String providerStatus, String networkStatus, JSONObject customData) {
        SendExternalEvent("external_mediation_response", Json("provider", provider, "id", id, "ad_id", adId, "revenue", revenue, "precision", precision,
                "state", state, "provider_status", providerStatus, "network_status", networkStatus, "custom_data", customData));
    }

    /**
     * A single hook serves both kinds: isClick picks the event name.
     */
    public static void OnExternalMediationImpression(boolean isClick, String provider, JSONObject impressionData, JSONObject customData, String id) {
        SendExternalEvent(isClick ? "external_mediation_click" : "external_mediation_impression",
                Json("provider", provider, "impression_data", impressionData, "custom_data", customData, "id", id));
    }

    private static void SendExternalEvent(String name, JSONObject event) {
        if (_instance == null) {
            NLogW("Plugin not initialized, dropping " + name);
            return;
        }
        _instance.SendEvent(name, event);
    }

    /**
     * Starts a new insight, or, given the insight of an earlier auction, its next auction; asks the
     * server for it and hands the filled insight to the callback on the handler. On a failed
     * request the insight is handed on as it is.
     */
    public void GetInsights(Placement.Types type, AdInsight previous, Consumer<AdInsight> callback) {
        // The choice of insight and the counter increments are synchronized, so concurrent calls
        // never take the same numbers. A previous insight is reused and updated by OnNewAuction.
        AdInsight insight;
        synchronized (this) {
            if (previous != null) {
                insight = previous;
                insight.OnNewAuction();
            } else {
                insight = new AdInsight(type, ++_insightRequests, ++_adOpportunities);
            }
        }
        // The type is sent lowercased; for example, Rewarded is sent as "rewarded".
        JSONObject request = Json("type", type.name().toLowerCase(), "request_id", insight._requestId, "auction_id", insight._auctionId);
        Post("/insights", request, (response, error) -> {
            if (error != null) {
                NLogW("Insights failed: " + error);
            } else {
                try {
                    // A response that fails to parse is logged but still reported to the adapter
                    // callback as raw JSON, with the type given as its enum ordinal.
                    insight.Parse(response);
                } catch (JSONException e) {
                    NLogW("Insights response invalid: " + e.getMessage());
                }
                if (_adapterCallback != null) {
                    _adapterCallback.IOnInsights(type.ordinal(), insight._requestId, response.toString());
                }
            }
            // Runs on success and on failure alike, so the caller always gets an insight back.
            callback.accept(insight);
        });
    }

    void SendEvent(String name, JSONObject event) {
        // Put adds the name to the caller's own JSONObject. A failure is logged, and a successful
        // response is ignored.
        Post("/event", Put(event, "event", name), (response, error) -> {
            if (error != null) {
                NLogW("Event " + name + " failed: " + error);
            }
        });
    }

    /**
     * POSTs the body, with the app id and tracking flag added, on a background thread, and posts
     * the parsed answer or the error to the handler.
     */
    void Post(String path, JSONObject body, BiConsumer<JSONObject, NError> callback) {
        // The body is changed in place before the thread reads it, so every request carries app_id
        // and tracking, overwriting any keys of those names that the caller set.
        Put(body, "app_id", _appId, "tracking", _tracking);
        Thread thread = new Thread(() -> {
            try {
                JSONObject response = Send(path, body.toString());
                // Both outcomes are posted to _handler, so callbacks run on the main looper, never
                // on this thread.
                _handler.post(() -> callback.accept(response, null));
            } catch (NErrorException e) {
                _handler.post(() -> callback.accept(null, e._error));
            }
        });
        // Daemon, so a request still in flight does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A JSON object of the given key, value pairs; a null value leaves its key out.
     */
    static JSONObject Json(Object... pairs) {
        // For example, Json("a", 1, "b", null) gives {"a":1}, because org.json's put with a null
        // value removes the key.
        return Put(new JSONObject(), pairs);
    }

    /**
     * Reads the pairs two at a time, key first. An odd count throws
     * ArrayIndexOutOfBoundsException, and a JSONException from one pair, such as a NaN double,
     * skips only that pair.
     */
    static JSONObject Put(JSONObject json, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            try {
                json.put((String) pairs[i], pairs[i + 1]);
            } catch (JSONException ignored) {
            }
        }
        return json;
    }

    private static JSONObject Send(String path, String body) throws NErrorException {
        // The property is read on every request, so setting it after Init still redirects later
        // calls; the path is appended directly, as in the base URL plus "/bid".
        String url = System.getProperty("evrovel.server", DefaultServerUrl) + path;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TimeoutMillis);
            connection.setReadTimeout(TimeoutMillis);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Maps status 204 to NoFill, 500 and above to Response, and 400 to 499 to Request; any
            // other code falls through and its body is parsed as JSON.
            if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                throw new NErrorException(NError.Code.NoFill, "No fill");
            } else if (status >= 500) {
                throw new NErrorException(NError.Code.Response, "HTTP " + status);
            } else if (status >= 400) {
                throw new NErrorException(NError.Code.Request, "HTTP " + status);
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int length;
                while ((length = input.read(buffer)) != -1) {
                    content.write(buffer, 0, length);
                }
                return new JSONObject(content.toString("UTF-8"));
            }
        } catch (SocketTimeoutException e) {
            throw new NErrorException(NError.Code.Timeout, e.toString());
        } catch (IOException e) {
            throw new NErrorException(NError.Code.Network, e.toString());
        } catch (JSONException e) {
            throw new NErrorException(NError.Code.Parse, e.getMessage());
        }
    }

    /**
     * Carries an NError out of Send to Post, which unwraps it for the callback.
     */
    private static class NErrorException extends Exception {
        final NError _error;

        NErrorException(NError.Code code, String message) {
            super(message);
            _error = new NError(code, message);
        }
    }
}
