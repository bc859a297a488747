package com.ixvavex.payments.remotepayment.domain.requests
