/*
 * Bridges a QPOSService card reader to a PaymentReaderProcessor: it receives the reader's
 * callbacks, turns card data into card objects, and forwards results and errors to the processor.
 * A trade starts with startWaitingForCard. onDoTradeResult then sends swipe, chip and tap reads to
 * their handlers. For chip reads, startEmvTransaction runs the EMV flow, and the reader calls back
 * with online, batch, reversal and result data. Tag values are read from the reader where possible
 * and otherwise taken from TLV batch strings. The processor must be set through connect before any
 * callback arrives, and isCtlsTransaction selects the contact or contactless interface for every
 * tag read.
 */
package com.ixvavex.dspread

import android.util.Log
import com.dspread.xpos.QPOSService
import com.ixvavex.common.extensions.bgThread
import com.ixvavex.common.extensions.currencyDecimalStrippedString
import com.ixvavex.common.extensions.uiThread
import com.ixvavex.payments.models.payment.internal.CurrencyCode
import com.ixvavex.payments.models.payment.internal.PaymentInfo
import com.ixvavex.payments.models.payment.internal.cards.EMVCard
import com.ixvavex.payments.models.payment.internal.cards.NFCEmvCard
import com.ixvavex.payments.models.payment.internal.cards.NFCSwipeCard
import com.ixvavex.payments.models.payment.internal.cards.SwipeCard
import com.ixvavex.payments.processor.PaymentReaderProcessor
import com.ixvavex.terminal.TerminalError
import com.ixvavex.terminal.models.ReaderInfo
import com.ixvavex.terminal.reader.ReaderTransactor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Hashtable

/**
 * Implements both the reader-side callbacks and the ReaderTransactor commands, so one instance
 * both drives and listens to the same service.
 */
class DspreadTransactor(internal val service: QPOSService) : Dspread.Transaction, ReaderTransactor {
    /**
     * A lateinit property: if a callback or command reads it before connect is called, Kotlin
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var processor: PaymentReaderProcessor
    /**
     * Produces the 14-digit year-to-second string that onRequestTerminalTime sends to the reader.
     */
    private val formatter = SimpleDateFormat("yyyyMMddHHmmss")
    private var currencyCode = CurrencyCode.MX
    /**
     * Becomes true only on an NFC_ONLINE trade result and is reset in startWaitingForCard. getTag
     * uses it to choose interface 1 (contactless) or 0 (contact).
     */
    private var isCtlsTransaction = false
    /**
     * Set through setCtlsSupport. Tap mode is offered only when this flag and doesSupportCtls are
     * both true.
     */
    private var isCtlsEnabled: Boolean = true

    /**
     * Returns false when DspreadConnector.clipPosID is null, because null == true is false.
     */
    private fun doesSupportCtls(): Boolean {
        return DspreadConnector.clipPosID?.startsWith(ReaderInfo.PREFIX_CLIP_STANDARD_READER_V2) == true
    }

    fun connect(processor: PaymentReaderProcessor) {
        this.processor = processor
    }

    /**
     * A missing map becomes an empty Hashtable, so SwipeCard is always built. A chip card is
     * rejected with ProcessAsChip before any payment info is reported.
     */
    private fun handleSwipeCardData(data: Hashtable<String, String>?) {
        val card = SwipeCard(data ?: Hashtable())
        if (card.isChipCard) {
            processor.onCardError(TerminalError.Card.ProcessAsChip)
            return
        }
        val binNumber = getBinNumber(card.cardNumber)
        processor.onPaymentInfoReceived(PaymentInfo.swipe)
        processor.onCardReceived(card, null, binNumber)
    }

    private fun handleEmvCardData(data: Hashtable<String, String>?) {
        processor.onPaymentInfoReceived(PaymentInfo.emv)
        processor.onEmvInitiated()
    }

