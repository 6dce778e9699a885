package com.alvero.util;

/**
 * A mnemonic: the key code to press and the index of the character to underline.
 */
public final class MnemonicKey {
  private final int keyCode;
  private final int index;

  public MnemonicKey(final int keyCode, final int index) {
    this.keyCode = keyCode;
    this.index = index;
  }

  public int getKeyCode() {
    return keyCode;
  }

  public int getMnemonicKey() {
    return keyCode;
  }

  public int getIndex() {
    return index;
  }

  public int getMnemonicIndex() {
    return index;
  }
}
