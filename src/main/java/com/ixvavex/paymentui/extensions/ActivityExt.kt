/*
 * Orientation rules for SDK screens: phones are held in portrait, either way up as the sensor
 * allows, and tablets are left free. The landscape variant forces sensor landscape on any device.
 */
package com.ixvavex.paymentui.extensions

import android.app.Activity
import android.content.pm.ActivityInfo
import com.ixvavex.common_ui.extensions.isTablet

fun Activity.requestConfigOrientation() {
    requestedOrientation =
        if (isTablet()) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
}

fun Activity.requestConfigLandscapeOrientation() {
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
}
