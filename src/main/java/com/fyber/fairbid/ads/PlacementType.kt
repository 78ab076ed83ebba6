/*
 * The placement kinds reported in ImpressionData; only native exists.
 */
package com.fyber.fairbid.ads

enum class PlacementType {
    NATIVE
}
