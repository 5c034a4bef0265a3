package com.dalbevo.assemblr

/**
 * Receipt of a one-time purchase (marker or coin) as the backend receives it.
 */
data class PurchaseMarkerBody(
    val package_name: String,
    val product_id : String,
    val purchase_token : String,
)
