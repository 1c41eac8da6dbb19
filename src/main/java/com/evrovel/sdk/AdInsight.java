/*
 * Holds the insight for one ad opportunity and the auction being run for it. The constructor
 * derives the request id and starts the auction count at 1. Parse fills the recommended ad unit,
 * floor price and string context from a JSON response. OnNewAuction clears the per-auction results
 * and advances the counter, so it runs between auctions, before the next Parse.
 */
package com.evrovel.sdk;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInsight {
    String _id;
    public int _requestId;
    public int _adOpportunityId;
    public int _auctionId;
    public String _adUnit;
    String _id2;
    public Placement.Types _type;
    public double _floorPrice;
    HashMap<String,String> _context;

    String _requestedAdUnitId;
    double _requestedFloorPrice;

    AdInsight(Placement.Types type, int requestId, int adOpportunityId) {
        _type = type;
        // Packs both ids into one value, e.g. requestId 3 and adOpportunityId 7 give 30007; the
        // packing stays distinct only while adOpportunityId is below 10000.
        _requestId = requestId * 10000 + adOpportunityId;
        _adOpportunityId = adOpportunityId;
        _auctionId = 1;
    }

    AdInsight Parse(JSONObject json) throws JSONException {
        _floorPrice = json.optDouble("floor_price", 0);
        if (json.has("ad_unit")) {
            _adUnit = json.getString("ad_unit");
        } else {
            _adUnit = null;
        }

        // When insight_context is absent, _context keeps whatever it held before instead of being
        // cleared.
        JSONObject context = json.optJSONObject("insight_context");
        if (context != null) {
            _context = new HashMap<>();
            Iterator<String> keys = context.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = context.getString(key);
                _context.put(key, value);
            }
        }

        return this;
    }

    /**
     * Leaves _context, _id and _requestedFloorPrice untouched; only the per-auction results are
     * reset.
     */
    void OnNewAuction() {
        _auctionId++;
        _adUnit = null;
        _floorPrice = 0;
        _requestedAdUnitId = null;
        _id2 = null;
    }

    @Override
    public String toString() {
        return "AdInsight[type: " + _type + ", recommendedAdUnit: " + _adUnit + ", floorPrice: " + _floorPrice + ", oI: " + _adOpportunityId + ", aI: " + _auctionId + "]";
    }
}
