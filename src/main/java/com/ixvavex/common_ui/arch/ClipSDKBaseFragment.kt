package com.ixvavex.common_ui.arch

import android.os.Bundle
import androidx.fragment.app.Fragment

/**
 * BaseFragment to be used by all fragments
 */
abstract class ClipSDKBaseFragment<UI : UiState, VM : ScopedViewModel<UI>>(layout: Int) :
    Fragment(layout) {

    abstract val viewModel: VM

    /**
     * Gets the general UiState, so implementations cast to their own UI type.
     */
    abstract fun updateUi(state: UiState)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment itself is the owner, not viewLifecycleOwner, so updates can arrive while no
        // view exists.
        viewModel.uiState.observe(this) { updateUi(it) }
    }
}
