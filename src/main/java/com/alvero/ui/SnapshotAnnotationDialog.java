/*
 * Loads the annotation stored in a snapshot file into a text area and, on OK, writes the trimmed
 * text back, refreshes the catalog and closes. A failed write is rethrown as ProfilerException
 * before the refresh and super.onOk, so nothing further happens.
 */
package com.alvero.ui;

import com.alvero.snapshot.SnapshotCatalog;
import com.alvero.snapshot2.SnapshotAnnotations;
import com.alvero.util.ProfilerException;
import com.alvero.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;

/**
 * Shows and edits the annotation kept in a snapshot file.
 */
public final class SnapshotAnnotationDialog extends PageDialog {
  @NotNull
  private final SnapshotCatalog catalog;
  @NotNull
  private final File file;
  @NotNull
  private final JTextArea textArea = SwingUtils.createTextArea(12, 60);

  public SnapshotAnnotationDialog(@NotNull SnapshotCatalog catalog, @NotNull File file) {
    this.catalog = catalog;
    this.file = file;
    // A file without an annotation opens with an empty text area.
    textArea.setText(StringUtils.nullToEmpty(SnapshotAnnotations.readAnnotation(file)));
    JScrollPane scrollPane = new JScrollPane(textArea);
    scrollPane.setPreferredSize(new Dimension(Spacing.scale(60), Spacing.scale(20)));
    setLayout(new BorderLayout());
    add(scrollPane, BorderLayout.CENTER);
    setInitialFocus(textArea);
    setDefaultButtons();
  }

  public void open() {
    showDialog("Snapshot Annotation - " + file.getName());
  }

  @Override
  public void onOk() {
    try {
      // Trimmed, so text made only of whitespace is saved as an empty annotation.
      SnapshotAnnotations.writeAnnotation(file, textArea.getText().trim());
    }
    catch (IOException e) {
      throw new ProfilerException("Cannot save the annotation: " + e.getMessage());
    }
    // Refreshed only after the write succeeded, so the catalog can pick up the new annotation.
    catalog.refresh();
    super.onOk();
  }
}
