/*
 * Login screen that sends user input to ClipLoginViewModel as actions and renders the states it
 * gets back. A click starts validation, and updateUi moves each step forward: it reads the fields
 * on ContinueWithCredentials, passes the checked credentials on ContinueWithLogin and closes on
 * TokenSuccess. Loading hides the form behind a spinner, and every error state restores the form
 * before showing field errors, a shake, a snackbar or a network dialog. Back, from either the
 * button or the system key, closes with an error through the view model.
 */
package com.ixvavex.core_ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.textfield.TextInputEditText
import com.ixvavex.common.StatusCode
import com.ixvavex.common_ui.arch.ClipSDKBaseActivity
import com.ixvavex.common_ui.arch.UiState
import com.ixvavex.common_ui.dialogs.ClipSDKDialog
import com.ixvavex.common_ui.extensions.addChangeListener
import com.ixvavex.common_ui.extensions.hide
import com.ixvavex.common_ui.extensions.hideKeyboard
import com.ixvavex.common_ui.extensions.show
import com.ixvavex.common_ui.views.ClipSDKCircularProgressView
import com.ixvavex.common_ui.views.ClipSDKTextInputLayout
import com.ixvavex.core_ui.arch.ActionLoginState
import com.ixvavex.core_ui.arch.AuthError
import com.ixvavex.core_ui.arch.BaseViewModelFactory
import com.ixvavex.core_ui.arch.UiLoginState
import com.ixvavex.core_ui.ext.shakeX
import com.ixvavex.core_ui.ext.showSnackbar

import kotlinx.coroutines.Dispatchers

internal class ClipLoginActivity : ClipSDKBaseActivity<UiLoginState, ClipLoginViewModel>(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.clip_sdk_activity_login)
        addListeners()
    }

    /**
     * Editing a field clears only that field's error, so messages set by updateUi disappear once
     * the user types.
     */
    private fun addListeners() {
        findViewById<AppCompatButton>(R.id.loginButton).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnLoginBack).setOnClickListener(this)

        findViewById<TextInputEditText>(R.id.emailEditText).addChangeListener {
            findViewById<ClipSDKTextInputLayout>(R.id.emailInputLayout).error = null
        }
        findViewById<TextInputEditText>(R.id.passwordEditText).addChangeListener {
            findViewById<ClipSDKTextInputLayout>(R.id.passwordInputLayout).error = null
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.loginButton -> viewModel.dispatch(ActionLoginState.StartValidations(this))
            R.id.btnLoginBack -> viewModel.dispatch(ActionLoginState.CloseLoginWithError(this))
        }
    }

    override fun updateUi(state: UiState) {
        // Hides the keyboard, then reads both fields at this moment; a field with no Editable
        // passes null.
        if (state == UiLoginState.ContinueWithCredentials) {
            findViewById<LinearLayout>(R.id.loginView)?.hideKeyboard()
            viewModel.dispatch(
                ActionLoginState.ValidateCredentials(
                    email = findViewById<TextInputEditText>(R.id.emailEditText).text?.toString(),
                    password = findViewById<TextInputEditText>(R.id.passwordEditText).text?.toString()
                )
            )
        } else if (state is UiLoginState.ContinueWithLogin) {
            // Sends the credentials carried by the state, not the current field text, so edits
            // made after validation are not used.
            viewModel.dispatch(
                ActionLoginState.MakeLogin(
                    email = state.email,
                    password = state.password
                )
            )
        } else if (state == UiLoginState.LoadingLogin) {
            // The form stays hidden while the spinner shows; restoreViews reverses this for both
            // error states.
            findViewById<LinearLayout>(R.id.loginView).hide()
            findViewById<ClipSDKCircularProgressView>(R.id.progressBarLoader).show()
        } else if (state is UiLoginState.TokenSuccess) {
            // Hands the user from the token state to the close action, together with this
            // activity.
            viewModel.dispatch(ActionLoginState.CloseLoginSuccessful(this, state.user))
        } else if (state is UiLoginState.ShowValidationError) {
            // Restores the form first, so it is visible again even if LoadingLogin had hidden it.
            restoreViews()
            when (state.error) {
                // With both fields empty, both fields get messages and both shake; the
                // single-field cases mark only that field, and any other AuthError only restores
                // the form.
                AuthError.EMPTY_ALL -> {
                    findViewById<ClipSDKTextInputLayout>(R.id.emailInputLayout).error =
                        getText(R.string.clip_sdk_please_enter_username)
                    findViewById<ClipSDKTextInputLayout>(R.id.passwordInputLayout).error =
                        getText(R.string.clip_sdk_please_enter_password)
                    findViewById<ClipSDKTextInputLayout>(R.id.passwordInputLayout)?.shakeX()
                    findViewById<ClipSDKTextInputLayout>(R.id.emailInputLayout)?.shakeX()
                }
                AuthError.EMPTY_EMAIL -> {
                    findViewById<ClipSDKTextInputLayout>(R.id.emailInputLayout)?.shakeX()
                    findViewById<ClipSDKTextInputLayout>(R.id.emailInputLayout).error =
                        getText(R.string.clip_sdk_please_enter_username)
                }
                AuthError.EMPTY_PASSWORD -> {
                    findViewById<ClipSDKTextInputLayout>(R.id.passwordInputLayout)?.shakeX()
                    findViewById<ClipSDKTextInputLayout>(R.id.passwordInputLayout).error =
                        getText(R.string.clip_sdk_please_enter_password)
                }
                else -> {
                }
            }
        } else if (state is UiLoginState.ShowAuthenticationError) {
            restoreViews()
            when (state.error) {
                // Bad credentials keep the form and show a shake plus a snackbar; no-internet and
                // connection errors open a dialog; any other status only restores the form.
                StatusCode.Session.BAD_CREDENTIALS -> {
                    findViewById<LinearLayout>(R.id.loginView)?.shakeX()
                    findViewById<LinearLayout>(R.id.loginView)?.showSnackbar(R.string.clip_sdk_login_failed)
                }
                StatusCode.Validation.NO_INTERNET, StatusCode.ServiceRequest.CONNECTION_ERROR -> showInternetError()
                else -> {
                }
            }
        }
    }

    /**
     * The dialog has only a positive button and no listener, so it just informs, leaving the form
     * as restoreViews set it.
     */
    private fun showInternetError() {
        ClipSDKDialog.Builder(this).apply {
            setTitle(context.getText(R.string.clip_sdk_network_error))
            setContent(context.getText(R.string.clip_sdk_network_error_message))
            positiveText(context.getText(R.string.clip_sdk_ok))
            autoDismiss(true)
            cancelable(true)
            show()
        }
    }

    /**
     * Inverse of the loading state: show the form and hide the spinner.
     */
    private fun restoreViews() {
        findViewById<LinearLayout>(R.id.loginView).show()
        findViewById<ClipSDKCircularProgressView>(R.id.progressBarLoader).hide()
    }

    /**
     * Does not call super, so leaving goes through the same close action as the back button.
     */
    override fun onBackPressed() {
        viewModel.dispatch(ActionLoginState.CloseLoginWithError(this))
    }

    /**
     * Built lazily on first use through a factory that supplies Dispatchers.Default;
     * ViewModelProvider returns the same instance across configuration changes.
     */
    override val viewModel: ClipLoginViewModel by lazy {
        ViewModelProvider(this, BaseViewModelFactory {
            ClipLoginViewModel(Dispatchers.Default)
        })[ClipLoginViewModel::class.java]
    }

}