    /**
     * Amex cards on readers with contactless support are judged by one character of the reader's
     * tag 82 value. All other cards are judged by whether the batch TLV ends in "00". If the Amex
     * read returns no tlv, the result is false.
     */
    private fun isNfcEmv(tlv: String): Boolean {
        if (doesSupportCtls() && checkIfAmex()) {
            // Amex: decide from the first AIP byte's high nibble
            service.getICCTagNew(
                QPOSService.EncryptType.PLAINTEXT,
                0,
                1,
                DspreadTransactor.AIP_TAG
            )["tlv"]?.let {
                // Matches a hex digit 8 through F, meaning the top bit of that nibble is set.
                return (('8'..'9').contains(it[6]) || ('A'..'F').contains(it[6]))
            }
        } else {
            tlv.takeLast(2).let { return it == "00" }
        }
        return false
    }

    /**
     * Reads the reader's nfcBatchData instead of the data argument to decide the card kind. A
     * missing tlv ends the trade with InfoError.
     */
    private fun handleNFCCardData(data: Hashtable<String, String>?, isOffline: Boolean) {

        val tlv = service.nfcBatchData["tlv"]
        if (tlv == null) {
            processor.onTransactionError(TerminalError.Transaction.InfoError)
            return
        }

        if (isNfcEmv(tlv)) {
            processor.onPaymentInfoReceived(PaymentInfo.nfc_emv)
            processor.onNfcInitiated()
        } else {
            // For a non-EMV tap, the card is built from the callback data and handed over at once
            // with a null AID, and the transaction flow starts here.
            val card = NFCSwipeCard(data ?: Hashtable())
            processor.onPaymentInfoReceived(PaymentInfo.nfc_swipe)
            val binNumber = getBinNumber(card.cardNumber)
            processor.onCardReceived(card, null, binNumber)
            processor.startTransactionFlow()
        }
    }

    /**
     * Restarts the trade with doTrade(30) from a coroutine on uiThread. The
     * MissingTrackInformation error is sent from the calling thread without waiting for that
     * coroutine.
     */
    private fun handleBadSwipe() {
        CoroutineScope(uiThread).launch {
            CoroutineScope(bgThread).launch {
                delay(1500)
            }
            service.doTrade(30)
        }
        processor.onCardError(TerminalError.Card.MissingTrackInformation)
    }

    /**
     * Also calls isPin, so reading the CVM result can notify the processor that a PIN is needed.
     */
    private fun getCVMResult(tlv: String? = null): String? {
        val tempTLV = checkForEmptyTag(getTag(CVM_RESULT_TAG, isCtlsTransaction)?.get("tlv"), tlv, CVM_RESULT_TAG)
        isPin(tempTLV)
        return tempTLV
    }

    private fun getAID(tlv: String? = null): String {
        return checkForEmptyTag(getTag(APP_ID_TAG, isCtlsTransaction)?.get("tlv"), tlv, APP_ID_TAG)
    }

    /**
     * Example: "9F3403420300" becomes "420300" once CVM_RES_LEN_TAG is removed. Its first two
     * characters, "42", are in the list, so onRequestSetPin runs. A null value does nothing.
     */
    private fun isPin(cvmResultValue: String?) {
        cvmResultValue?.let {
            val cvmValue = it.replace(CVM_RES_LEN_TAG, "").take(2)
            if (cvmValue == "01" ||
                cvmValue == "02" ||
                cvmValue == "03" ||
                cvmValue == "04" ||
                cvmValue == "05" ||
                cvmValue == "41" ||
                cvmValue == "42" ||
                cvmValue == "43" ||
                cvmValue == "44" ||
                cvmValue == "45"
            ) {
                onRequestSetPin()
            }
        }
    }

    private fun checkIfAmex(): Boolean {
        return service.getICCTagNew(QPOSService.EncryptType.PLAINTEXT, 0, 1, APP_ID_TAG)["tlv"]?.contains(AMEX_IDENTIFIER) == true
    }

    fun setCtlsSupport(flag: Boolean) {
        isCtlsEnabled = flag
    }

