// Stand-in for ARCore's ArCoreApk (com.google.ar:core is not served here): answers from the device,
// by whether ARCore's own package is installed on it.
package com.google.ar.core

import android.content.Context
import android.content.pm.PackageManager

class ArCoreApk private constructor() {
    enum class Availability(val isSupported: Boolean, val isTransient: Boolean) {
        SUPPORTED_INSTALLED(true, false),
        UNSUPPORTED_DEVICE_NOT_CAPABLE(false, false)
    }

    fun checkAvailability(context: Context): Availability {
        return try {
            context.packageManager.getPackageInfo("com.google.ar.core", 0)
            Availability.SUPPORTED_INSTALLED
        } catch (e: PackageManager.NameNotFoundException) {
            Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE
        }
    }

    companion object {
        private val instance = ArCoreApk()
        fun getInstance() = instance
    }
}
