/*
 * Selection handle for one generation: it names the generation through the snapshot database and,
 * when collected, marks every object of the panel's object set that belongs to that generation.
 */
package com.alvero.ak.diff.view;

import com.alvero.heap.stats.ObjectNode;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.IncomingRef;

import org.jetbrains.annotations.NotNull;

class GenerationSelection implements IncomingRef {

    final SnapshotDatabase database;
    final Integer generation;
    final GenerationBinding binding;

    GenerationSelection(GenerationBinding binding, SnapshotDatabase db, Integer gen) {
        this.binding = binding;
        this.database = db;
        this.generation = gen;
    }

    @Override
    public String getTitle() {
        // The title and the description are built the same way from the database's generation
        // name.
        return "Generation '" + database.getGenerationName(generation) + "'";
    }

    @Override
    public String getDescription() {
        return "Generation '" + database.getGenerationName(generation) + "'";
    }

    @Override
    public void collect(@NotNull ObjectNode result) {
        assert result != null;

        BitMarkerIterator iter = binding.panel.objectSet.iterator();
        while (iter.advance()) {
            int objectIndex = iter.getMyValue();
            if (binding.panel.snapshot.getGenerationOr(objectIndex) == generation) {
                result.mark(objectIndex);
            }
        }
    }
}