    /**
     * Readers with contactless support use getICCTagNew with plaintext encryption; other readers
     * use getICCTag. Both receive the same interface index and tag.
     */
    private fun getTag(tag: String, isContactless: Boolean): Hashtable<String, String> {
        if (doesSupportCtls()) {
            return service.getICCTagNew(
                QPOSService.EncryptType.PLAINTEXT,
                if (isContactless) 1 else 0,
                1,
                tag
            )
        } else {
            return service.getICCTag(if (isContactless) 1 else 0, 1, tag)
        }
    }

    // A value starting with "00" is treated as empty and read from the batch data instead
    private fun checkForEmptyTag(tagToCheck: String?, tlv: String?, tag: String): String {
        // A value of six characters or fewer, such as "9F3400", is treated as too short and also
        // falls back.
        tagToCheck?.let {
            val tempTagToCheck = if (it.length > 6) it else null
            val value = tempTagToCheck?.replace(tag, "") ?: ""
            return if (tempTagToCheck == null || value.startsWith("00")) {
                getTlvFromBatchData(tlv, tag)
            } else {
                it
            }
        }
        return getTlvFromBatchData(tlv, tag)
    }

    /**
     * Example: for tag "9F34" in "...9F3403420300...", the length "03" gives 6 hex characters, and
     * the method returns "9F3403420300". A missing tag or a length that is not a number gives "".
     */
    private fun getTlvFromBatchData(tlv: String?, tag: String): String {
        tlv?.let { tlvData ->
            var startIndex = tlvData.indexOf(tag)
            if (startIndex < 0) {
                return ""
            }
            try {
                startIndex += tag.length
                val lengthLen = 2
                // The length digits are parsed as a decimal number and doubled to count hex
                // characters.
                val length = tlvData.substring(startIndex, startIndex + lengthLen)
                val strLength = length.toInt() * 2
                startIndex += lengthLen
                val value = tlvData.substring(startIndex, startIndex + strLength)
                return "$tag$length$value"
            } catch (e: NumberFormatException) {
                return ""
            }
        }
        return ""
    }

    /**
     * Example: "4111111111111111" gives "411111". A PAN of five characters or fewer, or null,
     * gives null.
     */
    private fun getBinNumber(panFromTlv: String?): String? {
        return panFromTlv?.let { tlv -> if (tlv.length > 5) tlv.substring(0).take(6) else null }
    }

    override fun onDoTradeResult(
        result: QPOSService.DoTradeResult?,
        data: Hashtable<String, String>?
    ) {
        // A null result and every result not matched below are reported as Card.InfoError.
        result?.let {
            when (it) {
                QPOSService.DoTradeResult.MCR -> handleSwipeCardData(data)
                QPOSService.DoTradeResult.ICC -> handleEmvCardData(data)
                QPOSService.DoTradeResult.NOT_ICC -> processor.onCardError(TerminalError.Card.NotChipCard)
                QPOSService.DoTradeResult.NFC_ONLINE -> {
                    // The flag is set before handling, so the contactless interface is used for
                    // all later tag reads in this trade.
                    isCtlsTransaction = true
                    handleNFCCardData(data, false)
                }
                QPOSService.DoTradeResult.NFC_OFFLINE -> {
                    handleNFCCardData(data, true)
                }
                QPOSService.DoTradeResult.NFC_DECLINED -> processor.onCardError(TerminalError.Card.CardDeclined)
                QPOSService.DoTradeResult.BAD_SWIPE -> handleBadSwipe()
                QPOSService.DoTradeResult.NO_RESPONSE -> processor.onCardError(TerminalError.Card.Timeout)
                QPOSService.DoTradeResult.NONE -> processor.onCardError(TerminalError.Card.InfoError)
                QPOSService.DoTradeResult.NO_UPDATE_WORK_KEY -> processor.onCardError(
                    TerminalError.Card.InfoError
                )
                else -> processor.onCardError(TerminalError.Card.InfoError)
            }
        } ?: run {
            processor.onCardError(TerminalError.Card.InfoError)
        }
    }

    override fun onRequestSetAmount() {
        // The amount goes to the reader as a string built by currencyDecimalStrippedString,
        // together with currencyCode and the GOODS transaction type.
        val amount = processor.paymentAmount.currencyDecimalStrippedString
        service.setAmount(
            amount,
            "",
            currencyCode.code,
            QPOSService.TransactionType.GOODS
        )
    }

