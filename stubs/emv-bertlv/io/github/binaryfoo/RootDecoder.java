/*
 * Stand-in for io.github.binaryfoo:emv-bertlv, which no registry serves: a BER-TLV decoder for
 * hex text (multi-byte tags, short and long-form lengths, constructed tags decoded into nested
 * entries, '00' padding between objects skipped as EMV allows). Only the members the payment SDK
 * calls.
 */
package io.github.binaryfoo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RootDecoder {

    /**
     * Decodes {@code input} (hex) of the kind "TLV" into its top-level data objects in order. In
     * the mode "constructed" the content of each constructed tag is decoded into its children.
     *
     * @throws IllegalArgumentException for another kind, or input that is not whole BER-TLV
     */
    public List<DecodedData> decode(String input, String kind, String mode) {
        if (!"TLV".equals(kind)) {
            throw new IllegalArgumentException("Unsupported kind: " + kind);
        }
        String hex = input.trim().toUpperCase(Locale.ROOT);
        if (hex.length() % 2 != 0 || !hex.matches("[0-9A-F]*")) {
            throw new IllegalArgumentException("Not hex bytes: " + input);
        }
        return decode(hex, "constructed".equals(mode));
    }

    private static List<DecodedData> decode(String hex, boolean nested) {
        List<DecodedData> objects = new ArrayList<>();
        int pos = 0;
        while (pos < hex.length()) {
            if (hex.startsWith("00", pos)) { // padding before, between or after objects
                pos += 2;
                continue;
            }
            int tagStart = pos;
            int first = readByte(hex, pos);
            pos += 2;
            if ((first & 0x1F) == 0x1F) { // more tag bytes follow, each but the last with bit 8 set
                int next;
                do {
                    next = readByte(hex, pos);
                    pos += 2;
                } while ((next & 0x80) != 0);
            }
            String tag = hex.substring(tagStart, pos);

            int length = readByte(hex, pos);
            pos += 2;
            if ((length & 0x80) != 0) { // long form: the low bits count the length bytes
                int count = length & 0x7F;
                if (count == 0 || count > 3) {
                    throw new IllegalArgumentException("Unsupported length form at " + tag);
                }
                length = 0;
                for (int i = 0; i < count; i++, pos += 2) {
                    length = (length << 8) | readByte(hex, pos);
                }
            }
            int end = pos + length * 2;
            if (end > hex.length()) {
                throw new IllegalArgumentException("Value of " + tag + " runs past the end");
            }
            String value = hex.substring(pos, end);
            boolean constructed = (first & 0x20) != 0;
            List<DecodedData> children = constructed && nested
                    ? decode(value, true) : new ArrayList<DecodedData>();
            objects.add(new DecodedData(tag, value, children));
            pos = end;
        }
        return objects;
    }

    private static int readByte(String hex, int pos) {
        if (pos + 2 > hex.length()) {
            throw new IllegalArgumentException("TLV ends inside a tag or length");
        }
        return Integer.parseInt(hex.substring(pos, pos + 2), 16);
    }
}
