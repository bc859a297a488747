/*
 * Routes system back presses to a lambda while the fragment's lifecycle is active.
 */
package com.ixvavex.paymentui.extensions

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment

fun Fragment.addOnBackPressedListener(onBack: () -> Unit) = requireActivity().onBackPressedDispatcher.addCallback(this,
    object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            onBack.invoke()
        }
    })
