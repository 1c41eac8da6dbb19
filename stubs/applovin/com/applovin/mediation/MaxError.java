/*
 * Stand-in for the AppLovin MAX SDK, which no registry here serves: why a MAX request failed, with its waterfall.
 */
package com.applovin.mediation;

public class MaxError {
    private final int _code;
    private final String _message;
    private final int _mediatedNetworkErrorCode;
    private final MaxAdWaterfallInfo _waterfall;

    public MaxError(int code, String message, int mediatedNetworkErrorCode, MaxAdWaterfallInfo waterfall) {
        _code = code;
        _message = message;
        _mediatedNetworkErrorCode = mediatedNetworkErrorCode;
        _waterfall = waterfall;
    }

    public int getCode() {
        return _code;
    }

    public String getMessage() {
        return _message;
    }

    public int getMediatedNetworkErrorCode() {
        return _mediatedNetworkErrorCode;
    }

    public MaxAdWaterfallInfo getWaterfall() {
        return _waterfall;
    }
}
