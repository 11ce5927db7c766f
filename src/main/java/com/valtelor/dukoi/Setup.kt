package com.valtelor.dukoi

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat

/**
 * The first-run grants, each probed on demand.
 */
object Setup {
    /** POST_NOTIFICATIONS is a runtime permission from API 33; moot below it. */
    fun notifications(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED

    /**
     * True only when the app is exempt from battery optimizations.
     */
    fun batteryLimitsOff(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)
            .isIgnoringBatteryOptimizations(context.packageName)

    /**
     * Needs the battery exemption as well as no user background restriction, so a true result
     * implies batteryLimitsOff is true.
     */
    fun unrestricted(context: Context): Boolean =
        batteryLimitsOff(context) &&
            !context
                .getSystemService(ActivityManager::class.java)
                .isBackgroundRestricted

    /** True when every grant above is in place. */
    fun done(context: Context): Boolean =
        notifications(context) && batteryLimitsOff(context) && unrestricted(context)
}
