package com.alvero.dbrefresh;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A component that adds table flags to a DB update and is refreshed once the data is loaded. Both
 * methods default to doing nothing.
 */
public interface Updatable {
    /**
     * Check if this component requires any database updates given the request reasons.
     *
     * @param reasons the reasons to update
     * @return flags for table updates, or 0 if no updates required
     * @see UpdateReason
     */
    default int getFlags(@NotNull final Set<? extends UpdateReason> reasons) {
        // Zero adds nothing to the OR in combineFlags.
        return 0;
    }

    /**
     * If the component is showing or the set of reasons contains UNCONDITIONAL, perform update of
     * the component's content. If the component is not showing, performing of update is delayed
     * and is executed the next time the component appears.
     *
     * @param reasons reasons to update
     * @see UpdateReason
     */
    default void refresh(@NotNull final Set<? extends UpdateReason> reasons) {
    }
}
