/*
 * Holds a package name and product id as one immutable value with generated equality and copy.
 */
package com.dalbevo.assemblr

data class InvoiceOneTimeBody(
    val package_name: String,
    val product_id : String,
)
