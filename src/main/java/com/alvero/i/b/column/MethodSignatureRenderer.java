/*
 * Formats an object's "clazz" and "parameterTypes" references as "classSignature(SimpleType,
 * ...)", with no method name and no name resolver involved. render, getText and the sort key all
 * use buildSignature. A missing field, a 0 reference, a parameter list that is not array-like or a
 * clazz that is not a class object makes it return "", and render then draws nothing.
 */
package com.alvero.i.b.column;

import com.alvero.heap.stats.BaseAttribute;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.obfuscator.ClassRef;
import com.alvero.ui.TextOutput;

import org.jetbrains.annotations.NotNull;

public final class MethodSignatureRenderer extends BaseAttribute {
    private final int classOffset;
    private final int parameterTypesOffset;

    public MethodSignatureRenderer(@NotNull ClassInfo classInfo) {
        super(classInfo);
        this.classOffset = classInfo.indexOfInstanceField("clazz");
        this.parameterTypesOffset = classInfo.indexOfInstanceField("parameterTypes");
    }

    @Override
    public void render(@NotNull TextOutput cell, @NotNull HeapSnapshot snapshot, int objectId) {
        String text = buildSignature(snapshot, objectId);
        if(text.isEmpty()) return;
        renderText(cell, text);
    }

    @NotNull
    public String formatSignature(@NotNull HeapSnapshot snapshot, int objectId) {
        return buildSignature(snapshot, objectId);
    }

    @Override
    @NotNull
    public String getText(@NotNull HeapSnapshot heap, int objectId) {
        return buildSignature(heap, objectId);
    }

    String buildSignature(@NotNull HeapSnapshot snapshot, int objectId) {
        if(classOffset == -1 || parameterTypesOffset == -1) return "";
        int classRef = snapshot.referenceAt(objectId, classOffset + 1);
        int arrayRef = snapshot.referenceAt(objectId, parameterTypesOffset + 1);
        if(classRef == 0 || arrayRef == 0 || !snapshot.isArrayLike(arrayRef) || !snapshot.isClassObject(classRef)) return "";
        StringBuilder sb = new StringBuilder();
        sb.append(snapshot.getClassInfo(classRef).getSignature());
        sb.append('(');
        int length = snapshot.getRefCount(arrayRef);
        // Elements run from index 1 to getRefCount - 1. Example: elements with simple names A and
        // B give "Sig(A, B)", and a count of 1 skips the loop and gives "Sig()".
        for(int i = 1; i < length; i++) {
            int refClass = snapshot.referenceAt(arrayRef, i);
            // One null or non-class element empties the whole string instead of leaving a partial
            // list.
            if(refClass == 0 || !snapshot.isClassObject(refClass)) return "";
            if(i != 1) sb.append(", ");
            ClassRef type = snapshot.getClassInfo(refClass).getClassKey().getClassFile();
            sb.append(type.getSimpleName());
        }
        sb.append(')');
        return sb.toString();
    }

    @Override
    @NotNull
    public Comparable getSortKey(@NotNull HeapSnapshot heap, int objectId) {
        // Rows sort by the formatted string, so the class signature orders them first.
        return formatSignature(heap, objectId);
    }
}
