package com.ixvavex.paymentui.views.settings

import androidx.appcompat.app.AppCompatActivity

/**
 * The settings screen that ClipApi.showSettingsActivity starts (its screen comes with the settings
 * job).
 */
class ClipSDKSettingsActivity : AppCompatActivity()
