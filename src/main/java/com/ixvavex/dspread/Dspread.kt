/*
 * Declares the callback contracts a QPOSService card-reader integration implements: Connection
 * covers discovery, Bluetooth bonding, connect and disconnect, and device queries, while
 * Transaction covers the card flow from waiting for a card through amount, application, PIN and
 * online steps to the final result.
 */
package com.ixvavex.dspread

import android.bluetooth.BluetoothDevice

import com.dspread.xpos.QPOSService

import java.util.ArrayList
import java.util.Hashtable

interface Dspread {
    interface Connection {
        //#region connection
        fun onDeviceFound(device: BluetoothDevice?)
        /**
         * The only suspend member, so whatever delivers the connect event must call it from a
         * coroutine, and the implementation may suspend before it returns.
         */
        suspend fun onDeviceConnected()
        fun onDeviceDisconnected()
        fun onError(error: QPOSService.Error?)
        fun onRequestDeviceScanFinished()
        fun onDeviceNotDetected()
        fun onBluetoothBondFailed()
        fun onBluetoothBondTimeout()
        fun onBluetoothBonding()
        fun onBluetoothBonded()
        fun onReturnQposInfo(result: Hashtable<String, String>?)
        fun onGetShutDownTime(shutdownTime: String?)
        fun onReturnUpdateEMVResult(succeeded: Boolean)
        fun onReturnSetSleepTimeResult(succeeded: Boolean)
        fun onReturnQposId(result: Hashtable<String, String>?)
        fun onAIDListRead(aids: String?)
        fun onReturnQposKsn(result: Hashtable<String, String>?)
        fun updateSleepMode(time: Int)
        //#endregion
    }

    interface Transaction {
        fun onReturnReversalData(tlv: String?)
        fun onRequestTransactionResult(transactionResult: QPOSService.TransactionResult?)
        fun onRequestBatchData(tlv: String?)
        fun onWaitingForCard()
        fun onRequestSetAmount()
        fun onRequestSelectEmvApp(applications: ArrayList<String>?)
        fun onRequestOnlineProcess(tlv: String?)
        fun onRequestTerminalTime()
        fun onRequestIsServerConnected()
        fun onRequestSetPin()
        fun onEmvICCExceptionData(tlv: String?)
        fun onRequestFinalConfirm()
        fun onRequestTerminateTransaction()
        /**
         * Has the same signature as Connection.onError, so a class implementing both interfaces
         * satisfies both with one override and cannot tell from the signature which flow raised
         * the error.
         */
        fun onError(error: QPOSService.Error?)
        /**
         * Both the result and the data table may be null, but the table's keys and values
         * are not.
         */
        fun onDoTradeResult(
            result: QPOSService.DoTradeResult?,
            data: Hashtable<String, String>?
        )
    }
}
