/*
 * The base of the three ad formats. A new ad registers itself in the plugin's _ads and leaves it on
 * Close. Bid asks the server for a bid; Load bids (or takes the bid from Bid or from
 * LoadWithBidResponse) and makes the creative, which preloads its page. Every listener call happens
 * on the plugin's handler: public calls from another thread are posted there.
 */
package com.evrovel.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.BiConsumer;

/**
 * Abstract base holding the state machine that the formats share. Subclasses implement Show and
 * may override OnCreativeLoaded and OnClose.
 */
public abstract class NAd {
    /**
     * The states are ordered; checks such as _state >= Shown rely on Shown and Closed being the
     * highest.
     */
    static final int Idle = 0;
    static final int Loading = 1;
    static final int HasBid = 2;
    static final int Loaded = 3;
    static final int Shown = 4;
    static final int Closed = 5;

    public final String _id;
    public final Placement.Types _type;
    public NAdListener _listener;
    public BidResponse _bid;
    public int _rotation;
    RendererActivity _rendererActivity;
    WebCreative _creative;
    final EvrovelPlugin _plugin;
    /**
     * Volatile because CanShow can read it from any thread. The public calls write it only after
     * Posted has moved them onto the handler's looper.
     */
    volatile int _state = Idle;

    private float _floorPrice;
    private final JSONObject _customParameters = new JSONObject();
    private boolean _muted;

    NAd(String id, Placement.Types type) {
        _id = id;
        _type = type;
        // Reads the plugin at construction, so Init must have run first; the ad registers itself
        // immediately.
        _plugin = EvrovelPlugin._instance;
        _plugin._ads.add(this);
    }

    public void SetFloorPrice(float floorPrice) {
        _floorPrice = floorPrice;
    }

    public void SetCustomParameter(String key, String value) {
        // A null value leaves the key unset; the parameters go into every later bid request.
        EvrovelPlugin.Put(_customParameters, key, value);
    }

    public void Mute(boolean mute) {
        _muted = mute;
    }

    public void Bid() {
        if (Posted(this::Bid)) {
            return;
        }
        // Refused while a request is in flight, and once the ad is shown or closed. An ad that
        // holds a bid, or is loaded, may bid again.
        if (_state == Loading || _state >= Shown) {
            if (_listener != null) {
                _listener.OnBid(this, null, InvalidState());
            }
            return;
        }
        _state = Loading;
        RequestBid((bid, error) -> {
            // On success the bid is kept, and HasBid lets the next Load use it without a new
            // request. On failure the state returns to Idle and _bid becomes null.
            _state = error == null ? HasBid : Idle;
            _bid = bid;
            if (_listener != null) {
                _listener.OnBid(this, bid, error);
            }
        });
    }

    public void Load() {
        Load(null);
    }

    public void LoadWithBidResponse(String bidResponse) {
        Load(bidResponse);
    }

    private void Load(String bidResponse) {
        if (Posted(() -> Load(bidResponse))) {
            return;
        }
        if (_state == Loading || _state >= Shown) {
            LoadFail(InvalidState());
            return;
        }
        // Only a bid held from Bid is reused, and a bid string passed in wins over it. From
        // Loaded, a plain Load requests a new bid.
        BidResponse bid = _state == HasBid ? _bid : null;
        if (bidResponse != null) {
            try {
                bid = new BidResponse(new JSONObject(bidResponse));
            } catch (JSONException e) {
                LoadFail(new NError(NError.Code.Parse, e.getMessage()));
                return;
            }
        }
        StartLoad(bid);
    }

    /**
     * Loads from the given bid, or from a new one when it is null, whatever the state.
     */
    void StartLoad(BidResponse bid) {
        // Callers of this method skip Load's state checks, so no state is refused here.
        _state = Loading;
        if (_listener != null) {
            _listener.OnLoadStart(this);
        }
        if (bid != null) {
            OnBidReady(bid);
            return;
        }
        RequestBid((response, error) -> {
            if (error != null) {
                _state = Idle;
                LoadFail(error);
            } else {
                OnBidReady(response);
            }
        });
    }

