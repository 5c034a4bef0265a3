/*
 * Immutable status-and-message pair; being a data class, it gets value equality, copy and
 * toString.
 */
package com.dalbevo.assemblr

data class APIResponse(
    val status: String,
    val message: String
)
