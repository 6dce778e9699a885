/*
 * Check-box action bound to whether anonymous usage statistics are sent: prepare mirrors the
 * statistics object's enabled flag into the check mark, and perform stores the inverse.
 */
package com.alvero.actions;

import com.alvero.statistics.UsageStatistics;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;

import org.jetbrains.annotations.NotNull;

public final class UsageStatisticsAction extends ToolbarAction {
    @NotNull
    private final UsageStatistics statistics;

    public UsageStatisticsAction(@NotNull UsageStatistics statistics) {
        super(ToolbarAction.ActionType.CHECK);
        this.statistics = statistics;

        setText2("Send Anonymous Usage Statistics{U}");
        setDescription("Help Northwind developers to create better software by sending anonymous usage statistics");
    }

    @Override
    public void prepare(@NotNull DataContext context) {
        setChecked(statistics.isEnabled());
    }

    @Override
    public void perform(@NotNull DataContext context) {
        // The new value is the opposite of the mark shown, so a checked item turns sending off.
        statistics.setEnabled(!isChecked());
    }
}
