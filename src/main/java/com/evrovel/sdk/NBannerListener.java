/*
 * Listener of an NBanner.
 */
package com.evrovel.sdk;

public interface NBannerListener extends NAdListener {
}
