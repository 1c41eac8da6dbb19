/*
 * Stand-in for the AppLovin MAX SDK, which no registry here serves: why an adapter could not load or show; shown by its name.
 */
package com.applovin.mediation.adapter;

public class MaxAdapterError {
    public static final MaxAdapterError NO_CONNECTION = new MaxAdapterError("NO_CONNECTION");
    public static final MaxAdapterError BAD_REQUEST = new MaxAdapterError("BAD_REQUEST");
    public static final MaxAdapterError TIMEOUT = new MaxAdapterError("TIMEOUT");
    public static final MaxAdapterError SERVER_ERROR = new MaxAdapterError("SERVER_ERROR");
    public static final MaxAdapterError NO_FILL = new MaxAdapterError("NO_FILL");
    public static final MaxAdapterError AD_EXPIRED = new MaxAdapterError("AD_EXPIRED");
    public static final MaxAdapterError INVALID_LOAD_STATE = new MaxAdapterError("INVALID_LOAD_STATE");
    public static final MaxAdapterError INTERNAL_ERROR = new MaxAdapterError("INTERNAL_ERROR");
    public static final MaxAdapterError UNSPECIFIED = new MaxAdapterError("UNSPECIFIED");
    public static final MaxAdapterError AD_DISPLAY_FAILED = new MaxAdapterError("AD_DISPLAY_FAILED");

    /**
     * Each error holds only its name here, unlike MAX, whose adapter errors also carry a numeric
     * code and a message.
     */
    private final String _name;

    private MaxAdapterError(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }
}
