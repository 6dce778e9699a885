/*
 * Forwards size and entry queries to the object held in one instance field: it reads that field's
 * reference, looks up the flow analysis of the referenced object's class, and calls it with the
 * referenced id. The field offset is resolved once in the constructor. A negative offset, a null
 * reference or an unsuitable analysis gives -1 from sizeOf and no entries from entries().
 */
package com.alvero.heap.stats.collections;

import com.alvero.i.b.a.FlowAnalysis;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;

import org.jetbrains.annotations.NotNull;

public class FieldReferenceList extends KeyedRecordList {

    /**
     * Index of the delegate field in the related class; a negative value makes every query return
     * -1 or no entries.
     */
    private final int fieldOffset;

    public FieldReferenceList(@NotNull final ClassInfo relatedClass, @NotNull final String type) {
        this.fieldOffset = relatedClass.indexOfInstanceField(type);
    }

    @Override
    public int sizeOf(@NotNull final HeapSnapshot snapshot, final int instanceId) {
        if (fieldOffset < 0) {
            return -1;
        }
        // A reference of 0 means the field is null, so there is nothing to measure.
        final int flowId = snapshot.referenceAt(instanceId, fieldOffset + 1);
        if (flowId == 0) {
            return -1;
        }
        final FlowAnalysis flow = snapshot.getClassInfoOf(flowId).getFlowAnalysis();
        return flow != null ? flow.sizeOf(snapshot, flowId) : -1;
    }

    @NotNull
    @Override
    public final KeyValueIterator entries(@NotNull final HeapSnapshot snapshot, final int instanceId) {
        if (fieldOffset < 0) {
            return emptyEntries;
        }
        final int flowId = snapshot.referenceAt(instanceId, fieldOffset + 1);
        if (flowId == 0) {
            return emptyEntries;
        }
        final FlowAnalysis flow = snapshot.getClassInfoOf(flowId).getFlowAnalysis();
        // sizeOf accepts any analysis, but entries need a KeyedRecordList, so a referenced object
        // with some other analysis can report a size yet yield no entries.
        if (!(flow instanceof KeyedRecordList)) {
            return emptyEntries;
        }
        final KeyedRecordList entries = (KeyedRecordList) flow;
        return entries.entries(snapshot, flowId);
    }

    @NotNull
    @Override
    public IntMarkSet records(@NotNull final HeapSnapshot snapshot, final int instanceId) {
        return entries(snapshot, instanceId);
    }

    public int getFieldOffset() {
        return fieldOffset;
    }
}
