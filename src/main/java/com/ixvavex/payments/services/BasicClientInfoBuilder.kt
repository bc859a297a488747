/*
 * Builds the Client sent with payments from the device DeviceManager returns for VendorDB's vendor
 * id, the optional hardware, and the consumer details' version, build number and bundle id;
 * lifecycle owners are passed on to the same DeviceManager.
 */
package com.ixvavex.payments.services

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.ixvavex.payments.managers.DeviceManager
import com.ixvavex.payments.models.TerminalConsumerDetails
import com.ixvavex.payments.services.requests.Application
import com.ixvavex.payments.services.requests.Client
import com.ixvavex.payments.storage.VendorDB
import com.ixvavex.terminal.models.ClipHardware
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Basic implementation of `ClientInfoBuilder`.
 * Gets device information and sets application version, build number and bundle id to client.
 */
internal class BasicClientInfoBuilder : ClientInfoBuilder, KoinComponent {
    /**
     * Context is unused; the vendor id and the device are read anew on each call.
     */
    override fun buildClient(context: Context, consumerDetails: TerminalConsumerDetails, hardware: ClipHardware?): Client =
        Client(deviceManager.getDevice(vendorDb.vendorId), hardware, Application(consumerDetails.version, consumerDetails.buildNumber, consumerDetails.bundleId))

    /**
     * Both dependencies resolve lazily from Koin on first use, so Koin must be started before
     * either method runs.
     */
    private val vendorDb: VendorDB by inject()
    private val deviceManager: DeviceManager by inject()

    override fun registerLifecycleOwner(lifecycleOwner: LifecycleOwner) = deviceManager.registerLifecycleOwner(lifecycleOwner)

}
