/*
 * Asks ArCoreApk for the device's ARCore availability on each call and logs the outcome; only a
 * supported status returns true.
 */
package com.dalbevo.assemblr

import android.content.Context
import android.util.Log
import com.google.ar.core.ArCoreApk

class ARCoreSupportChecker {
    fun isArCoreSupported(context: Context): Boolean {
        val availability = ArCoreApk.getInstance().checkAvailability(context)
        return if (availability.isSupported) {
            // ARCore is supported
            Log.d("ARCore", "Device supports ARCore")
            true
        } else if (availability.isTransient) {
            Log.d("ARCore", "Checking ARCore support, please try again later")
            false
        } else {
            Log.d("ARCore", "Device does NOT support ARCore")
            false
        }
    }
}
