package com.ixvavex.payments.models.payment.external

/**
 * Class that contains information about the user
 */
class UserInfo
