/*
 * Tab action that opens the summary view of a snapshot database. prepare enables it when the
 * context holds a tab record. The overrides of getTitle, getIcon and createComponent supply the
 * title, icon and component to the ComponentTabAction base, which is built with the session and
 * true. createComponent delegates to createSummaryView, which builds a SummaryPanel.
 */
package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.ak.telemetry.SummaryPanel;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataAccessors;
import com.alvero.snapshot2.SnapshotDatabase;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class SummaryTab extends ComponentTabAction {
    public SummaryTab(@NotNull SessionComponent session) {
        super(session, true);
        setText2("Summary{S}");
    }

    @Override
    public final void prepare(@NotNull DataContext context) {
        setEnabled(DataAccessors.findTabRecord(context) != null);
    }

    @Override
    @NotNull
    protected final String getTitle() {
        return "Summary";
    }

    @NotNull
    protected final SummaryPanel createSummaryView(@NotNull SnapshotDatabase record) {
        // context is an inherited member, not a DataContext parameter; getIcon reads its icons
        // from the same member.
        return new SummaryPanel(context, record);
    }

    @Override
    @NotNull
    protected JComponent createComponent(@NotNull SnapshotDatabase record) {
        return createSummaryView(record);
    }

    @Override
    @NotNull
    public Icon getIcon() {
        return context.getIcons().summaryIcon;
    }
}
