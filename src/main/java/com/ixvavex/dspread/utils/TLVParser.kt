/*
 * Turns a TLV string into a flat list of Tag pairs. It decodes the string with the binaryfoo
 * RootDecoder, then copies each first-level decoded item's raw data and full decoded text, without
 * walking into its children.
 */
package com.ixvavex.dspread.utils

import io.github.binaryfoo.DecodedData
import io.github.binaryfoo.RootDecoder

class TLVParser {

    private val decoder: RootDecoder = RootDecoder()

    fun decode(tlv: String): List<Tag> {
        return parse(decoder.decode(tlv, "TLV", "constructed"))
    }

    private fun parse(decodedData: MutableList<DecodedData>): ArrayList<Tag> {
        val messageList: ArrayList<Tag> = ArrayList()
        decodedData.forEach {
            messageList.add(
                Tag(
                    tag_meaning = it.rawData,
                    value = it.fullDecodedData
                )
            )
        }
        return messageList
    }
}
