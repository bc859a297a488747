package com.ixvavex.payments.services.responses

/**
 * The server's answer to a signature upload; a body of any JSON object means the upload was
 * stored.
 *
 * @suppress
 */
internal class SignatureUploadResponse
