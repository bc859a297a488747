package com.ixvavex.terminal

import com.ixvavex.common.models.HttpError

/**
 * Errors that can occur within the terminal.
 */
sealed class TerminalError {

    // Errors are equal when they are of the same class.
    open override fun equals(other: Any?) = if (other is TerminalError) javaClass.isInstance(other) else false

    /**
     * Errors that occur at the start of a transaction during the customer's checkout.
     */
    sealed class InitializedError : TerminalError() {
        /**
         * When the checkout couldn't be initialized properly.
         */
        object FailedToInitialize : InitializedError()
    }

    /**
     * Errors that occur after a customer has finished their checkout with some card or points payment method.
     */
    sealed class Payment : TerminalError() {

        /**
         * When the payment is declined.
         */
        object Declined : Payment()

        /**
         * When the payment is cancelled before it is approved.
         */
        object Cancelled: Payment()

        /**
         * When the payment is approved before is cancelled.
         */
        object ApprovedPaymentCancelled : Payment()

        /**
         * When the transaction amount or request amount is 0.
         */
        object ZeroAmount: Payment()

        /**
         * When the card reader has timed out or can't be reached.
         */
        object Timeout: Payment()

        /**
         * When there is some other, unspecified error.
         */
        object Other: Payment()

        /**
         * An http request error has occurred.
         */
        class Request(error: HttpError): Payment()


        /**
         *  Not enough points
         */
        object Points: Payment()

        /**
         * The connection has been lost with the card reader.
         */
        object LostConnection: Payment()
    }

    /**
     * Errors that occur due to a card in an invalid state.
     */
    sealed class Card : TerminalError() {


        /**
         * The card is not readable or has no track information on the magnetic stripe (only a chip).
         */
        object MissingTrackInformation: Card()

        /**
         * The "chip" card in use doesn't have a chip.
         */
        object NotChipCard: Card()

        /**
         * The card is inserted as a magnetic card, but should be processed as a chip.
         */
        object ProcessAsChip: Card()

        /**
         * The reader has read the card, but can't process it for an unknown reason.
         */
        object CardMisparsed: Card()

        /**
         * The card has been interrupted from it's reading process.
         */
        object Interrupted: Card()

        /**
         * Reached a timeout when reading the card.
         */
        object Timeout: Card()

        /**
         * Could not get more information about the card during the reading process.
         */
        object InfoError: Card()

        /**
         * Generally indicates that two or more cards are being processed at the same time.
         */
        object MultipleCards: Card()

        /**
         * The card has been denied on the reader. Typically this is because of the card type or another invalid state
         * on the reader (see the logcat).
         */
        object CardDeclined: Card()

        /**
         * The card has been found, but is declined.
         */
        object CardNotAccepted: Card()
    }

    /**
     * Errors that occur when performing a limit check.
     */
    sealed class LimitCheck : TerminalError() {

        /**
         * An unspecified error occurred in the limit check step of the transaction.
         */
        object Failed : LimitCheck()

        /**
         * The transaction amount is zero.
         */
        object ZeroAmount : LimitCheck()

        /**
         * No location was available for the limit check.
         */
        object NoLocation : LimitCheck()

        /**
         * An http request error occurred in the limit check step.
         */
        class Request(val error: HttpError) : LimitCheck()

        /**
         * A timeout occurred in the limit check step.
         */
        object Timeout : LimitCheck()

        /**
         *  Contactless Transaction
         */
        object Contactless: LimitCheck()
    }

    /**
     * Errors that occur when generating a transaction ID for a transaction request.
     */
    sealed class TransactionIdGeneration : TerminalError() {
        /**
         * The transaction ID could not be generated.
         */
        object Failed : TransactionIdGeneration()
    }

    /**
     * Errors that occur within the transaction (or checkout) process itself.
     */
    sealed class Transaction : TerminalError() {

        /**
         * The transaction was cancelled by the reader.
         */
        object CancelledByReader: Transaction()

        /**
         * Could not get information about the transaction.
         */
        object InfoError: Transaction()
    }

    /**
     * Errors that propagate from the card reader.
     */
    sealed class Reader : TerminalError() {

        /**
         * The reader has low battery and will soon be unusable. stop using it so it can charge up.
         */
        object BatteryLow: Reader()

        /**
         * The reader has no battery and is unusable.
         */
        object BatteryDead: Reader()

        /**
         * The reader has timed out during the transaction.
         */
        object Timeout: Reader()

        /**
         * An error occurred while interacting with the card reader.
         */
        class Error(val readerError: ReaderError): Reader()
    }

    /**
     * When any issue with location services has occurred.
     */
    sealed class Location : TerminalError() {

        /**
         * something went wrong when updating location services or obtaining location information.
         */
        object NoLocation : Location()

        /**
         * the user has denied location services to the app.
         */
        object NotAuthorized : Location()

        /**
         * an error that indicates an unhandled error with location.
         */
        object Other : Location()
    }

    /**
     * Errors that reflect an invalid state at a particular point in the transaction.
     */
    object StateError : TerminalError()
}
