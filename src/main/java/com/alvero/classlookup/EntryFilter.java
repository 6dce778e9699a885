package com.alvero.classlookup;

import java.util.regex.Matcher;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Finds the entries a lookup dialog lists for the entered text.
 */
public interface EntryFilter {
  /**
   * The matching entries, best first. The matcher is built from the entered text.
   */
  @NotNull
  Object[] findMatchesAsObjects(@NotNull Matcher matcher, @NotNull String query, JPanel options);

  /**
   * Whether the entry is selected when the list is shown.
   */
  boolean accepts(@NotNull Object entry);
}
