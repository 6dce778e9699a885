/*
 * Shows a color packed into the object's primitive "value" int as a small swatch followed by its
 * red, green and blue components, with alpha added only when it is not fully opaque. The field
 * offset is found once per class, and the render, sort and text paths all read through readColor,
 * which gives 0 when the class lacks the field.
 */
package com.alvero.i.b.column;

import com.alvero.heap.stats.BaseAttribute;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.ui.TextOutput;
import com.alvero.ui.ColorProvider;
import com.alvero.ui.Spacing;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

public class ColorRenderer extends BaseAttribute {
    /**
     * -1 when the class has no primitive "value" field.
     */
    private final int valueOffset;

    public ColorRenderer(@NotNull ClassInfo classInfo) {
        super(classInfo);
        this.valueOffset = classInfo.indexOfPrimitiveField("value");
    }

    @Override
    public void render(@NotNull TextOutput cell, @NotNull HeapSnapshot snapshot, int objectId) {
        if(valueOffset == -1) return;
        int value = readColor(snapshot, objectId);
        // java.awt.Color(int) uses only the low 24 bits and treats the color as opaque, so alpha
        // is taken from the top byte separately below.
        Color color = new Color(value);
        cell.appendGap(Spacing.GAP_SMALL);
        cell.appendIcon(new ColorProvider(color));
        cell.appendText(" [");
        cell.appendText(Integer.toString(color.getRed()));
        cell.appendText(",");
        cell.appendText(Integer.toString(color.getGreen()));
        cell.appendText(",");
        cell.appendText(Integer.toString(color.getBlue()));
        // Example: 0x80FF0000 renders as " [255,0,0 alpha=128]", while 0xFFFF0000 leaves the alpha
        // part out.
        int alpha = (value >> 24) & 0xff;
        if(alpha != 0xff) {
            cell.appendText(" alpha=");
            cell.appendText(Integer.toString(alpha));
        }
        cell.appendText("]");
    }

    @Override
    @NotNull
    public Comparable<Integer> getSortKey(@NotNull HeapSnapshot heap, int objectId) {
        // The raw signed int is the key, so values with the top alpha bit set sort as negatives
        // ahead of the rest.
        return readColor(heap, objectId);
    }

    @Override
    @NotNull
    public String getText(@NotNull HeapSnapshot heap, int objectId) {
        int value = readColor(heap, objectId);
        // No leading zeros: 0x000000FF gives "ff".
        return Integer.toHexString(value);
    }

    private int readColor(@NotNull HeapSnapshot heap, int objectId) {
        if(valueOffset == -1) return 0;
        return (int) heap.readPrimitiveAt(objectId, valueOffset);
    }
}
