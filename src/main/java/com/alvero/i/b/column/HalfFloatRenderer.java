/*
 * Reads a half-precision float from the low 16 bits of the primitive "_value" field and widens it
 * to a Float by rebuilding the IEEE 754 single-precision bit pattern; 0F is the default handed to
 * the superclass.
 */
package com.alvero.i.b.column;

import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HalfFloatRenderer extends DefaultedValue {
    final int valueOffset;
    private static final int MAX_EXPONENT = 31;

    public HalfFloatRenderer(@NotNull ClassInfo classInfo) {
        super(classInfo, 0F);
        valueOffset = classInfo.indexOfPrimitiveField("_value");
    }

    @Nullable
    public Float readHalfFloat(@NotNull HeapSnapshot snapshot, int objectId) {
        if(valueOffset == -1) return null;
        int v = (int) snapshot.readPrimitiveAt(objectId, valueOffset);
        // Only the low 16 bits count; the cast makes h negative when the half's sign bit is set.
        short h = (short) v;
        // Catches +0 only; 0x8000 falls through to the denormal branch and returns -0f.
        if(h == 0) return 0f;
        boolean negativeSign = h < 0;
        int exp = (byte) ((h & 0x7c00) >> 10);
        int mantissa = h & 0x3ff;
        // An all-ones exponent means NaN if the mantissa is non-zero, else a signed infinity.
        if(exp == MAX_EXPONENT) {
            if(mantissa != 0) return Float.NaN;
            else return negativeSign ? Float.NEGATIVE_INFINITY : Float.POSITIVE_INFINITY;
        }
        if(exp == 0) {
            // Denormal
            if(mantissa == 0) return negativeSign ? -0f : 0f;
            // Shift the leading 1 into the implicit bit position
            int lz = Integer.numberOfLeadingZeros(mantissa) - 16 - 5;
            mantissa = (mantissa << lz) & 0x3ff;
            //noinspection PointlessArithmeticExpression
            exp = 1 - lz;
        }
        // Adding 112 moves the exponent from bias 15 to float's bias 127, and the shift of 13
        // widens the 10-bit mantissa to 23 bits: 0x3C00 gives exponent 127 and 1.0f.
        return composeFloat(negativeSign, 0xff & exp + 112, mantissa << 13);
    }

    private static float composeFloat(boolean negativeSign, int exp, int mantissa) {
        //noinspection PointlessArithmeticExpression
        return Float.intBitsToFloat(((negativeSign ? 1 : 0) << 31) | (exp << 23) | mantissa);
    }

    @Nullable
    @Override
    public Object readValue(@NotNull HeapSnapshot snapshot, int objectId) {
        return readHalfFloat(snapshot, objectId);
    }
}
