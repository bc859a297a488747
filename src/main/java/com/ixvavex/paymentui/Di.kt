/*
 * Sets up the payment SDK's dependencies with Koin: two app-wide singletons, plus one view model
 * in the scope of each fragment or activity that shows it. Each view model factory fills its
 * constructor arguments by type through get(). Both modules are always installed together, through
 * one of two Application extensions: one starts Koin, and the other adds the modules to a running
 * instance.
 */
package com.ixvavex.paymentui

import android.app.Application
import android.content.Context
import com.ixvavex.paymentui.utils.AndroidIntentLauncher
import com.ixvavex.paymentui.utils.IntentLauncher
import com.ixvavex.paymentui.views.payment.ClipSDKPaymentProcessFragment
import com.ixvavex.paymentui.views.payment.ClipSDKPaymentProcessViewModel
import com.ixvavex.paymentui.views.receipt.ClipSDKSendReceiptFragment
import com.ixvavex.paymentui.views.receipt.ClipSDKSendReceiptViewModel
import com.ixvavex.paymentui.views.remotepayment.create.ClipSDKCreateRemotePaymentFragment
import com.ixvavex.paymentui.views.remotepayment.create.ClipSDKCreateRemotePaymentViewModel
import com.ixvavex.paymentui.views.remotepayment.send.ClipSDKSendRemotePaymentFragment
import com.ixvavex.paymentui.views.remotepayment.send.ClipSDKSendRemotePaymentViewModel
import com.ixvavex.paymentui.views.settings.ClipSDKSettingsActivity
import com.ixvavex.paymentui.views.settings.ClipSDKSettingsViewModel
import com.ixvavex.paymentui.views.signature.ClipSDKSignatureFragment
import com.ixvavex.paymentui.views.signature.ClipSDKSignatureViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import org.koin.dsl.module

val appModule = module {
    // Any component that asks for a CoroutineDispatcher gets the main-thread dispatcher.
    single<CoroutineDispatcher> { Dispatchers.Main }
    single<IntentLauncher> { AndroidIntentLauncher(androidContext()) }
}

private val scopesModule = module {
    scope<ClipSDKPaymentProcessFragment> {
        // The Context is a parameter the caller passes when injecting, not the application
        // context. The two get() calls fill the remaining arguments by type.
        viewModel { (context: Context) -> ClipSDKPaymentProcessViewModel(context, get(), get()) }
    }

    scope<ClipSDKSignatureFragment> {
        viewModel { ClipSDKSignatureViewModel(get()) }
    }

    scope<ClipSDKSendReceiptFragment> {
        viewModel { ClipSDKSendReceiptViewModel(get()) }
    }

    scope<ClipSDKCreateRemotePaymentFragment> {
        viewModel { ClipSDKCreateRemotePaymentViewModel(get()) }
    }

    scope<ClipSDKSendRemotePaymentFragment> {
        viewModel { ClipSDKSendRemotePaymentViewModel(get()) }
    }

    scope<ClipSDKSettingsActivity> {
        viewModel { ClipSDKSettingsViewModel(get()) }
    }
}

/**
 * Starts Koin with the payment SDK modules.
 */
fun Application.initPaymentSDK() {
    // Koin refuses a second start in the same process, so apps that already start Koin must use
    // initPaymentSDKWithKoinSupport instead.
    startKoin {
        androidLogger(level = Level.ERROR)
        androidContext(this@initPaymentSDK)
        modules(listOf(appModule, scopesModule))
    }
}

/**
 * This function should be used when the app is using koin already
 **/
fun Application.initPaymentSDKWithKoinSupport() {
    // This adds the modules to the global Koin instance, which must already be started.
    loadKoinModules(listOf(appModule, scopesModule))
}
