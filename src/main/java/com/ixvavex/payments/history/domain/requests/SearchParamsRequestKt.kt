package com.ixvavex.payments.history.domain.requests
