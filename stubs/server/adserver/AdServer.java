/*
 * Stand-in for the ad server: a small HTTP server on a free loopback port that answers the SDK's
 * protocol (/init, /bid, /insights, /event; POST, JSON both ways) from what it is asked and from
 * the placements and the price it is started with, and prints each event it receives. Tests and
 * examples point the SDK at Url() through the "evrovel.server" system property.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class AdServer {
    /** Every /event and /bid request received, in order. */
    public final List<JSONObject> _events = new CopyOnWriteArrayList<>();
    public final List<JSONObject> _bids = new CopyOnWriteArrayList<>();

    private final double _price;
    private final Map<String, String> _placements = new LinkedHashMap<>();
    private final AtomicInteger _auctions = new AtomicInteger();
    private final HttpServer _server;

    /**
     * Placements are given as "id:type", type being banner, interstitial or rewarded.
     */
    public AdServer(double price, String... placements) throws IOException {
        _price = price;
        for (String placement : placements) {
            String[] parts = placement.split(":");
            _placements.put(parts[0], parts[1]);
        }
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _server.createContext("/", this::Handle);
        _server.start();
    }

    public String Url() {
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    public void Stop() {
        _server.stop(0);
    }

    private void Handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer = null;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            switch (exchange.getRequestURI().getPath()) {
                case "/init":
                    answer = Init();
                    break;
                case "/bid":
                    _bids.add(request);
                    answer = Bid(request);
                    status = answer == null ? 204 : 200;
                    break;
                case "/insights":
                    answer = Insights(request);
                    break;
                case "/event":
                    System.out.println("server: event " + request);
                    _events.add(request);
                    answer = new JSONObject();
                    break;
                default:
                    status = 404;
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private JSONObject Init() throws JSONException {
        JSONArray placements = new JSONArray();
        JSONArray adUnits = new JSONArray();
        for (Map.Entry<String, String> placement : _placements.entrySet()) {
            placements.put(new JSONObject().put("id", placement.getKey()).put("type", placement.getValue()));
            adUnits.put(placement.getKey());
        }
        return new JSONObject()
                .put("placements", placements)
                .put("skip_optimization", false)
                .put("provider_ad_units", new JSONObject().put("applovin-max", adUnits))
                .put("disabled_features", 0);
    }

    /**
     * No ad (null) for an unknown placement or a floor price above this server's price.
     */
    private JSONObject Bid(JSONObject request) throws JSONException {
        String placementId = request.getString("placement_id");
        String type = _placements.get(placementId);
        if (type == null || request.optDouble("floor_price", 0) > _price) {
            return null;
        }
        String auctionId = String.valueOf(_auctions.incrementAndGet());
        String creativeId = "creative-" + placementId;
        String adm = "<html><head><title>" + placementId + "</title></head><body>"
                + "<p>Placement " + placementId + ", creative " + creativeId + "</p>"
                + "<a href=\"#\" onclick=\"mraid.open('https://example.com/" + creativeId + "')\">Open</a>"
                + "<button onclick=\"mraid.close()\">Close</button></body></html>";
        boolean banner = type.equals("banner");
        return new JSONObject()
                .put("auction_id", auctionId)
                .put("creative_id", creativeId)
                .put("price", _price)
                .put("adm", adm)
                .put("width", 320)
                .put("height", banner ? 50 : 480);
    }

    /**
     * The floor is this server's price; the ad unit is the first placement of the asked type.
     */
    private JSONObject Insights(JSONObject request) throws JSONException {
        String type = request.getString("type");
        String adUnit = null;
        for (Map.Entry<String, String> placement : _placements.entrySet()) {
            if (adUnit == null && placement.getValue().equals(type)) {
                adUnit = placement.getKey();
            }
        }
        return new JSONObject()
                .put("floor_price", _price)
                .put("ad_unit", adUnit)
                .put("insight_context", new JSONObject()
                        .put("request_id", String.valueOf(request.getInt("request_id")))
                        .put("auction_id", String.valueOf(request.getInt("auction_id"))));
    }
}
