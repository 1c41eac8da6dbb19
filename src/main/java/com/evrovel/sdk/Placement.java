/*
 * One placement that the server's /init answer lists: its id and its ad format.
 */
package com.evrovel.sdk;

public class Placement {
    public enum Types {
        Banner,
        Interstitial,
        Rewarded
    }

    public final String _id;
    public final Types _type;

    Placement(String id, Types type) {
        _id = id;
        _type = type;
    }
}
