/*
 * The filling network's name on analytics events; two are equal when their names match.
 */
package com.fyber.fairbid

internal data class NetworkInfo(val networkName: String)
