/*
 * Connects the generations table to the selection mechanism by turning a selected row into a
 * GenerationSelection that carries its generation number.
 */
package com.alvero.ak.diff.view;

import com.alvero.ak.objects.ObjectInfo;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.IncomingRef;
import com.alvero.ui.ReferrerProvider;
import com.alvero.ak.table.TreeTable;

import org.jetbrains.annotations.NotNull;

class GenerationBinding extends ReferrerProvider<ObjectInfo> {

    final GenerationsPanel panel;

    GenerationBinding(GenerationsPanel panel, TreeTable<ObjectInfo> table) {
        super(table);
        this.panel = panel;
    }

    @Override
    protected IncomingRef createEntry(@NotNull ObjectInfo objectInfo) {
        Integer gen = GenerationsPanel.getGenerationNumber(objectInfo);
        SnapshotDatabase db = panel.snapshot.getDatabase();

        return new GenerationSelection(this, db, gen);
    }
}
