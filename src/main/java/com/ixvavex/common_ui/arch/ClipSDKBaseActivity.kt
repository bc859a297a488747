/*
 * Base activity that observes its view model's uiState in onCreate, with the activity as lifecycle
 * owner, and passes each emitted state to the subclass's updateUi.
 */
package com.ixvavex.common_ui.arch

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * BaseActivity to be used by all Activities
 */
abstract class ClipSDKBaseActivity<UI : UiState, VM : ScopedViewModel<UI>> : AppCompatActivity() {

    abstract val viewModel: VM

    abstract fun updateUi(state: UiState)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.uiState.observe(this) { updateUi(it) }
    }
}