    override fun onRequestOnlineProcess(tlv: String?) {
        tlv?.let {
            val binNumber = getBinNumber(processor.panFromTlv(it))
            // Called only for its side effect: a PIN-type CVM result triggers onCardRequiresPin
            // before the card is delivered.
            getCVMResult(it)
            val aid = getAID(it)
            val panFromTlv = processor.panFromTlv(it)
            processor.onCardReceived(EMVCard(it, panFromTlv), aid, binNumber)
        } ?: run { processor.onTransactionError(TerminalError.Transaction.InfoError) }
    }

    override fun onRequestBatchData(tlv: String?) {
        tlv?.let {
            processor.onEmvFullResultReceived(it)
        } ?: run { processor.onTransactionError(TerminalError.Transaction.InfoError) }
    }

    override fun onEmvICCExceptionData(tlv: String?) {
        // The cryptogram tag is read even when tlv is null. When tlv is present, the tag's tlv is
        // appended to it before forwarding.
        val cryptoTag = getTag(EMV_CRYPTO_TAG, isCtlsTransaction)
        tlv?.let {
            processor.onEmvFullResultReceived(it + (cryptoTag?.get("tlv") ?: ""))
        } ?: run { processor.onTransactionError(TerminalError.Transaction.InfoError) }
    }

    override fun onReturnReversalData(tlv: String?) {
        val cryptoTag = getTag(EMV_CRYPTO_TAG, isCtlsTransaction)
        tlv?.let {
            processor.onEmvFullResultReceived(it + (cryptoTag?.get("tlv") ?: ""))
        } ?: run { processor.onTransactionError(TerminalError.Transaction.InfoError) }
    }

    /**
     * Duplicates are removed first. Example: ["A","A"] becomes one entry, so index 0 is selected
     * automatically. A null list also selects index 0.
     */
    override fun onRequestSelectEmvApp(applications: ArrayList<String>?) {
        val uniqueApps = applications?.distinct() ?: listOf()
        if (uniqueApps.size > 1) {
            processor.onApplicationsRequested(uniqueApps)
        } else {
            selectCardApplicationIndex(0)
            processor.onApplicationSelected()
        }
    }

    override fun onRequestSetPin() {
        Log.i(
            "onRequestSetPin: ",
            "Callback onRequestSetPin called for PIN transaction after setting PIN."
        )
        processor.onCardRequiresPin()
    }

    override fun onRequestTerminalTime() {
        val currentTime = Calendar.getInstance()
        val timeInfo = formatter.format(currentTime.time)
        service.sendTime(timeInfo)
    }

    override fun onRequestIsServerConnected() {
        service.isServerConnected(true)
    }

    override fun onRequestFinalConfirm() {
        service.finalConfirm(true)
    }

    /**
     * The raw result name always goes to the processor first. After that, listed failures map to
     * card or transaction errors, and any other result adds nothing more.
     */
    override fun onRequestTransactionResult(transactionResult: QPOSService.TransactionResult?) {
        transactionResult?.let {
            processor.onEmvAbbreviatedResultReceived(it.name)
        }
        transactionResult?.let {
            when (it) {
                QPOSService.TransactionResult.DECLINED,
                QPOSService.TransactionResult.TERMINATED,
                QPOSService.TransactionResult.SELECT_APP_FAIL,
                QPOSService.TransactionResult.CAPK_FAIL,
                QPOSService.TransactionResult.DEVICE_ERROR,
                QPOSService.TransactionResult.CARD_NOT_SUPPORTED,
                QPOSService.TransactionResult.MISSING_MANDATORY_DATA,
                QPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS,
                QPOSService.TransactionResult.INVALID_ICC_DATA,
                QPOSService.TransactionResult.TRADE_LOG_FULL,
                QPOSService.TransactionResult.FALLBACK ->
                    processor.onCardError(TerminalError.Card.NotChipCard)
                QPOSService.TransactionResult.NOT_ICC,
                QPOSService.TransactionResult.NFC_TERMINATED ->
                    processor.onTransactionError(TerminalError.Transaction.CancelledByReader)
                QPOSService.TransactionResult.CARD_REMOVED,
                QPOSService.TransactionResult.TRANSACTION_NOT_ALLOWED_AMOUNT_EXCEED ->
                    processor.onTransactionError(TerminalError.Transaction.InfoError)
                QPOSService.TransactionResult.CANCEL ->
                    processor.onTransactionError(TerminalError.Transaction.CancelledByReader)
                else -> Unit
            }
        }
    }

