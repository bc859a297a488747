/*
 * Gathers the values that describe how an operation ended: two integer outcome values, string keys
 * for result entries, and error enums grouped by category. Every error enum implements ClipError,
 * so a caller can read a numeric code and a dotted fullName from any entry without knowing its
 * category. Categories that also implement the Transaction marker can be handled together as one
 * type. Each category keeps its codes in its own block, such as 2000x for Session and 1300x for
 * PaymentHistory, so no number is shared by two entries. SubStatusCode stands apart and carries a
 * message for the user instead of a code.
 */
package com.ixvavex.common

/**
 * Result keys, status values and error codes for operation results.
 */
object StatusCode {
    /**
     * Represents the success case of a fallible operation.
     */
    const val SUCCESSFUL: Int = -1

    /**
     * Represents the failure case of a fallible operation.
     */
    const val FAILURE: Int = 0
    /**
     * The keys are plain string constants with a shared prefix, so any reader of a result must
     * look entries up with these exact values.
     */
    const val RESULT_CODE = "clip_result_code"
    const val RESULT_PAYMENT_DATA = "clip_payment_data"
    const val RESULT_REMOTE_PAYMENT_DATA = "clip_remote_payment_data"
    const val RESULT_ERROR = "clip_result_error"
    const val RESULT_ERROR_MESSAGE = "clip_result_error_message"
    const val RESULT_ERROR_DESC = "clip_result_error_desc"
    private const val GENERIC_SUB_STATUS_MESSAGE =
        "The card has been declined and the transaction has not been completed. " +
            "Ask to your client to try with other card or to contact the bank."

    /**
     * Common face of every error category: code is unique across all the categories below, and
     * fullName puts the category path in front of the entry name.
     */
    interface ClipError {
        val code: Int
        val fullName: String
    }

    /**
     * The getter rebuilds fullName from the enum name on each read, so CONNECTION_ERROR has code
     * 10001 and fullName "ServiceRequest.CONNECTION_ERROR".
     */
    enum class ServiceRequest(override val code: Int) : ClipError {
        CONNECTION_ERROR(10001);

        @Suppress("EnumWrapping")
        override val fullName: String
            get() = "ServiceRequest.$name"
    }

    /**
     * Session codes run from 20001 to 20003 in declaration order.
     */
    enum class Session(override val code: Int) : ClipError {
        ALREADY_SIGNED_OUT(20001),
        BAD_CREDENTIALS(20002),
        INVALID_ACCESS_TOKEN(20003);

        @Suppress("EnumWrapping")
        override val fullName: String
            get() = "Session.$name"
    }

    /**
     * Connection codes run from 30001 to 30006, one per entry.
     */
    enum class Connection(override val code: Int) : ClipError {
        BLUETOOTH_UNAVAILABLE(30001),
        BLUETOOTH_MISSING_PERMISSIONS(30002),
        DEVICE_CONNECTION_LOST(30003),
        DEVICE_FAILED_TO_CONNECT(30004),
        NO_DEVICES_FOUND(30005),
        NO_READER_DETECTED(30006);

        @Suppress("EnumWrapping")
        override val fullName: String
            get() = "Connection.$name"
    }

    /**
     * Marker interface; it lets callers treat any transaction-related error category as one type
     * of ClipError.
     */
    interface Transaction : ClipError

    /**
     * Each Transaction category puts "Transaction." before its own label, so LIMIT_EXCEEDED has
     * the fullName "Transaction.LimitCheck.LIMIT_EXCEEDED".
     */
    enum class LimitCheck(override val code: Int) : ClipError,
        Transaction {
        LIMIT_EXCEEDED(40001),
        LIMIT_CHECK_REQUEST_FAILED(40002),
        /**
         * NO_LOCATION also exists in Location, as 80002. Compare errors by code or by the enum
         * constant, not by name alone.
         */
        NO_LOCATION(40003),
        /**
         * ZERO_AMOUNT is 40004 here and 50004 in Payment. The same name stands for two distinct
         * errors.
         */
        ZERO_AMOUNT(40004),
        LIMIT_CHECK_TIMEOUT(40005);

        @Suppress("EnumWrapping")
        override val fullName: String
            get() = "Transaction.LimitCheck.$name"
    }

    /**
     * Payment codes run from 50001 to 50010, the longest block in any category.
     */
    enum class Payment(override val code: Int) : ClipError,
        Transaction {
        PAYMENT_DECLINED(50001),
        PAYMENT_CANCELED(50002),
        APPROVED_PAYMENT_CANCELED(50003),
        ZERO_AMOUNT(50004),
        PAYMENT_TIMEOUT(50005),
        PAYMENT_ERROR_OTHER(50006),
        PAYMENT_REQUEST_FAILED(50007),
        APPROVED_PAYMENT_NOT_CANCELED(50008),
        PAYMENT_CONNECTION_LOST(50009),
        POINT_PAYMENT_DECLINED(50010);

        @Suppress("EnumWrapping")
        override val fullName: String
            get() = "Transaction.Payment.$name"
    }

    enum class Canceled(override val code: Int) : ClipError,
        Transaction {
        CANCELED_BY_READER(60001),
        CANCELED_BY_USER(60002),
        READER_INFO_ERROR(60003);

        /**
         * The label in fullName is spelled "Cancelled", unlike the enum name, so CANCELED_BY_USER
         * yields "Transaction.Cancelled.CANCELED_BY_USER".
         */
        @Suppress("EnumWrapping")
        override val fullName: String
            get() = "Transaction.Cancelled.$name"
    }

