/*
 * The server's answer to /bid: the auction and creative it won, its price, and the HTML markup
 * with the size that the creative is rendered at.
 */
package com.evrovel.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class BidResponse {
    public final String _auctionId;
    public final String _creativeId;
    public final float _price;
    public final String _adMarkup;
    public final int _width;
    public final int _height;
    public final String _redirectClickUrl;

    BidResponse(JSONObject json) throws JSONException {
        _auctionId = json.getString("auction_id");
        _creativeId = json.getString("creative_id");
        _price = (float) json.getDouble("price");
        _adMarkup = json.getString("adm");
        _width = json.getInt("width");
        _height = json.getInt("height");
        _redirectClickUrl = json.optString("redirect_click_url", null);
    }
}
