package com.alvero.api;

/**
 * The obfuscators whose mapping files the snapshot API reads.
 */
public enum ObfuscatorType {
  NONE,
  ALLATORI,
  MCP,
  PROGUARD,
  RETRO_GUARD,
  YGUARD,
  ZELIX_KLASSMASTER
}
