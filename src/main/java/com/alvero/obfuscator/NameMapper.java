/*
 * Maps a raw name, within an optional context, to another name or null.
 */
package com.alvero.obfuscator;

import org.jetbrains.annotations.Nullable;

public interface NameMapper {
  @Nullable
  String lookup(@Nullable String rawName, @Nullable String context);
}
