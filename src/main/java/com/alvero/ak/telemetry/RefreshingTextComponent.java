/*
 * A label row whose text a subclass computes through computeText. The text is computed once at
 * construction and again whenever the database's RecordUpdater fires, and getFullText returns it
 * even when the row shows only a placeholder.
 */
package com.alvero.ak.telemetry;

import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.ui.LabelComponent;
import com.alvero.ui.PathListPanel;
import com.alvero.dbrefresh.RecordUpdater;
import com.alvero.dbrefresh.UpdateReason;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class RefreshingTextComponent extends LabelComponent {
  private String fullText;

  public RefreshingTextComponent(@NotNull SnapshotDatabase profileDb, @NotNull String columnName,
                                 @NotNull PathListPanel.SplitMode splitMode) {
    super(columnName, splitMode);
    // Runs before the updater is registered, so the row has text at once.
    update();
    new RecordUpdater<ThreadSnapshot>(profileDb, this) {
      @Override
      protected void performUpdate(@NotNull final Set<? extends UpdateReason> reason) {
        update();
      }
    };
  }

  private void update() {
    fullText = computeText();
    // When showInline is false, the row shows "Click to view" while fullText keeps the computed
    // text for getFullText.
    setText(showInline() ? fullText : "Click to view");
  }

  /**
   * Whether the row shows the text itself; otherwise only a click shows it.
   */
  protected boolean showInline() {
    return true;
  }

  @Override
  protected String getFullText() {
    return fullText;
  }

  @NotNull
  protected abstract String computeText();
}
