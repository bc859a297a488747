/*
 * Settings actions form a sealed set implementing ActionState, so a when over them can be
 * exhaustive. Several variants carry Activity, Context, Intent or LifecycleOwner, so any instance
 * that is kept also keeps a reference to those Android objects.
 */
package com.ixvavex.paymentui.views.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LifecycleOwner
import com.ixvavex.common_ui.arch.ActionState

sealed class ActionSettings : ActionState {

    data class Start(
        val intent: Intent,
        val lifecycleOwner: LifecycleOwner
    ) : ActionSettings()

    object RequestReaderInfo : ActionSettings()

    object RequestSessionInfo : ActionSettings()

    data class TryToConnectReader(val context: Context) : ActionSettings()

    data class RequestPermissions(val activity: Activity) : ActionSettings()

    data class HandleOnPermissionResult(
        val requestCode: Int,
        val grantResults: List<Int>
    ) : ActionSettings()

    object DisconnectReader : ActionSettings()

    data class RequestSleepModeTime(val context: Context) : ActionSettings()

    /**
     * The selected value is stored as given, and this class places no bounds on its range.
     */
    data class ChangeSleepModeTime(val selected: Int) : ActionSettings()

    object TryMakeLogout : ActionSettings()

    object DoLogout : ActionSettings()

    data class RequestLoginSession(val activity: Activity) : ActionSettings()

    /**
     * The three fields match the parameters of Activity.onActivityResult, where data is nullable
     * because a result can come back without an Intent.
     */
    data class ValidateRequestSessionIntent(
        val requestCode: Int,
        val resultCode: Int,
        val data: Intent?
    ) : ActionSettings()

    data class CloseActivity(val activity: Activity) : ActionSettings()

    data class OnDestroy(val lifecycleOwner: LifecycleOwner) : ActionSettings()
}
