package com.dalbevo.assemblr

/**
 * The auth service's answer to a private-URL token; url is null when the token can't be used.
 */
data class VerifyPrivateUrlResponse(
    val status: String,
    val url: String?
)
