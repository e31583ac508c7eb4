/*
 * Extends SkuDetails with readable billing periods, both formatted by BillingManager.formatPeriod
 * with different flags.
 */
package com.belvetec.ang.util

import com.android.billingclient.api.SkuDetails

fun SkuDetails.displayPeriod(): String {
    return BillingManager.formatPeriod(subscriptionPeriod, false)
}

/**
 * Same formatter as displayPeriod, but reads the introductory period and passes true.
 */
fun SkuDetails.displayIntroductoryPeriod(): String {
    return BillingManager.formatPeriod(introductoryPricePeriod, true)
}
