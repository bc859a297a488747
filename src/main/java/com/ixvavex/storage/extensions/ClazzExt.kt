/*
 * Checks whether a value counts as primitive-like (boxed primitives, BigDecimal, BigInteger) or is
 * an enum constant; a null receiver yields false for both.
 */
package com.ixvavex.storage.extensions

import java.math.BigDecimal
import java.math.BigInteger

internal inline fun <T : Any> T?.isPrimitive(): Boolean {
    return (this != null && this::class.javaPrimitiveType != null) || this is BigDecimal || this is BigInteger
}

internal inline fun <T : Any> T?.isEnumClass(): Boolean {
    return (this?.javaClass)?.isEnum == true
}
