/*
 * Shows a waiting message until a RecordUpdater on the snapshot database reports its first update,
 * then replaces the message with the component from the supplier.
 */
package com.alvero.ui;

import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.dbrefresh.RecordUpdater;
import com.alvero.dbrefresh.UpdateReason;

import java.awt.BorderLayout;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

public class LazyContentPanel extends JPanel {
  public LazyContentPanel(@NotNull SnapshotDatabase db,
                          @NotNull String waitingMessage,
                          @NotNull Supplier<JComponent> content) {
    super(new BorderLayout());

    final JPanel target = SwingUtils.createMessagePanel(waitingMessage);
    add(target, BorderLayout.CENTER);

    new RecordUpdater<ThreadSnapshot>(db, target) {
      boolean scheduled = false;

      @Override
      protected void performUpdate(@NotNull Set<? extends UpdateReason> reasons) {
        if (scheduled) {
          return;
        }
        // The flag makes the swap happen once: later updates return early, so content.get is
        // called at most once.
        scheduled = true;
        // The replacement is posted to the event dispatch thread, where Swing component changes
        // belong.
        SwingUtilities.invokeLater(() -> {
          LazyContentPanel.this.removeAll();
          LazyContentPanel.this.add(content.get(), BorderLayout.CENTER);
          // revalidate lays out the new child and repaint draws it.
          LazyContentPanel.this.revalidate();
          LazyContentPanel.this.repaint();
        });
      }
    };
  }
}
