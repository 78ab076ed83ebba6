/*
 * Passed through MediationManager to the winning network ad's notifyLoss.
 */
package com.fyber.fairbid.ads

/** Why an ad lost an auction, as told to the network that filled it. */
enum class LossNotificationReason {
    LOST_ON_PRICE,
    TIMEOUT,
    OTHER
}
