package com.dalbevo.assemblr

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo

class DeviceUtility {
    companion object {
        fun isTablet(context: Context): Boolean {
            val metrics = context.resources.displayMetrics
            val widthDp = metrics.widthPixels / metrics.density
            val heightDp = metrics.heightPixels / metrics.density
            val smallestWidth = minOf(widthDp, heightDp)
            return smallestWidth >= 600
        }

        // Utility method to determine the device type based on its screen size.
        // Returns "Tablet" if the device is considered a tablet, "Phone" otherwise.
        fun getDeviceType(context: Context): String {
            return if (isTablet(context)) "Tablet" else "Phone"
        }

        fun getCustomTabsPackage(context: Context): String? {
            val CUSTOM_TAB_INTENT: Intent = Intent("android.support.customtabs.action.CustomTabsService")

            val resolveInfoList: List<ResolveInfo> = context.packageManager.queryIntentServices(CUSTOM_TAB_INTENT, 0)

            for (resolveInfo: ResolveInfo in resolveInfoList) {
                if (resolveInfo.serviceInfo != null) {
                    return resolveInfo.serviceInfo.packageName
                }

            }

            return null; // No compatible package found
        }
    }
}
