package com.ixvavex.common_ui.arch

import android.os.Bundle
import android.view.View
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
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The viewLifecycleOwner is the owner, so updates arrive only while a view exists and each
        // new view receives the current state.
        viewModel.uiState.observe(viewLifecycleOwner) { updateUi(it) }
    }
}
