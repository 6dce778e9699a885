package com.alvero.youmonitor.repository;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * A local file of a mirrored repository that the server no longer has.
 */
final class DeleteEntry {
  @NotNull
  final File file;

  DeleteEntry(@NotNull File file) {
    this.file = file;
  }
}