    override fun onError(error: QPOSService.Error?) {
        // A command timeout reaches the processor as a reader timeout; any other error ends the
        // transaction as cancelled by the reader.
        if (error == QPOSService.Error.CMD_TIMEOUT) {
            processor.onReaderError(TerminalError.Reader.Timeout)
        } else {
            processor.onTransactionError(TerminalError.Transaction.CancelledByReader)
        }
        // Printed after the processor has been notified, so the log line comes after the error is
        // handled.
        println("onError: $error")
    }

    /**
     * Always reported as CancelledByReader, and logged afterwards.
     */
    override fun onRequestTerminateTransaction() {
        processor.onTransactionError(TerminalError.Transaction.CancelledByReader)
        Log.e(
            "DspreadTransactor",
            "onRequestTerminateTransaction -> TerminalError.Transaction.CancelledByReader"
        )
    }

    override fun onWaitingForCard() {
    }

    /**
     * Clears the contactless flag from any earlier trade before choosing the trade mode. Any
     * exception thrown while setting the mode or starting the card check is reported as
     * Card.Interrupted.
     */
    override fun startWaitingForCard() {
        isCtlsTransaction = false
        try {
            if (doesSupportCtls() && isCtlsEnabled) {
                service.setCardTradeMode(QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD)
            } else {
                service.setCardTradeMode(QPOSService.CardTradeMode.SWIPE_INSERT_CARD)
            }
            service.doCheckCard()
        } catch (e: Exception) {
            processor.onCardError(TerminalError.Card.Interrupted)
        }
    }

    override fun stopWaitingForCard() {
        service.resetPosStatus(true)
    }

    override fun startEmvTransaction() {
        onRequestSetAmount()
        service.doEmvApp(QPOSService.EmvOption.START)
    }

    /**
     * Sends the amount first, then builds an NFCEmvCard from the reader's batch tlv, with the AID
     * and BIN taken from that same string.
     */
    override fun startNfcTransaction() {
        onRequestSetAmount()
        val tlv = service.nfcBatchData["tlv"]
        if (tlv == null) {
            processor.onTransactionError(TerminalError.Transaction.InfoError)
            return
        }
        val binNumber = getBinNumber(processor.panFromTlv(tlv))
        val aid = getAID(tlv)
        val panFromTlv = processor.panFromTlv(tlv)
        processor.onCardReceived(NFCEmvCard(tlv, panFromTlv), aid, binNumber)
    }

    override fun processOnlineResult(result: String) {
        service.sendOnlineProcessResult(result)
    }

    override fun finishContactlessTransaction() {
        processor.onContactlessPaymentSuccess()
    }

    override fun selectCardApplicationIndex(index: Int) {
        service.selectEmvApp(index)
    }

    /**
     * Resets the reader status before cancelling the trade.
     */
    override fun cancelTransaction() {
        service.resetPosStatus(true)
        service.cancelTrade(false)
    }

    override val isChipInserted: Boolean
        get() = service.isCardExistInOnlineProcess(1)

    companion object {
        const val AMEX_IDENTIFIER = "A00000002501"
        const val EMV_CRYPTO_TAG = "9F27"
        const val APP_ID_TAG = "9F06"
        const val CVM_RESULT_TAG = "9F34"
        // The CVM result tag followed by its length byte "03". isPin removes it to reach the
        // value.
        const val CVM_RES_LEN_TAG = "9F3403"
        const val AIP_TAG = "82"
    }
}