    /**
     * Card codes run from 70001 to 70009 in declaration order.
     */
    enum class Card(override val code: Int) : ClipError,
        Transaction {
        MISSING_TRACK_INFORMATION(70001),
        NOT_CHIP_CARD(70002),
        PROCESS_AS_CHIP(70003),
        INTERRUPTED(70004),
        CARD_TIMEOUT(70005),
        CARD_INFO_ERROR(70006),
        CARD_NOT_ACCEPTED(70007),
        CARD_DECLINED(70008),
        MULTIPLE_CARDS(70009);

        @Suppress("EnumWrapping")
        override val fullName: String
            get() = "Transaction.Card.$name"
    }

    /**
     * Location codes run from 80001 to 80004.
     */
    enum class Location(override val code: Int) : ClipError,
        Transaction {
        LOCATION_NOT_AUTHORIZED(80001),
        NO_LOCATION(80002),
        PERMISSIONS_DECLINED(80003),
        LOCATION_OTHER(80004);

        @Suppress("EnumWrapping")
        override val fullName: String
            get() = "Transaction.Location.$name"
    }

    /**
     * Validation codes run from 90001 to 90004.
     */
    enum class Validation(override val code: Int) : ClipError,
        Transaction {
        MIN_AMOUNT(90001),
        MAX_AMOUNT(90002),
        NO_INTERNET(90003),
        NO_GPS_SIGNAL(90004);

        @Suppress("EnumWrapping")
        override val fullName: String
            get() = "Transaction.Validation.$name"
        var exception: Exception? = null
    }

    /**
     * Other keeps the Transaction prefix in fullName but takes its codes from the 1100x block.
     */
    enum class Other(override val code: Int) : ClipError,
        Transaction {
        TERMINAL_ERROR(11001),
        INITIALIZATION_ERROR(11002);

        @Suppress("EnumWrapping")
        override val fullName: String
            get() = "Transaction.Other.$name"
    }

    /**
     * RemotePayment and PaymentHistory implement only ClipError, not Transaction, so a check for
     * Transaction does not match their entries.
     */
    enum class RemotePayment(override val code: Int) : ClipError {
        REMOTE_PAYMENT_GENERATION_ERROR(12001),
        REMOTE_PAYMENT_CANCEL_FAILED(12002),
        REMOTE_PAYMENT_NOT_FOUND(12003),
        REMOTE_PAYMENT_HISTORY_ERROR(12004),
        REMOTE_PAYMENT_MAX_LIMIT_ERROR(12005),
        REMOTE_PAYMENT_LIMIT_REACHED_ERROR(12006);

        @Suppress("EnumWrapping")
        override val fullName: String
            get() = "RemotePayment.$name"
    }

    /**
     * PaymentHistory codes run from 13001 to 13005.
     */
    enum class PaymentHistory(override val code: Int) : ClipError {
        PAYMENT_HISTORY_ERROR(13001),
        PAYMENT_HISTORY_REFUND_FAILED(13002),
        PAYMENT_HISTORY_DETAIL_NOT_FOUND(13003),
        PAYMENT_HISTORY_SEND_RECEIPT_EMAIL_FAILED(
            13004
        ),
        PAYMENT_HISTORY_SEND_RECEIPT_SMS_FAILED(
            13005
        );

        @Suppress("EnumWrapping")
        override val fullName: String
            get() = "PaymentHistory.$name"
    }

    /**
     * A marker with no members. It lets SubStatusCode values pass where a sub-status of any kind
     * is expected.
     */
    interface PaymentSubStatus

    /**
     * The entries carry no code, only a message, and several share the same declined-card text.
     * The message therefore cannot tell entries apart, so callers that need the exact case must
     * use the constant or its name.
     */
    @Suppress("MagicNumber")
    enum class SubStatusCode(
        val message: String,
    ) : PaymentSubStatus {
        GENERIC_DECLINE(
            message = "The card has been declined and the transaction has not been completed. " +
                "Ask to your client to try with other card or to contact the bank."
        ),
        RECEIVE_APPROVAL(
            message = "The card has been declined and the transaction has not been completed. " +
                "Ask to your client to try with other card or to contact the bank."
        ),
        /**
         * RECEIVE_DECLINE_CALL_ISSUER and RECEIVE_DECLINE_CALL_ISSUER_2 show the same message.
         */
        RECEIVE_DECLINE_CALL_ISSUER(message = "Ask your client to call their bank."),
        RECEIVE_DECLINE_CALL_ISSUER_2(message = "Ask your client to call their bank."),
        EMV_APPROVED(
            message = "The card has been declined and the transaction has not been completed. " +
                "Ask to your client to try with other card or to contact the bank."
        ),
        INSUFFICIENT_FUNDS(message = "Ask your client to check with their bank if the account has enough funds."),
        NO_CONN(message = "Make sure you have a stable connection."),
        MC_FALLBACK(
            message = "The card has been declined and the transaction has not been completed. " +
                "Ask to your client to try with other card or to contact the bank."
        ),
        PENDING(
            message = "The card has been declined and the transaction has not been completed. " +
                "Ask to your client to try with other card or to contact the bank."
        ),
        AMEX_MERCHANT_BLOCKED(
            message = "The card has been declined and the transaction has not been completed. " +
                "Ask to your client to try with other card or to contact the bank."
        ),
    }
}
