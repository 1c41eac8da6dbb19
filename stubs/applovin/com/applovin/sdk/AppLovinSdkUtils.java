/*
 * Stand-in for the AppLovin MAX SDK, which no registry here serves: an ad's size, as "WIDTHxHEIGHT".
 */
package com.applovin.sdk;

public class AppLovinSdkUtils {
    public static class Size {
        private final int _width;
        private final int _height;

        public Size(int width, int height) {
            _width = width;
            _height = height;
        }

        @Override
        public String toString() {
            return _width + "x" + _height;
        }
    }
}
