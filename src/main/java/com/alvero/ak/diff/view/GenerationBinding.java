package com.alvero.ak.diff.view;

import com.alvero.ak.objects.ObjectInfo;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.IncomingRef;
import com.alvero.ui.ObjectBinding;
import com.alvero.ak.table.TreeTable;

import org.jetbrains.annotations.NotNull;

class GenerationBinding extends ObjectBinding<ObjectInfo> {

    final GenerationsPanel panel;

    /**
     * panel is set before the super constructor runs, so any overridden method reached from it
     * already sees panel.
     */
    GenerationBinding(GenerationsPanel panel, TreeTable<ObjectInfo> table) {
        this.panel = panel;
        super(table);
    }

    @Override
    protected IncomingRef createRef(@NotNull ObjectInfo objectInfo) {
        // Each selection keeps the generation number and the database that is current at the time
        // it is created.
        Integer gen = GenerationsPanel.getGenerationNumber(objectInfo);
        SnapshotDatabase db = panel.snapshot.getDatabase();

        return new GenerationSelection(this, db, gen);
    }
}
