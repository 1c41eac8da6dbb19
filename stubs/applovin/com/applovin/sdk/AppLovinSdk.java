/*
 * Stand-in for the AppLovin MAX SDK, which no registry here serves: the SDK instance that MAX hands to an adapter.
 */
package com.applovin.sdk;

public class AppLovinSdk {
}
