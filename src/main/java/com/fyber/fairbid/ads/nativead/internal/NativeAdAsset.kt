package com.fyber.fairbid.ads.nativead.internal

/**
 * Kinds of native ad assets, each identified by a string [key].
 */
enum class NativeAdAsset(val key: String) {
    /**
     * Each key is the constant name in lowercase.
     */
    TITLE("title"),
    BODY("body"),
    ICON("icon"),
    MEDIA_VIEW("media_view"),
    AD_CHOICES("ad_choices"),
    CALL_TO_ACTION("call_to_action"),
    ADVERTISER("advertiser"),
    PRICE("price"),
    STORE("store"),
    STAR_RATING("star_rating")
}
