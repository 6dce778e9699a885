/*
 * Parses a label of the form "text{c}" into display text and an optional mnemonic key. parse
 * splits off the trailing braces, finds the first occurrence of c in the text to give both a key
 * code and a character index, and drops the mnemonic when the environment disables mnemonics.
 */
package com.alvero.util;

import java.awt.event.KeyEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MnemonicText {
  @NotNull
  private final String text;
  @Nullable
  private final MnemonicKey mnemonic;

  public MnemonicText(@NotNull final String text, @Nullable final MnemonicKey mnemonic) {
    this.text = text;
    this.mnemonic = mnemonic;
  }

  @NotNull
  public static MnemonicText parse(@NotNull final String textAndMnemonic) {
    // Without a trailing brace the whole string is the text and there is no mnemonic.
    if (!textAndMnemonic.endsWith("}")) return new MnemonicText(textAndMnemonic, null);
    // lastIndexOf keeps braces earlier in the label as part of the text.
    final int mnemonicSuffixStart = textAndMnemonic.lastIndexOf("{");
    if (mnemonicSuffixStart < 0) throw new UnexpectedTypeException("Cannot parse; textAndMnemonic=" + textAndMnemonic);
    final String labelText = textAndMnemonic.substring(0, mnemonicSuffixStart);
    final String mnemonicText = textAndMnemonic.substring(mnemonicSuffixStart + 1, textAndMnemonic.length() - 1);
    final int length = mnemonicText.length();
    if (length == 1) {
      // Takes the first occurrence and is case-sensitive: "Delete from Disk{D}" gives index 0,
      // while "Save{s}" throws because "Save" has no lowercase s.
      final int keyChar = labelText.indexOf(mnemonicText.charAt(0));
      if (keyChar < 0) throw new UnexpectedTypeException("Cannot find mnemonic; textAndMnemonic=" + textAndMnemonic);
      // The key code comes from the character as it appears in the label, not from the text inside
      // the braces.
      final int keyCode = KeyEvent.getExtendedKeyCodeForChar(labelText.charAt(keyChar));
      final MnemonicKey mnemonic = Environment.getInstance().isMnemonicDisabled() ? null : new MnemonicKey(keyCode, keyChar);
      return new MnemonicText(labelText, mnemonic);
    }
    // "Open{}" gives text "Open" with no mnemonic; two or more characters inside the braces throw.
    if (length == 0) return new MnemonicText(labelText, null);
    throw new UnexpectedTypeException("Wrong mnemonic; textAndMnemonic=" + textAndMnemonic);
  }

  @NotNull
  public String getText() {
    final String result = text;
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  @Nullable
  public MnemonicKey getMnemonic() {
    return mnemonic;
  }
}
