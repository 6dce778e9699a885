/*
 * Tab action that opens the threads view of a snapshot database. prepare enables it when the
 * context holds a tab record. The overrides of getTitle, getIcon and createComponent supply the
 * title, icon and component to the ComponentTabAction base, which is built with the session and
 * true. createComponent delegates to createThreadsView, which builds a ThreadsPanel.
 */
package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.ak.telemetry.ThreadsPanel;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataAccessors;
import com.alvero.snapshot2.SnapshotDatabase;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class ThreadsTab extends ComponentTabAction {
   public ThreadsTab(@NotNull SessionComponent session) {
      super(session, true);
      setText2("Threads{T}");
   }

   @Override
   public final void prepare(@NotNull DataContext context) {
      setEnabled(DataAccessors.findTabRecord(context) != null);
   }

   @Override
   @NotNull
   protected final String getTitle() {
      return "Threads";
   }

   @NotNull
   protected final ThreadsPanel createThreadsView(@NotNull SnapshotDatabase record) {
      // context is an inherited member, not a DataContext parameter; getIcon reads its icons from
      // the same member.
      return new ThreadsPanel(context, record);
   }

   @Override
   @NotNull
   protected JComponent createComponent(@NotNull SnapshotDatabase record) {
      return createThreadsView(record);
   }

   @Override
   @NotNull
   public Icon getIcon() {
      return context.getIcons().threadsIcon;
   }
}
