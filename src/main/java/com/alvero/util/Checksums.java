/*
 * Hashes a file's content with SHA-256 as hex text, reading it in 64 KiB blocks so that a large
 * file is never held in memory whole.
 */
package com.alvero.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jetbrains.annotations.NotNull;

public final class Checksums {
  private Checksums() {
  }

  /**
   * The SHA-256 of the file's content as lower-case hex, as a ".sha256" file gives it.
   */
  @NotNull
  public static String compute(@NotNull final File file) throws IOException, NoSuchAlgorithmException {
    final MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream in = Files.newInputStream(file.toPath())) {
      final byte[] buffer = new byte[65536];
      // The loop ends when read returns -1 at end of stream.
      for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
    }
    final StringBuilder sb = new StringBuilder();
    // b & 0xFF turns a negative byte such as -1 into 255 before it is formatted.
    for (byte b : digest.digest()) sb.append(StringUtils.toHex(b & 0xFF, 2));
    return sb.toString();
  }
}
