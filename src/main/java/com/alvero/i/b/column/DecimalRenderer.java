/*
 * Decodes a decimal held as a 96-bit unsigned magnitude in three int words plus a flags word
 * carrying sign and scale into a BigDecimal. The constructor fixes the field layout once: separate
 * "lo", "mid", "hi" and "flags" fields, or, if any is missing, a layout where "_lo64" carries both
 * lower words. Each decode first asks the snapshot's NumberStore for a cached value and stores
 * every fresh result there, and the text, the rendered cell and the sort key all derive from that
 * one BigDecimal.
 */
package com.alvero.i.b.column;

import com.alvero.heap.stats.BaseAttribute;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.NumberStore;
import com.alvero.ui.TextOutput;
import com.alvero.ui.TextStyles;
import com.alvero.util.Assertions;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.jetbrains.annotations.NotNull;

public class DecimalRenderer extends BaseAttribute {

    @NotNull
    final DecimalLayout layout;

    public DecimalRenderer(@NotNull ClassInfo classInfo) {
        super(classInfo);
        Assertions.check();
        DecimalLayout decimalLayout = new DecimalLayout(classInfo);
        // If the 64-bit layout is incomplete as well, decodeDecimal returns zero for every object.
        if(decimalLayout.isUnavailable()) {
            // layout with a combined 64-bit low part
            decimalLayout = new DecimalLayout64(classInfo);
        }
        layout = decimalLayout;
    }

    @Override
    public void render(@NotNull TextOutput cell, @NotNull HeapSnapshot snapshot, int objectId) {
        renderPrefix(cell);
        String numberString = getText(snapshot, objectId);
        // Text containing "Exception" is drawn in the error style, all other text as plain.
        cell.append(numberString, numberString.contains("Exception") ? TextStyles.ERROR : TextStyles.PLAIN);
    }

    @NotNull
    public BigDecimal getDecimal(@NotNull HeapSnapshot snapshot, int index) {
        return decodeDecimal(snapshot, index);
    }

    @Override
    @NotNull
    public String getText(@NotNull HeapSnapshot heap, int objectId) {
        BigDecimal decimal = decodeDecimal(heap, objectId);
        NumberStore numberStore = heap.numberStore;
        return numberStore.getNumberString(objectId, decimal);
    }

    @NotNull
    private BigDecimal decodeDecimal(@NotNull HeapSnapshot snapshot, int index) {
        // No readable layout: zero is returned and the cache is neither read nor written.
        if(layout.isUnavailable()) return BigDecimal.ZERO;
        NumberStore numberStore = snapshot.numberStore;
        //noinspection ConstantConditions
        BigDecimal result = numberStore.getBigDecimal(index);
        // A cached value skips re-reading the fields.
        if(result != null) return result;

        int hi32 = layout.getHi(snapshot, index);
        int mid32 = layout.getMid(snapshot, index);
        int lo32 = layout.getLo(snapshot, index);
        // All-zero words short-circuit to BigDecimal.ZERO, so the scale in flags is not kept for
        // zero values.
        if(hi32 == 0 && lo32 == 0 && mid32 == 0) {
            return numberStore.putNumber(index, BigDecimal.ZERO);
        }

        int[] value = new int[3];
        value[0] = hi32;
        value[1] = mid32;
        value[2] = lo32;

        // Each word is written big-endian, hi first, forming the 12-byte unsigned magnitude that
        // BigInteger(signum, byte[]) expects.
        byte[] dig = new byte[12];
        for(int i=0; i< value.length; i++) {
            dig[i*4+3] = (byte)(value[i] & 0xFF);
            dig[i*4+2] = (byte)((value[i] >> 8) & 0xFF);
            dig[i*4+1] = (byte)((value[i] >> 16) & 0xFF);
            dig[i*4+0] = (byte)((value[i] >> 24) & 0xFF);
        }

        int flags = layout.getFlags(snapshot, index);
        // The sign comes only from bit 31 of flags.
        int signum = (flags & 0x80000000) != 0 ? -1 : 1;
        return numberStore.putNumber(index, createDecimal(dig, signum, flags));
    }

    @NotNull
    private static BigDecimal createDecimal(byte[] dig, int signum, int flags) {
        // Scale is bits 16-23 of flags. Example: hi=0, mid=0, lo=12345, flags=0x80020000 gives
        // signum -1, scale 2 and -123.45.
        return new BigDecimal(new BigInteger(signum, dig), (flags >> 16) & 0xff);
    }

    @Override
    @NotNull
    public Comparable getSortKey(@NotNull HeapSnapshot heap, int objectId) {
        return getDecimal(heap, objectId);
    }

    private static class DecimalLayout {
        /**
         * Each offset is -1 for a missing field; the getters do not check this, so callers test
         * isUnavailable first.
         */
        final int loOffset;
        final int midOffset;
        final int hiOffset;
        final int flagsOffset;

        DecimalLayout(@NotNull ClassInfo classInfo) {
            this(classInfo, "lo", "mid", "hi", "flags");
        }

        DecimalLayout(@NotNull ClassInfo classInfo, @NotNull String loField, @NotNull String midField, @NotNull String hiField, @NotNull String flagsField) {
            loOffset = classInfo.indexOfPrimitiveField(loField);
            midOffset = classInfo.indexOfPrimitiveField(midField);
            hiOffset = classInfo.indexOfPrimitiveField(hiField);
            flagsOffset = classInfo.indexOfPrimitiveField(flagsField);
        }

        public int getHi(@NotNull HeapSnapshot snapshot, int index) {
            return (int) snapshot.readPrimitiveAt(index, hiOffset);
        }

        public int getMid(@NotNull HeapSnapshot snapshot, int index) {
            return (int) snapshot.readPrimitiveAt(index, midOffset);
        }

        public int getLo(@NotNull HeapSnapshot snapshot, int index) {
            return (int) snapshot.readPrimitiveAt(index, loOffset);
        }

        public int getFlags(@NotNull HeapSnapshot snapshot, int index) {
            return (int) snapshot.readPrimitiveAt(index, flagsOffset);
        }

        boolean isUnavailable() {
            return loOffset == -1 || midOffset == -1 || hiOffset == -1 || flagsOffset == -1;
        }
    }

    private static class DecimalLayout64 extends DecimalLayout {
        public DecimalLayout64(ClassInfo classInfo) {
            // "_lo64" is given for both lo and mid, so both offsets point at one 64-bit field that
            // the overrides below split in two.
            super(classInfo, "_lo64", "_lo64", "_hi32", "_flags");
        }

        @Override
        public int getLo(@NotNull HeapSnapshot snapshot, int index) {
            return (int) (snapshot.readPrimitiveAt(index, loOffset) & 0xFFFFFFFFL);
        }

        @Override
        public int getMid(@NotNull HeapSnapshot snapshot, int index) {
            // Example: _lo64 = 0x0000000500000007 gives mid 5 and lo 7.
            return (int) (snapshot.readPrimitiveAt(index, loOffset) >>> 32);
        }
    }
}
