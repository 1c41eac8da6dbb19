/*
 * What the Unity game implements and hands to UnityWrapper: readiness with the flattened init
 * configuration, insights, and one call per ad event, each carrying the ad's id. Error codes are
 * NError.Code values.
 */
package com.evrovel.sdk.Unity;

public interface CallbackInterface {
    void IOnReady(String configuration);

    void IOnInsights(int insightType, int insightSubType, String data);

    void IOnBid(String id, float price, int errorCode);

    void IOnLoadStart(String id);

    void IOnLoadFail(String id, int errorCode, String message);

    void IOnLoad(String id, int width, int height);

    void IOnShowFail(String id, int errorCode, String message);

    void IOnShow(String id);

    void IOnClick(String id);

    void IOnClose(String id);

    void IOnReward(String id);
}
