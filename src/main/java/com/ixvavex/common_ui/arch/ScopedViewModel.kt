package com.ixvavex.common_ui.arch

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineDispatcher

/**
 * A view model with a coroutine scope on [uiDispatcher] (cancelled when cleared) that publishes its
 * UI states through [uiState] and takes actions through [dispatch].
 */
abstract class ScopedViewModel<UI : UiState>(uiDispatcher: CoroutineDispatcher) : ViewModel(),
    Scope by Scope.Impl(uiDispatcher) {

    protected val mUIState = MutableLiveData<UI>()

    abstract val uiState: LiveData<UI>

    abstract fun dispatch(action: ActionState)

    init {
        initScope()
    }

    /**
     * Publishes [state] to the observers; call it on the main thread.
     */
    fun consume(state: UI) {
        mUIState.value = state
    }

    override fun onCleared() {
        destroyScope()
        super.onCleared()
    }
}
