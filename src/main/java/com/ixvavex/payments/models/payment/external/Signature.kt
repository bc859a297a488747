package com.ixvavex.payments.models.payment.external

/**
 * Class representing Signature types
 */
sealed class Signature(val mediaType: String) {

    /**
     * Signature encoded in a svg string
     */
    class SVG(val data: String) : Signature("image/svg+xml")

    /**
     * Signature as a png in bytes
     */
    class PNG(val image: ByteArray) : Signature("image/png")

    /**
     * Signature as a jpg in bytes
     */
    class JPG(val image: ByteArray) : Signature("image/jpeg")
}
