package com.ixvavex.paymentui.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens the dialer or the e-mail app; the context may be the Application, so each intent starts a
 * task of its own.
 */
class AndroidIntentLauncher(private val context: Context) : IntentLauncher {

    override fun launchCallIntent(phone: String) {
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun launchEmailIntent(email: String) {
        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
