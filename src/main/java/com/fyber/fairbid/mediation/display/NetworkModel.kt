/*
 * Identifies the filling network by name in results and reporting.
 */
package com.fyber.fairbid.mediation.display

internal data class NetworkModel(val name: String)
