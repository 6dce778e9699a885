/*
 * Formats an object's "clazz", "name" and "parameterTypes" references as
 * "classSignature.methodName(SimpleType, ...)". The method name goes through the database's name
 * resolver together with the class signature and a parenthesized list of the parameter types' full
 * names, while the displayed list uses simple names. render, getText and the sort key share
 * buildMethodSignature. It returns "" whenever a field, reference or element is missing or of the
 * wrong kind, and render then draws nothing.
 */
package com.alvero.i.b.column;

import com.alvero.heap.stats.BaseAttribute;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.obfuscator.ClassRef;
import com.alvero.ui.TextOutput;

import org.jetbrains.annotations.NotNull;

public final class MethodRenderer extends BaseAttribute {
    private final int nameOffset;
    private final int classOffset;
    private final int parameterTypesOffset;

    public MethodRenderer(@NotNull ClassInfo classInfo) {
        super(classInfo);
        classOffset = classInfo.indexOfInstanceField("clazz");
        nameOffset = classInfo.indexOfInstanceField("name");
        parameterTypesOffset = classInfo.indexOfInstanceField("parameterTypes");
    }

    @Override
    public void render(@NotNull TextOutput cell, @NotNull HeapSnapshot snapshot, int objectId) {
        String text = buildMethodSignature(snapshot, objectId);
        if(text.isEmpty()) return;
        renderText(cell, text);
    }

    @NotNull
    public String formatMethod(@NotNull HeapSnapshot snapshot, int objectId) {
        return buildMethodSignature(snapshot, objectId);
    }

    @Override
    @NotNull
    public String getText(@NotNull HeapSnapshot heap, int objectId) {
        return buildMethodSignature(heap, objectId);
    }

    String buildMethodSignature(@NotNull HeapSnapshot snapshot, int objectId) {
        if(nameOffset == -1 || classOffset == -1 || parameterTypesOffset == -1) return "";
        int classRef = snapshot.referenceAt(objectId, classOffset + 1);
        int arrayRef = snapshot.referenceAt(objectId, parameterTypesOffset + 1);
        int nameRef = snapshot.referenceAt(objectId, nameOffset + 1);
        // A 0 reference counts as null; the parameter list must be array-like and clazz a class
        // object.
        if(classRef == 0 || arrayRef == 0 || nameRef == 0 || !snapshot.isArrayLike(arrayRef) || !snapshot.isClassObject(classRef)) return "";
        String name = snapshot.readString(nameRef, true);
        if(name == null) return "";
        StringBuilder result = new StringBuilder();
        String canonicalName = snapshot.getClassInfo(classRef).getSignature();
        result.append(canonicalName);
        result.append('.');
        StringBuilder parameterTypeNames = new StringBuilder();
        // Kept in step with the display list but holding full names; it is used only for the
        // resolver lookup.
        StringBuilder obfuscatedCanonicalParameterTypeNames = new StringBuilder();
        parameterTypeNames.append('(');
        obfuscatedCanonicalParameterTypeNames.append('(');
        int length = snapshot.getRefCount(arrayRef);
        // Elements are read from index 1 up to getRefCount - 1. A single null or non-class element
        // discards the whole result rather than printing a partial list.
        for(int i = 1; i < length; i++) {
            int refClass = snapshot.referenceAt(arrayRef, i);
            if(refClass == 0 || !snapshot.isClassObject(refClass)) return "";
            ClassRef type = snapshot.getClassInfo(refClass).getClassKey().getClassFile();
            // The separator goes before every element except the first one read, at index 1.
            if(i != 1) {
                parameterTypeNames.append(", ");
                obfuscatedCanonicalParameterTypeNames.append(", ");
            }
            parameterTypeNames.append(type.getSimpleName());
            obfuscatedCanonicalParameterTypeNames.append(type.getFullName());
        }
        parameterTypeNames.append(')');
        obfuscatedCanonicalParameterTypeNames.append(')');
        // Example: class "a.B", name "m" and two parameters with simple names S and T give "a.B."
        // plus the mapped name plus "(S, T)"; the full-name list is only passed to the resolver,
        // never appended.
        result.append(snapshot.getDatabase().getNameResolver().mapMethodName(canonicalName, obfuscatedCanonicalParameterTypeNames.toString(), name));
        result.append(parameterTypeNames);
        return result.toString();
    }

    @Override
    @NotNull
    public Comparable getSortKey(@NotNull HeapSnapshot heap, int objectId) {
        return formatMethod(heap, objectId);
    }
}
