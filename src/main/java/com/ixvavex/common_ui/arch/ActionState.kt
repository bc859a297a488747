package com.ixvavex.common_ui.arch

/**
 * To indicate actions that should only be performed once.
 */
interface ActionState
