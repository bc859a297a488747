/*
 * Defines a location source whose getCurrentLocation publishes either a Location or a location
 * error into mutable LiveData.
 */
package com.ixvavex.payments.location

import androidx.lifecycle.MutableLiveData

import com.ixvavex.payments.models.Location
import com.ixvavex.payments.models.Result
import com.ixvavex.terminal.TerminalError

interface LocationProvider {
    var locationStatus: MutableLiveData<Result<Location, TerminalError.Location>>

    fun getCurrentLocation()
}
