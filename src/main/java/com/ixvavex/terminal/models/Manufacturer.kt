/*
 * Lists terminal manufacturers; DSPREAD is the only value defined here.
 */
package com.ixvavex.terminal.models

enum class Manufacturer {
    DSPREAD
}
