package com.ixvavex.paymentui.client

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.ixvavex.payments.models.CardBin
import com.ixvavex.payments.models.RestrictionType
import com.ixvavex.paymentui.Clip
import com.ixvavex.paymentui.Environment
import com.ixvavex.paymentui.initPaymentSDK
import com.ixvavex.paymentui.initPaymentSDKWithKoinSupport
import com.ixvavex.paymentui.models.ClipPayment
import com.ixvavex.paymentui.views.ClipSDKPaymentActivity
import com.ixvavex.paymentui.views.remotepayment.ClipSDKRemotePaymentActivity
import com.ixvavex.paymentui.views.settings.ClipSDKSettingsActivity
import com.ixvavex.terminal.reader.ConnectionState
import com.ixvavex.terminal.reader.ReaderApi
import java.math.BigDecimal
import kotlin.jvm.JvmStatic

/**
 * Public entry-point for ClipSDK.
 * It acts as an abstraction between ClipSDK Core and the different commerce SDKs.
 *
 * #Initialization
 * Before any payment is made, ClipSDK has to be initialized using either [ClipApi.init] or [ClipApi.initWithKoinSupport].
 */
object ClipApi {
    /**
     * Initializes the ClipSDK by setting the configuration properties according to the commerce sdk.
     *
     * This initiates parts of the app with a environment where ClipSDK can support different commerce use cases.
     * Use this variant if the host app already uses Koin as dependency injection.
     *
     * @param application Host application
     * @param reader Card reader used to take payments
     */
    fun <T: ConnectionState> initWithKoinSupport(application: Application, reader: ReaderApi<T>) {
        /*
         * This injects all ClipSDK Core dependencies
         */
        application.initPaymentSDKWithKoinSupport()
        /*
         * Here we inject UI/Commerce specific dependencies
         */
        Clip.initialize(
            application,
            reader,
            Environment.PRODUCTION
        )
    }

    @JvmStatic
    @Throws(Throwable::class)
    fun <T: ConnectionState> init(application: Application, reader: ReaderApi<T>) {
        /*
         * This injects all ClipSDK Core dependencies
         */
        application.initPaymentSDK()
        /*
         * Here we inject UI/Commerce specific dependencies
         */
        Clip.initialize(
            application,
            reader,
            Environment.PRODUCTION
        )
    }

    /**
     * (optional) Functions for Login
     */

    /**
     * Login to use the ClipSDK. Use this when a user enters their credentials and presses "Login from your
     * Clip account". The user must have an activated Clip account in any Clip product.
     *
     * @param email String Email address from user's Clip account
     * @param password String  Password from user's Clip account
     * @param loginListener com.ixvavex.paymentui.client.LoginListener
     */
    @JvmStatic
    fun login(email: String, password: String, loginListener: LoginListener) =
        Clip.login(email, password, loginListener)

    /**
     * (Required) Functions to initiate payment
     */

    /**
     * Launches a Activity to take card payment.
     *
     * @param activity Calling activity
     * @param payment Payment object, see ClipPayment class for more information
     * @param requestCode Request code to return same result on activity launched
     */
    @JvmStatic
    fun launchPaymentActivity(activity: Activity, payment: ClipPayment, requestCode: Int) {
        // The payment travels as an Intent extra, so ClipPayment must be a type putExtra accepts
        // (Parcelable or Serializable). The key string must match the one used to read it back.
        val intent = Intent(activity, ClipSDKPaymentActivity::class.java)
        intent.putExtra("clip_payment_object_key", payment)
        // The outcome is delivered to the calling activity's onActivityResult under this same
        // requestCode.
        activity.startActivityForResult(
            intent,
            requestCode
        )
    }

    /**
     * Launches a Activity to take a remote payment.
     *
     * @param activity Calling activity
     * @param amount Remote payment amount, Big decimal representing the payment amount
     * @param requestCode Request code to return same result on activity launched
     */
    @JvmStatic
    fun launchRemotePaymentActivity(activity: Activity, amount: BigDecimal, requestCode: Int) {
        // BigDecimal goes through putExtra's Serializable overload, so the exact amount and scale
        // are kept, with no rounding through a double.
        val intent = Intent(activity, ClipSDKRemotePaymentActivity::class.java).apply {
            putExtra(
                "clip_remote_payment_amount_key",
                amount
            )
        }
        activity.startActivityForResult(
            intent,
            requestCode
        )
    }

    /**
     * (optional) Functions to launch In App setting activity
     */
    /**
     * Launches a Activity to show all ClipSDK settings.
     *
     * @param activity Calling activity
     * @param loginEnabled Enable login option in settings
     * @param logoutEnabled Enable logout option in settings
     * @param requestCode Request code to return same result on activity launched
     */
    @JvmStatic
    fun showSettingsActivity(
        activity: Activity,
        loginEnabled: Boolean,
        logoutEnabled: Boolean,
        requestCode: Int
    ) {
        // Both flags are always sent, so the settings screen gets an explicit value for each.
        val intent = Intent(activity, ClipSDKSettingsActivity::class.java)
        intent.putExtra(
            "settings_login_enabled",
            loginEnabled
        )
        intent.putExtra(
            "settings_logout_enabled",
            logoutEnabled
        )
        activity.startActivityForResult(
            intent,
            requestCode
        )
    }

    /**
     * Set the type of allowed card to process based on BIN
     *
     * @param restrictionType Restriction type to apply
     * @param restrictionList Cards bins to set
     */
    @JvmStatic
    fun setCardBinRestriction(
        restrictionType: RestrictionType,
        restrictionList: List<CardBin>
    ) = Clip.setCardBinRestriction(restrictionType, restrictionList)

}
