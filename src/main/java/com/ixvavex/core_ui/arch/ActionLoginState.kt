/*
 * Actions the view sends to ClipLoginViewModel.dispatch. ValidateCredentials takes nullable fields
 * because that is where empty input is checked, while MakeLogin needs non-null strings like those
 * in ContinueWithLogin.
 */
package com.ixvavex.core_ui.arch

import android.app.Activity
import android.content.Context

import com.ixvavex.authentication.domain.User
import com.ixvavex.common_ui.arch.ActionState

sealed class ActionLoginState: ActionState {
    data class StartValidations(val context: Context): ActionLoginState()
    data class ValidateCredentials(val email: String?, val password: String?): ActionLoginState()
    data class MakeLogin(val email: String, val password: String): ActionLoginState()
    data class CloseLoginSuccessful(val activity: Activity, val user: User): ActionLoginState()
    data class CloseLoginWithError(val activity: Activity): ActionLoginState()
}
