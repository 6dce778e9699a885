package com.alvero.ui.dialogs;

import com.alvero.i.b.query.Filter;
import com.alvero.settings.SettingsRegistry;
import com.alvero.settings.StringSetting;
import com.alvero.ui.ObjectSetRegistry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The two ends of a paths search. The predefined sets chosen last are kept per action in the
 * settings, by set name.
 */
public final class FindPathsRequest {
  private final @NotNull SettingsRegistry settings;
  private final @NotNull ObjectSetRegistry sets;
  public @Nullable Filter source;
  public @Nullable Filter target;

  public FindPathsRequest(@NotNull SettingsRegistry settings, @NotNull ObjectSetRegistry sets) {
    this.settings = settings;
    this.sets = sets;
  }

  /**
   * Takes the sets remembered for the action, as far as they are still defined.
   */
  public void rememberFor(@NotNull String actionKey) {
    source = find(new StringSetting(settings, actionKey + ".source").getValue());
    target = find(new StringSetting(settings, actionKey + ".target").getValue());
  }

  /**
   * Keeps the sets of this request for the next search of the action.
   */
  public void recallFor(@NotNull String actionKey) {
    new StringSetting(settings, actionKey + ".source").setValue(source != null ? source.getName() : null);
    new StringSetting(settings, actionKey + ".target").setValue(target != null ? target.getName() : null);
  }

  private @Nullable Filter find(@NotNull String name) {
    return name.isEmpty() ? null : sets.findSet(name);
  }
}
