/*
 * Builds every ViewModel by calling creator, ignoring modelClass and casting the result to the
 * requested type.
 */
package com.ixvavex.core_ui.arch

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class BaseViewModelFactory<T>(val creator: () -> T) : ViewModelProvider.Factory {
    override fun <VM : ViewModel> create(modelClass: Class<VM>): VM = creator() as VM
}
