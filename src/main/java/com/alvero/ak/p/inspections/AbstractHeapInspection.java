/*
 * Counts objects for a heap inspection over a fixed object set, either the whole set or only the
 * objects whose class the session filter does not bypass. getCount chooses between the two sets
 * and hands the result to the subclass's countObjects. The filtered set is rebuilt from a fresh
 * snapshot marker on every filtered call.
 */
package com.alvero.ak.p.inspections;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.ui.FilterManager;
import com.alvero.ak.inspections.Inspection;
import com.alvero.ak.inspections.InspectionsPanel;

import org.jetbrains.annotations.NotNull;

 abstract class AbstractHeapInspection extends Inspection {
    public static final String HPROF_UNAVAILABLE_MESSAGE = "This inspection is not available for HPROF snapshots. Find detail in the Help.";

    public static final String PORTABLE_UNAVAILABLE_MESSAGE = "This inspection is not available for a Portable Heap Dump. Find detail in the Help.";

    @NotNull
    protected final ObjectNode heapScope;

    protected AbstractHeapInspection(@NotNull SessionComponent session, @NotNull String name, @NotNull HeapSnapshot memPart, @NotNull ObjectNode scope, @NotNull String key, @NotNull InspectionsPanel panel) {
		// Only the database is taken from memPart; later snapshot lookups go through myDb rather
		// than the memPart argument.
		super(session, name, memPart.getDatabase(), key, panel);
		heapScope = scope;
	}

	@Override
	protected int getCount(boolean filtered) {
		// No caching: each filtered call walks the whole of heapScope again.
		return countObjects(filtered ? computeFilteredScope() : heapScope);
	}

	protected abstract int countObjects(@NotNull ObjectNode scope);

	@NotNull
	private ObjectNode computeFilteredScope() {
		final HeapSnapshot snapshot = myDb.getMemoryPartOrFail();
		final ObjectNode result = snapshot.acquireMarker();
		final FilterManager filter = myDb.getSource();
		final BitMarkerIterator iterator = heapScope.iterator();
		while (iterator.advance()) {
			int id = iterator.getMyValue();
			// An object is kept when its class signature is not bypassed, so a filter that
			// bypasses nothing returns a copy of heapScope.
			if (!filter.isBypassed(snapshot.getClassInfoOf(id).getSignature())) {
				result.mark(id);
			}
		}
        return result;
    }

    @NotNull
    final HeapSnapshot getMemPart() {
        return myDb.getMemoryPartOrFail();
    }
}