    private void OnBidReady(BidResponse bid) {
        _bid = bid;
        // Records the display rotation at the moment the bid becomes a creative.
        _rotation = ((WindowManager) _plugin._context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // The old creative is kept until the new one exists and the state is Loaded, then handed
        // to OnCreativeLoaded, whose default disposes its controller.
        WebCreative previous = _creative;
        _creative = new WebCreative(this, bid);
        _state = Loaded;
        OnCreativeLoaded(previous);
        if (_listener != null) {
            _listener.OnLoad(this, bid._width, bid._height);
        }
    }

    void OnCreativeLoaded(WebCreative previous) {
        if (previous != null) {
            previous._controller.Dispose();
        }
    }

    private void RequestBid(BiConsumer<BidResponse, NError> callback) {
        JSONObject request = EvrovelPlugin.Json("placement_id", _id, "type", _type.name().toLowerCase(), "floor_price", _floorPrice,
                "custom_parameters", _customParameters, "muted", _muted);
        _plugin.Post("/bid", request, (response, error) -> {
            // A response that arrives after the ad has left Loading, for example after Close, is
            // dropped, so no listener call follows.
            if (_state != Loading) {
                return;
            }
            BidResponse bid = null;
            if (error == null) {
                try {
                    bid = new BidResponse(response);
                } catch (JSONException e) {
                    error = new NError(NError.Code.Parse, e.getMessage());
                }
            }
            callback.accept(bid, error);
        });
    }

    private void LoadFail(NError error) {
        if (_listener != null) {
            _listener.OnLoadFail(this, error);
        }
    }

    private NError InvalidState() {
        return new NError(NError.Code.InvalidState, "Ad " + _id + " is in state " + _state);
    }

    public int CanShow() {
        return _state == Loaded ? 1 : 0;
    }

    public abstract void Show(Activity activity);

    /**
     * False, after OnShowFail, when the ad has no creative to show.
     */
    boolean CanShowCreative() {
        // A banner that is already shown may show again, while full-screen ads show only from
        // Loaded.
        if (_state == Loaded || (_state == Shown && _type == Placement.Types.Banner)) {
            return true;
        }
        if (_listener != null) {
            _listener.OnShowFail(this, InvalidState());
        }
        return false;
    }

    void OnShow() {
        _state = Shown;
        if (_listener != null) {
            _listener.OnShow(this);
        }
        // The impression event reads _bid, which every ad has once it reaches Loaded.
        _plugin.SendEvent("impression", EventFields());
    }

    public void OnClick(String url) {
        if (Posted(() -> OnClick(url))) {
            return;
        }
        if (_listener != null) {
            _listener.OnClick(this);
        }
        // Click coordinates are added only while a RendererActivity is attached.
        JSONObject event = EvrovelPlugin.Put(EventFields(), "url", url);
        if (_rendererActivity != null) {
            EvrovelPlugin.Put(event, "x", _rendererActivity._clickX, "y", _rendererActivity._clickY);
        }
        _plugin.SendEvent("click", event);
        try {
            // NEW_TASK is needed because the plugin's context is the application context, not an
            // activity.
            _plugin._context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            EvrovelPlugin.NLogW("No activity opens " + url);
        }
    }

    public void Close() {
        // A second Close does nothing. OnClose fires only when the ad was shown, so closing an ad
        // that only loaded makes no listener call.
        if (Posted(this::Close) || _state == Closed) {
            return;
        }
        boolean wasShown = _state == Shown;
        _state = Closed;
        // The ad leaves the registry and is already Closed when its page is disposed, so late bid
        // responses fail RequestBid's state check.
        _plugin._ads.remove(this);
        if (_creative != null) {
            _creative._controller.Dispose();
            _creative = null;
        }
        if (_rendererActivity != null) {
            _rendererActivity.finish();
            _rendererActivity = null;
        }
        if (wasShown) {
            OnClose();
        }
    }

    void OnClose() {
        if (_listener != null) {
            _listener.OnClose(this);
        }
    }

    private JSONObject EventFields() {
        // Needs _bid: the auction, creative and price identify the ad in impression and click
        // events.
        return EvrovelPlugin.Json("placement_id", _id, "auction_id", _bid._auctionId, "creative_id", _bid._creativeId, "price", _bid._price);
    }

    /**
     * Posts the task to the plugin's handler and returns true when called from another thread.
     */
    private boolean Posted(Runnable task) {
        // On the handler's own looper the call runs at once; otherwise it is queued, and the
        // caller returns without a result.
        if (Looper.myLooper() == _plugin._handler.getLooper()) {
            return false;
        }
        _plugin._handler.post(task);
        return true;
    }
}
