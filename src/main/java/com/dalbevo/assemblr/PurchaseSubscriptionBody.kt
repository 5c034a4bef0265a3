package com.dalbevo.assemblr

/**
 * Receipt of a subscription purchase as the backend receives it.
 */
data class PurchaseSubscriptionBody(
    val package_name: String,
    val subscription_id : String,
    val purchase_token : String,
)
