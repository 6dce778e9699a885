/*
 * Decodes a slice of a byte array held in a heap snapshot into text using a chosen charset, and
 * supplies the charset names for a selector. decodeText first checks isDecodable, which is also
 * the gate other views use before offering text. It then copies the slice into a reusable buffer
 * through the snapshot's processValues callback and builds a String from it. Every call on one
 * instance writes into the same buffer.
 */
package com.alvero.ak.objects;

import com.alvero.ui.SwingUtils;
import com.alvero.ui.ComboBox;
import com.alvero.util.ArrayUtils;
import com.alvero.util.MathUtil;
import com.alvero.heap.stats.HeapSnapshot;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.jetbrains.annotations.NotNull;

public final class ArrayTextDecoder {
    private final HeapSnapshot heap;
    /**
     * The length fixed at construction is the most bytes one decodeText call reads; the panel
     * passes 1 << 20.
     */
    private final byte[] buffer;

    public ArrayTextDecoder(final HeapSnapshot heap, final int bufSize) {
        this.heap = heap;
        buffer = new byte[bufSize];
    }

    @NotNull
    public static ComboBox<String> getEncodings() {
        return SwingUtils.createComboBox(listEncodings());
    }

    @NotNull
    private static String[] listEncodings() {
        final List<String> encodings = new ArrayList<String>();
        encodings.add("US-ASCII");
        encodings.add("windows-1252");
        encodings.add("ISO-8859-1");
        encodings.add("UTF-8");
        encodings.add("UTF-16LE");
        encodings.add("UTF-16BE");
        final String defaultEncoding = Charset.defaultCharset().name();
        if (!encodings.contains(defaultEncoding)) {
            encodings.add(0, defaultEncoding);
        }
        // separator between the common encodings and all available charsets
        encodings.add("------------------");

        // availableCharsets returns a sorted map keyed by canonical name, so this tail of the list
        // is alphabetical.
        final Map<String, Charset> supportedCharsets = Charset.availableCharsets();
        for (final Entry<String, Charset> entry : supportedCharsets.entrySet()) {
            encodings.add(entry.getKey());
        }

        return ArrayUtils.toStringArray(encodings);
    }

    public boolean canDecode(final int arrayId) {
        return isDecodable(this.heap, arrayId);
    }

    /**
     * True only when the snapshot reports the id via isByteArray, the length is positive and
     * element values are stored in the snapshot.
     */
    public static boolean isDecodable(final HeapSnapshot heap, final int arrayId) {
        // An array needs a byte type, a positive length and stored element values; a zero-length
        // array or one whose values are missing is rejected here.
        return heap.isByteArray(arrayId) &&
                heap.getArrayLength(arrayId, 0) > 0 &&
                heap.hasPrimitiveData(arrayId);
    }

    /**
     * Returns the text for elements [startIdx, endIdx), or null when the array fails isDecodable
     * or the charset name is unsupported.
     */
    public String decodeText(final String encoding, final int primitiveArray, final long startIdx, final long endIdx) {
        if (!canDecode(primitiveArray))
            return null;

        // Caps the slice at the buffer size. For example, start 10 and end 2,000,010 with a 1 <<
        // 20 buffer reads 1,048,576 bytes.
        int hint = MathUtil.min(buffer.length, endIdx - startIdx);

        // Each value is narrowed to a byte and stored at idx - startIdx, so buffer slot 0 holds
        // element startIdx.
        heap.processValues(primitiveArray, (value, idx) -> buffer[(int)(idx - startIdx)] = (byte)value, startIdx, startIdx + hint);
        try {
            // Only the first hint bytes are decoded; any bytes past them, left over from earlier
            // calls, are ignored.
            return new String(buffer, 0, hint, encoding);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
