/*
 * Hosts the remote-payment navigation flow. onCreate copies the amount extra from the launching
 * intent into the nav graph's start arguments. Session request results are forwarded to the
 * fragment currently shown, and stopping the activity resets the session status.
 */
package com.ixvavex.paymentui.views.remotepayment

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.customview.widget.Openable
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.ui.NavigationUI

import com.ixvavex.paymentui.Clip
import com.ixvavex.paymentui.PaymentUIConstants
import com.ixvavex.paymentui.R
import com.ixvavex.paymentui.utils.AuthStatus

class ClipSDKRemotePaymentActivity : AppCompatActivity() {

    private lateinit var navController: NavController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.clip_sdk_activity_remote_payment)
        // The same key is used to read the intent extra and to write the argument, so the start
        // destination reads it under that name.
        val startBundle = Bundle().apply {
            putSerializable(
                "clip_remote_payment_amount_key",
                intent.getSerializableExtra("clip_remote_payment_amount_key")
            )
        }
        navController = Navigation.findNavController(this, R.id.fragment)
       // Setting the existing graph again with startBundle is what hands the amount to the start
       // destination.
       navController.setGraph(navController.graph, startBundle)
    }

    /**
     * No Openable is passed, so Up only pops the back stack and never opens a drawer.
     */
    override fun onSupportNavigateUp(): Boolean = NavigationUI.navigateUp(navController, null as Openable?)


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
       when (requestCode){
           PaymentUIConstants.REQUEST_CODE_SESSION -> {
               val fragment =
                   supportFragmentManager.findFragmentById(R.id.fragment)
               // The nav host's first child fragment is the visible destination. The !! throws if
               // R.id.fragment is not found, and when there is no child the result is dropped.
               fragment!!.childFragmentManager.fragments.firstOrNull()
                   ?.onActivityResult(requestCode, resultCode, data)
           } else -> super.onActivityResult(requestCode, resultCode, data)
       }
    }

    override fun onStop() {
        // onStop runs whenever the activity stops being visible, so the status is set to None each
        // time.
        Clip.updateSessionStatus(AuthStatus.None)
        super.onStop()
    }
}
