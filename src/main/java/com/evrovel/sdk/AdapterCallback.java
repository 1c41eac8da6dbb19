/*
 * What a host bridge hands to the plugin to hear of readiness (the flattened init configuration)
 * and of insights (type, request id and the server's answer as JSON).
 */
package com.evrovel.sdk;

public interface AdapterCallback {
    void IOnReady(String configuration);

    void IOnInsights(int insightType, int insightSubType, String data);
}
