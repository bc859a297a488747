package com.ixvavex.common_ui.arch

/**
 * Base interface for "view" models.
 * Basically any model passed through a LiveData object to interact with the UI.
 */
interface UiState
