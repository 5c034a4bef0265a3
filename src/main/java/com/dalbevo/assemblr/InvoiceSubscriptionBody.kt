/*
 * Holds a package name and subscription id as one immutable value with generated equality and
 * copy.
 */
package com.dalbevo.assemblr

data class InvoiceSubscriptionBody(
    val package_name: String,
    val subscription_id : String,
)
