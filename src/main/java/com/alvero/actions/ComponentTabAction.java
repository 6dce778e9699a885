/*
 * Narrows TabOpenAction for views that depend only on the database: subclasses implement the
 * one-argument createComponent, while the tab search, the reuse prompt and tab creation stay in
 * the base class.
 */
package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.Selection;
import com.alvero.snapshot2.SnapshotDatabase;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ComponentTabAction<ComponentType extends JComponent> extends TabOpenAction<ComponentType> {
    protected ComponentTabAction(@NotNull SessionComponent context, boolean reuseExisting) {
        super(context, reuseExisting);
    }

    /**
     * The selection and event index supplied by the base class are dropped, so a what-if open
     * builds the same view as a plain open; only the tab title differs.
     */
    @NotNull
    @Override
    protected final ComponentType createComponent(@NotNull SnapshotDatabase db, @Nullable Selection selection, int index) {
        JComponent res = createComponent(db);
        return (ComponentType) res;
    }

    @NotNull
    protected abstract ComponentType createComponent(@NotNull SnapshotDatabase db);
}
