/*
 * Builds "classSignature : fieldName" from an object's "clazz" and "name" references, with the
 * name passed through the database's name resolver under that class signature. render, getText and
 * the sort key all use this single string. A missing field, a 0 reference or an unreadable name
 * yields "", and render then draws nothing.
 */
package com.alvero.i.b.column;

import com.alvero.heap.stats.BaseAttribute;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.ui.TextOutput;

import org.jetbrains.annotations.NotNull;

public final class FieldNameRenderer extends BaseAttribute {

    private final int classOffset;
    private final int nameOffset;

    public FieldNameRenderer(@NotNull ClassInfo classInfo) {
        super(classInfo);
        classOffset = classInfo.indexOfInstanceField("clazz");
        nameOffset = classInfo.indexOfInstanceField("name");
    }

    @Override
    public void render(@NotNull TextOutput cell, @NotNull HeapSnapshot snapshot, int objectId) {
        final String s = buildFieldName(snapshot, objectId);
        if(s.isEmpty()) return;
        renderText(cell, s);
    }

    @NotNull
    public String formatField(@NotNull HeapSnapshot snapshot, int objectId) {
        return buildFieldName(snapshot, objectId);
    }

    @Override
    @NotNull
    public String getText(@NotNull HeapSnapshot heap, int objectId) {
        return buildFieldName(heap, objectId);
    }

    @NotNull
    private String buildFieldName(@NotNull HeapSnapshot snapshot, int objectId) {
        if(classOffset == -1 || nameOffset == -1) return "";
        int clazz = snapshot.referenceAt(objectId, classOffset + 1);
        int name = snapshot.referenceAt(objectId, nameOffset + 1);
        // A reference of 0 is treated as null.
        if(name == 0 || clazz == 0) return "";
        String s = snapshot.readString(name, true);
        if(s == null) return "";
        String canonicalName = snapshot.getClassInfo(clazz).getSignature();
        // Example: signature "a.B" and name "x" give "a.B : " followed by whatever mapFieldName
        // returns for ("a.B", "x").
        return canonicalName + " : " + snapshot.getDatabase().getNameResolver().mapFieldName(canonicalName, s);
    }

    @Override
    @NotNull
    public Comparable getSortKey(@NotNull HeapSnapshot heap, int objectId) {
        // Sorting by the whole string groups entries by class signature first.
        return formatField(heap, objectId);
    }
}
