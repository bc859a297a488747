/*
 * Labels the two branches of Result, as returned by its type property.
 */
package com.ixvavex.payments.models

enum class ResultType { SUCCESS, FAILED }
