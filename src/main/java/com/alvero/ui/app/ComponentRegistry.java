package com.alvero.ui.app;

import com.alvero.ui.frame.ConfigEditor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The open frames of the session, which a theme change updates.
 */
public final class ComponentRegistry {
  @NotNull
  private final ArrayList<ConfigEditor> editors = new ArrayList<>();

  public void register(@NotNull ConfigEditor editor) {
    editors.add(editor);
  }

  public void unregister(@NotNull ConfigEditor editor) {
    editors.remove(editor);
  }

  /**
   * A copy, so a frame may register or unregister while the caller iterates.
   */
  @NotNull
  public List<ConfigEditor> getEditors() {
    return new ArrayList<>(editors);
  }
}
