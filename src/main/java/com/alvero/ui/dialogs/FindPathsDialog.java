package com.alvero.ui.dialogs;

import com.alvero.i.b.query.Filter;
import com.alvero.ui.PageDialog;
import com.alvero.util.ProfilerException;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks for the two ends of a paths search. Subclasses give the panel that chooses them and keep
 * source and target up to date.
 */
public abstract class FindPathsDialog extends PageDialog {
  protected @Nullable Filter source;
  protected @Nullable Filter target;

  protected abstract JPanel createPanel();

  public void loadRequest(@NotNull FindPathsRequest request) {
    source = request.source;
    target = request.target;
  }

  public void storeRequest(@NotNull FindPathsRequest request) {
    request.source = source;
    request.target = target;
  }

  @Override
  public @NotNull PageDialog showDialog(@NotNull String title) {
    removeAll();
    add(createPanel(), BorderLayout.CENTER);
    return super.showDialog(title);
  }

  @Override
  public void onOk() {
    if (source == null) throw new ProfilerException("Choose the set the paths start from");
    if (target == null) throw new ProfilerException("Choose the set the paths lead to");
    super.onOk();
  }
}
