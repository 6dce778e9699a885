package com.alvero.classlookup;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the entry chosen in a lookup dialog, with the dialog's options panel.
 */
public interface EntrySource<T> {
  void entrySelected(JPanel options, @NotNull T entry);
}
