package com.ixvavex.paymentui.views.settings

import androidx.lifecycle.LiveData
import com.ixvavex.common_ui.arch.ActionState
import com.ixvavex.common_ui.arch.ScopedViewModel
import kotlinx.coroutines.CoroutineDispatcher

/**
 * The settings screen's view model (its ActionSettings come with the settings job).
 */
class ClipSDKSettingsViewModel(uiDispatcher: CoroutineDispatcher) : ScopedViewModel<UISettings>(uiDispatcher) {

    override val uiState: LiveData<UISettings>
        get() = mUIState

    override fun dispatch(action: ActionState) = Unit
}
