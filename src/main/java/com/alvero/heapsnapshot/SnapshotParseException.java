/*
 * Reports malformed snapshot content. Because it extends IOException, it passes through the
 * loader's IOException signature.
 */
package com.alvero.heapsnapshot;

import java.io.IOException;

final class SnapshotParseException extends IOException {
  public SnapshotParseException(String message) {
    super(message);
  }
}
