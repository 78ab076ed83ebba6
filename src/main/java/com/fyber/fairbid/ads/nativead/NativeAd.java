/*
 * The read-only face of a loaded native ad: its texts and rating, the string placement id it was
 * requested under, a listener for later errors, its impression data, and destroy.
 */
package com.fyber.fairbid.ads.nativead;

import com.fyber.fairbid.ads.ImpressionData;

/**
 * A native ad as the publisher sees it. Every text may be null when the network has none.
 */
public interface NativeAd {
    String getTitle();

    String getBody();

    String getCallToAction();

    String getAdvertiser();

    String getStore();

    String getPrice();

    /** Null when the network gives no rating. */
    Double getStarRating();

    String getPlacementId();

    NativeAdListener getAdListener();

    void setAdListener(NativeAdListener adListener);

    ImpressionData getImpressionData();

    void destroy();
}
