/*
 * Checks that SessionData survives a JSON round trip and that InitConfiguration finds a provider's
 * ad units and flattens itself into the adapter response string.
 */
package com.evrovel.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;

public class DataTest {
    @Test
    public void sessionDataRoundTripsThroughJson() throws Exception {
        SessionData data = new SessionData();
        data.FromJson(new JSONObject("{\"s\":10,\"e\":25,\"d\":\"x\"}"));
        // FromJson leaves the duration at 0 even though e minus s is 15.
        assertEquals(0, data._sessionDuration);
        SessionData copy = new SessionData();
        // ToJson keeps start and end, so a second object read from it gets 10 and 25 back.
        copy.FromJson(new JSONObject(data.ToJson()));
        assertEquals(10, copy._sessionStart);
        assertEquals(25, copy._sessionEnd);
    }

    @Test
    public void initConfigurationFindsAdUnitsByProvider() {
        HashMap<String, String[]> adUnits = new HashMap<>();
        adUnits.put("applovin-max", new String[]{"a", "b"});
        InitConfiguration configuration = new InitConfiguration(true, adUnits, 3);
        // The no-argument lookup yields the applovin-max units; an unknown provider, or a
        // configuration built with null ad units, yields null.
        assertArrayEquals(new String[]{"a", "b"}, configuration.GetMediationProviderAdUnits());
        assertNull(configuration.GetMediationProviderAdUnits("other"));
        assertNull(new InitConfiguration(false, null, 0).GetMediationProviderAdUnits());
        // The map is flattened to provider:unit,unit inside a JSON string.
        assertEquals("{\"skipOptimization\":true,\"providerAdUnits\":\"applovin-max:a,b\",\"disabledFeatures\":3}", configuration.GetAdapterResponse());
    }
}
