/*
 * Base class for updatables that put off work until their component is visible. The constructor
 * registers the instance under its component in UpdateListeners and calls updateIfNeeded whenever
 * the component starts showing. refresh marks the instance dirty and stores the request reasons.
 * performUpdate runs only when the instance is dirty and the reasons include UNCONDITIONAL or the
 * component is showing, so a hidden component keeps its last reasons and updates when it next
 * appears.
 */
package com.alvero.dbrefresh;

import com.alvero.snapshot2.RecordSource;
import com.alvero.ui.VisibilityWatcher;
import com.alvero.util.MathUtil;

import java.util.Collections;
import java.util.Set;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public abstract class RecordUpdater<RecordType> implements Updatable {
    @NotNull protected final RecordSource<RecordType> dataSource;
    @NotNull private final JComponent component;
    /**
     * Starts true, so the first showing runs an update even before any refresh, with an empty
     * reason set.
     */
    private boolean dirty = true;

    @NotNull private Set<? extends UpdateReason> pendingReasons = Collections.emptySet();

    public RecordUpdater(@NotNull final RecordSource<RecordType> dataSource,
            @NotNull final JComponent component) {
        this.dataSource = dataSource;
        this.component = component;

        UpdateListeners.addUpdatable(component, this);

        new VisibilityWatcher(component) {
            @Override
            protected void onShowStart() {
                updateIfNeeded();
            }
        };
    }

    @Override
    public void refresh(@NotNull final Set<? extends UpdateReason> requestReasons) {
        // Once dirty, the instance stays dirty, since canUpdate can only add to the flag. The
        // latest reasons replace earlier pending ones rather than merging with them.
        setDirty(dirty |= canUpdate());
        pendingReasons = requestReasons;
        updateIfNeeded();
    }

    private void updateIfNeeded() {
        if (dirty && (pendingReasons.contains(UpdateReason.UNCONDITIONAL) || isComponentShowing())) {
            performUpdate(pendingReasons);
            setDirty(false);
            pendingReasons = Collections.emptySet();
        }
        else {
            MathUtil.nop();
        }
    }

    protected boolean canUpdate() {
        return true;
    }

    protected abstract void performUpdate(@NotNull final Set<? extends UpdateReason> requestReasons);

    protected void setDirty(final boolean dirty) {
        this.dirty = dirty;
    }

    protected boolean isComponentShowing() {
        return component.isShowing();
    }
}
