package com.alvero.aa.error;

/**
 * What failed on the remote host: the SSH login, finding a Java to run the helper with, or the
 * helper itself.
 */
public enum ErrorOrigin {
  SSH,
  JAVA,
  HELPER
}
