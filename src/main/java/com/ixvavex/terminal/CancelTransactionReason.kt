package com.ixvavex.terminal

/**
 * Encapsulates possible reasons that the app could quit or have a "Can't Process Payment" error.
 *
 * @param value: The numeric code of this reason.
 */
sealed class CancelTransactionReason(val value: Int) {

    /**
     * Errors that can be caused by the SDK.
     */
    sealed class Internal(value: Int): CancelTransactionReason(value) {

        /**
         * Errors cause by Http Requests.
         */
        sealed class Http(value: Int): Internal(value) {
            /**
             * A timeout occurred when post a charge payment request.
             */
            object ChargePayment: Http(700)

            /**
             * A timeout occurred when post a charge points payment request.
             */
            object ChargePointsPayment: Http(701)

            /**
             * A timeout occurred when getting the payment status.
             */
            object PollPaymentStatus: Http(702)

            /**
             * A timeout occurred when getting the EMV online status.
             */
            object GetEMVOnlineStatus: Http(703)

            /**
             * A timeout occurred when posting the EMV full result.
             */
            object PostEMVFullResult: Http(704)

            /**
             * The signature page was reached.
             */
            object SignaturePageReached: Http(705)
        }

        /**
         * Error's occurred during the process of the transaction flow.
         */
        sealed class TransactionFlow(value: Int): Internal(value) {

            /**
             * A user input (tap, signature) timeout occurred.
             */
            object Timeout: TransactionFlow(731)

            /**
             * A timeout occurred when polling.
             */
            object PollTimeout: TransactionFlow(732)
        }

        /**
         * Error's occurred during the validation of a transaction.
         */
        sealed class Validation(value: Int): Internal(value) {
            /**
             * The payment ID is missing.
             */
            object MissingPaymentId: Validation(751)

            /**
             * The transaction or transaction request total is zero.
             */
            object ZeroAmount: Validation(752)

            /**
             * No location information could be provided.
             */
            object NoLocation: Validation(753)

            /**
             * The contactless transaction has No Card Information.
             */
            object NoCardInformation: Validation(754)

            /**
             * No transaction id.
             */
            object MissingTransactionId: Validation(755)
        }

        /**
         * Error's caused by the card during a transaction.
         */
        sealed class Card(value: Int): Internal(value) {

            /**
             * The EMV process is in progress, but it has been cancelled by a non-user input or cancellation.
             */
            object EMVInterrupted: Card(771)

            /**
             * A timeout occurred on the EMV process, most likely caused by some issue with the card.
             */
            object EMVTimeout: Card(772)

        }

        /**
         * Miscellaneous errors that couldn't fit into any of the other categories.
         */
        sealed class Other(value: Int): Internal(value) {
            /**
             * The user cancelled the transaction by clicking the cancel/quit button.
             */
            object User: Other(798)

            /**
             * An unknown error occurred.
             */
            object Unknown: Other(799)
        }

        /**
         * Errors caused by the card reader.
         */
        sealed class Reader(value: Int): Internal(value) {
            /**
             * When the timer running on the card reader inactivity is triggered.
             */
            object ReaderTimedOut: Reader(800)
        }
    }

    /**
     * Errors that typically occur due to something external to the app happening.
     */
    sealed class External(value: Int): CancelTransactionReason(value) {

        /**
         * Battery of the Reader was removed.
         */
        object BatteryRemoved: External(600)

        /**
         * Phone is Dead.
         */
        object PhoneDied: External(600)
        /**
         * The app was killed.
         */
        object AppKilled: External(600)
        /**
         * The app crashed.
         */
        object AppCrashed: External(600)


        /**
         * An unknown and unspecified error occurred from outside of the SDK/SDK wrapper (most likely the app).
         */
        object Unknown: External(600)
    }
}
