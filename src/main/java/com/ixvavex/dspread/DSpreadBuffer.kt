/*
 * Receives every callback from the QPOS reader SDK and routes it to one of two handlers. Card and
 * payment flow events go to the Dspread.Transaction: waiting for a card, PIN, amount, app
 * selection, online processing and results. Link and device management events go to the
 * Dspread.Connection: Bluetooth bonding, scanning, connect and disconnect, device data, EMV
 * updates and sleep or shutdown results. connect must supply both handlers before the SDK fires
 * any forwarded callback, or the lateinit fields throw. Callbacks with no handler only call
 * info(this).
 */
package com.ixvavex.dspread

import android.bluetooth.BluetoothDevice
import com.dspread.xpos.QPOSService
import com.ixvavex.common.extensions.info
import com.ixvavex.common.extensions.uiThread
import java.util.HashMap
import java.util.Hashtable
import java.util.LinkedHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DSpreadBuffer : QPOSService.QPOSServiceListener {

    /**
     * Target for all card-flow callbacks; reading it before connect throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var transaction: Dspread.Transaction
    /**
     * Target for all link and device callbacks; like transaction, it is unset until connect runs.
     */
    private lateinit var connection: Dspread.Connection

    /**
     * Stores both handlers. Calling it again replaces them, so any later callback goes to the new
     * pair.
     */
    fun connect(transaction: Dspread.Transaction, connection: Dspread.Connection) {
        this.transaction = transaction
        this.connection = connection
    }

    /**
     * The reader waiting on the user is reported to the transaction as waiting for a card.
     */
    override fun onRequestWaitingUser() = transaction.onWaitingForCard()

    /**
     * Both handlers hear the error, connection first. If connection.onError throws, the
     * transaction is never told. also keeps the connection call's result as the return value.
     */
    override fun onError(error: QPOSService.Error?) = connection.onError(error).also { transaction.onError(error) }
    /**
     * Cancellation is only logged; neither handler learns of it.
     */
    override fun onTradeCancelled() = info(this)
    /**
     * The trade result and its decoded key/value data are passed on unchanged, nulls included.
     */
    override fun onDoTradeResult(doTradeResult: QPOSService.DoTradeResult?, decodeData: Hashtable<String, String>?) = transaction.onDoTradeResult(doTradeResult, decodeData)
    override fun onRequestSelectEmvApp(appList: ArrayList<String>?) = transaction.onRequestSelectEmvApp(appList)
    override fun onRequestSetPin() = transaction.onRequestSetPin()

    override fun onBluetoothBondFailed() = connection.onBluetoothBondFailed()
    override fun onBluetoothBonded() = connection.onBluetoothBonded()
    override fun onBluetoothBonding() = connection.onBluetoothBonding()
    override fun onBluetoothBondTimeout() = connection.onBluetoothBondTimeout()
    /**
     * The end of a device scan is a link event, so it goes to the connection.
     */
    override fun onRequestDeviceScanFinished() = connection.onRequestDeviceScanFinished()

    /**
     * The SDK's request for the terminal time is answered by the transaction handler.
     */
    override fun onRequestTime() = transaction.onRequestTerminalTime()
    /**
     * Every display message is printed first; the when block then runs inside also. Only three
     * messages lead to a call, and all others are printed and dropped.
     */
    override fun onRequestDisplay(displayMsg: QPOSService.Display?) = println("onRequestDisplay: $displayMsg").also {
        when (displayMsg) {
            // A terminated display is turned into a request to end the transaction.
            QPOSService.Display.TRANSACTION_TERMINATED -> {
                transaction.onRequestTerminateTransaction()
            }
            // Both PIN-entry displays reach onRequestSetPin, the same method the SDK's direct PIN
            // request calls. The transaction can therefore get that call from either path.
            QPOSService.Display.INPUT_PIN_ING,
            QPOSService.Display.INPUT_OFFLINE_PIN_ONLY -> {
                transaction.onRequestSetPin()
            }
            else -> {}
        }
    }

    override fun onRequestDevice() = info(this)
    /**
     * A missing reader maps to onDeviceNotDetected, while the unbonded variant below is only
     * logged.
     */
    override fun onRequestNoQposDetected() = connection.onDeviceNotDetected()
    override fun onRequestNoQposDetectedUnbond() = info(this)
    // onDeviceConnected suspends, so it runs in a coroutine on the UI thread
    override fun onRequestQposConnected() {
        // Each call builds a new scope on uiThread, so this callback returns before
        // onDeviceConnected has finished.
        CoroutineScope(uiThread).launch {
            connection.onDeviceConnected()
        }
    }
    /**
     * Disconnect is forwarded directly, with no coroutine, so it runs on the SDK's calling thread.
     */
    override fun onRequestQposDisconnected() = connection.onDeviceDisconnected()

    /**
     * The found device is forwarded even when it is null.
     */
    override fun onDeviceFound(device: BluetoothDevice?) {
        connection.onDeviceFound(device)
    }

    override fun onRequestFinalConfirm() = transaction.onRequestFinalConfirm()

    /**
     * The final outcome of the transaction goes to the transaction handler.
     */
    override fun onRequestTransactionResult(transactionResult: QPOSService.TransactionResult?) = transaction.onRequestTransactionResult(transactionResult)
    override fun onRequestTransactionLog(tlv: String?) = info(this)
    /**
     * Batch TLV data goes to the transaction handler, but the transaction log TLV above it is only
     * logged.
     */
    override fun onRequestBatchData(tlv: String?) = transaction.onRequestBatchData(tlv)
    override fun onSetPosBlePinCode(result: Boolean) = info(this)
    override fun onSetBuzzerResult(result: Boolean) = info(this)
    override fun onEmvICCExceptionData(tlv: String?) = transaction.onEmvICCExceptionData(tlv)
    /**
     * The SDK's question about server connectivity is answered by the transaction handler.
     */
    override fun onRequestIsServerConnected() = transaction.onRequestIsServerConnected()
    override fun onPinKey_TDES_Result(result: String?) = info(this)
    override fun onGetKeyCheckValue(keyCheckValues: MutableList<String>?) = info(this)
    override fun onReturnGetPinResult(result: Hashtable<String, String>?) = info(this)
    /**
     * The reader's ID data goes to the connection, like the info and KSN tables below.
     */
    override fun onQposIdResult(posId: Hashtable<String, String>?) = connection.onReturnQposId(posId)
    override fun onQposIsCardExist(cardIsExist: Boolean) = info(this)
    override fun onQposIsCardExistInOnlineProcess(cardIsExist: Boolean) = info(this)
    override fun onRequestSetAmount() = transaction.onRequestSetAmount()
    override fun onQposInfoResult(posInfoData: Hashtable<String, String>?) = connection.onReturnQposInfo(posInfoData)
    override fun onQposKsnResult(posKsnData: Hashtable<String, String>?) = connection.onReturnQposKsn(posKsnData)
    /**
     * Returns Unit without logging. It is the only callback that neither forwards nor calls info.
     */
    override fun onGetPosComm(mod: Int, amount: String?, posId: String?) = Unit
    override fun onGetCardNoResult(cardNo: String?) = info(this)
    override fun onGetDevicePubKey(devicePubKey: String?) = info(this)
    override fun onReturnCustomConfigResult(isSuccess: Boolean, result: String?) = info(this)
    /**
     * The online-processing TLV is handed to the transaction, which holds the server exchange for
     * the card.
     */
    override fun onRequestOnlineProcess(tlv: String?) = transaction.onRequestOnlineProcess(tlv)
    /**
     * The reversal TLV also goes to the transaction handler.
     */
    override fun onReturnReversalData(tlv: String?) = transaction.onReturnReversalData(tlv)
    override fun onGetInputAmountResult(success: Boolean, amount: String?) = info(this)
    /**
     * The result of the EMV config update goes to the connection. The RID update result on the
     * next line is only logged.
     */
    override fun onReturnUpdateEMVResult(result: Boolean) = connection.onReturnUpdateEMVResult(result)
    override fun onReturnUpdateEMVRIDResult(result: Boolean) = info(this)
    /**
     * The AID list read back from the reader goes to the connection as onAIDListRead.
     */
    override fun onReturnGetEMVListResult(aidList: String?) = connection.onAIDListRead(aidList)
    override fun onReturnApduResult(success: Boolean, apduResp: String?, len: Int) = info(this)
    override fun onReturnPowerOffIccResult(success: Boolean) = info(this)
    override fun onReturnPowerOnIccResult(success: Boolean, ksn: String?, atr: String?, atrLen: Int) = info(this)
    override fun onGetSleepModeTime(time: String?) = info(this)
    /**
     * The shutdown time is forwarded to the connection, while the sleep-mode time above is only
     * logged.
     */
    override fun onGetShutDownTime(time: String?) = connection.onGetShutDownTime(time)
    override fun onRequestUpdateKey(updateInfo: String?) = info(this)
    override fun onReturnSetMasterKeyResult(isSuccess: Boolean) = info(this)
    override fun onReturnPowerOnNFCResult(success: Boolean, ksn: String?, atr: String?, atrLen: Int) = info(this)
    override fun onBluetoothBoardStateResult(success: Boolean) = info(this)
    override fun onSearchMifareCardResult(cardType: Hashtable<String, String>?) = info(this)
    override fun onBatchReadMifareCardResult(error: String?, card: Hashtable<String, MutableList<String>>?) = info(this)
    override fun onReadMifareCardResult(msg: Hashtable<String, String>?) = info(this)
    override fun onSetSleepModeTime(result: Boolean) = info(this)
    override fun onReturnUpdateIPEKResult(result: Boolean) = info(this)
    override fun onQposGenerateSessionKeysResult(keys: Hashtable<String, String>?) = info(this)
    override fun onSetBuzzerTimeResult(success: Boolean) = info(this)
    override fun onSetBuzzerStatusResult(success: Boolean) = info(this)
    override fun onQposDoGetTradeLogNum(tlvLog: String?) = info(this)
    override fun onGetBuzzerStatusResult(status: String?) = info(this)
    override fun onReturnPowerOffNFCResult(success: Boolean) = info(this)
    override fun onReturnNFCApduResult(success: Boolean, apduResp: String?, len: Int) = info(this)
    override fun onFinishMifareCardResult(p0: Boolean) = info(this)
    override fun onQposDoTradeLog(p0: Boolean) = info(this)
    override fun onQposDoGetTradeLog(p0: String?, p1: String?) = info(this)
    override fun onSetParamsResult(p0: Boolean, p1: Hashtable<String, Any>?) = info(this)
    override fun onUpdatePosFirmwareResult(p0: QPOSService.UpdateInformationResult?) = info(this)
    override fun onVerifyMifareCardResult(p0: Boolean) = info(this)
    override fun writeMifareULData(p0: String?) = info(this)
    override fun verifyMifareULData(p0: Hashtable<String, String>?) = info(this)
    override fun onLcdShowCustomDisplay(p0: Boolean) = info(this)
    override fun getMifareFastReadData(p0: Hashtable<String, String>?) = info(this)
    override fun getMifareReadData(p0: Hashtable<String, String>?) = info(this)
    override fun getMifareCardVersion(p0: Hashtable<String, String>?) = info(this)
    override fun onReturnDownloadRsaPublicKey(p0: HashMap<String, String>?) = info(this)
    override fun onReturnRSAResult(p0: String?) = info(this)
    override fun onReturniccCashBack(p0: Hashtable<String, String>?) = info(this)
    override fun onWriteMifareCardResult(p0: Boolean) = info(this)
    override fun onQposDoSetRsaPublicKey(p0: Boolean) = info(this)
    override fun transferMifareData(p0: String?) = info(this)
    override fun onRequestUpdateWorkKeyResult(p0: QPOSService.UpdateInformationResult?) = info(this)
    override fun onReturnSetAESResult(p0: Boolean, p1: String?) = info(this)
    override fun onReturnSignature(p0: Boolean, p1: String?) = info(this)
    override fun onCbcMacResult(p0: String?) = info(this)
    override fun onReadBusinessCardResult(p0: Boolean, p1: String?) = info(this)
    override fun onWriteBusinessCardResult(p0: Boolean) = info(this)
    override fun onBatchWriteMifareCardResult(p0: String, p1: Hashtable<String, List<String>>) = info(this)
    override fun onEncryptData(p0: String?) = info(this)
    override fun onUpdateMasterKeyResult(p0: Boolean, p1: Hashtable<String, String>?) = info(this)
    override fun onWaitingforData(p0: String?) = info(this)
    override fun onAddKey(p0: Boolean) = info(this)
    /**
     * Apart from this sleep-time result, which goes to the connection, every callback from
     * onRequestUpdateKey to the end only calls info(this).
     */
    override fun onReturnSetSleepTimeResult(p0: Boolean) = connection.onReturnSetSleepTimeResult(p0)
    override fun onRequestSignatureResult(p0: ByteArray?) = info(this)
    override fun onRequestCalculateMac(p0: String?) = info(this)
    override fun onReturnConverEncryptedBlockFormat(p0: String?) = info(this)
    override fun onReturnAESTransmissonKeyResult(p0: Boolean, p1: String?) = info(this)
    override fun onReturnBatchSendAPDUResult(p0: LinkedHashMap<Int, String>?) = info(this)
    override fun onReturnGetQuickEmvResult(p0: Boolean) = info(this)
    override fun onConfirmAmountResult(p0: Boolean) = info(this)
    override fun onOperateMifareCardResult(p0: Hashtable<String, String>?) = info(this)
    override fun onSetManagementKey(p0: Boolean) = info(this)
}
