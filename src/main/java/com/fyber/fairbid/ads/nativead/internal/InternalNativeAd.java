/*
 * Extends the public ad with what binding and reporting need. MediationManager sets the reporting
 * context right after a fill, before the load listener sees the ad.
 */
package com.fyber.fairbid.ads.nativead.internal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.fyber.fairbid.ads.nativead.NativeAd;
import com.fyber.fairbid.ads.nativead.NativeAdView;

import java.util.List;
import java.util.Set;

/**
 * The side of a native ad that the SDK and {@link NativeAdView} use: its views, its interaction
 * registration and its reporting data.
 */
public interface InternalNativeAd extends NativeAd {
    Drawable getIconDrawable();

    /** Null when the network has no media view. */
    View getMediaView(Context context);

    /** Null when the network has no AdChoices view. */
    View getAdChoicesView(Context context);

    void registerViewForInteraction(NativeAdView nativeAdView, List<View> clickableViews);

    NativeAdReportingContext getReportingContext();

    /**
     * MediationManager calls this once per fill, before the ad reaches its load listener.
     */
    void setReportingContextInternal(NativeAdReportingContext reportingContext);

    /**
     * May return null; MediationManager then stores an empty set in the reporting context.
     */
    Set<NativeAdAsset> getRequiredNativeAdAssets();

    /** Null leaves the check to the view's own slot check. */
    List<NativeAdAsset> collectMissingPublisherAssets(NativeAdView nativeAdView);

    /** The network's own clean-up, run once by destroy. */
    void onDestroy();
}
