/*
 * Stand-in for io.github.binaryfoo:emv-bertlv, which no registry serves: one decoded BER-TLV data
 * object. Only the members the payment SDK calls, plus the nested entries of a constructed tag.
 */
package io.github.binaryfoo;

import java.util.Collections;
import java.util.List;

public class DecodedData {

    private final String rawData;
    private final String fullDecodedData;
    private final List<DecodedData> children;

    DecodedData(String rawData, String fullDecodedData, List<DecodedData> children) {
        this.rawData = rawData;
        this.fullDecodedData = fullDecodedData;
        this.children = Collections.unmodifiableList(children);
    }

    /** The tag in upper-case hex, e.g. "C4" or "9F06". */
    public String getRawData() {
        return rawData;
    }

    /** The value in upper-case hex (for a constructed tag, its whole encoded content). */
    public String getFullDecodedData() {
        return fullDecodedData;
    }

    /** The data objects inside a constructed tag decoded in "constructed" mode; else empty. */
    public List<DecodedData> getChildren() {
        return children;
    }
}
