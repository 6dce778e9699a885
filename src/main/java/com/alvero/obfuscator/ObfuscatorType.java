/*
 * Lists the supported mapping formats, each with a short identifier used for lookups and a name
 * used for display. fromId turns a stored identifier back into its constant.
 */
package com.alvero.obfuscator;

import com.alvero.util.UnexpectedTypeException;

import org.jetbrains.annotations.NotNull;

public enum ObfuscatorType {

  NONE("none", "None"),
  ALLATORI("allatori", "Allatori"),
  DOTFUSCATOR("dotfuscator", "Dotfuscator"),
  MCP("mcp", "MCP Mapping (ZIP)"),
  PROGUARD("proguard", "ProGuard"),
  RETRO_GUARD("rg", "Retro Guard"),
  YGUARD("yguard", "yGuard"),
  ZKM("zkm", "Zelix KlassMaster");

  @NotNull
  private final String identifier;
  @NotNull
  private final String myName;

  @SuppressWarnings({"ConstantConditions"})
  private ObfuscatorType(@NotNull String identifier, @NotNull String myName) {
    this.identifier = identifier;
    this.myName = myName;
  }

  @NotNull
  public String getId() {
    String id = identifier;
    if (id == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return id;
  }

  @NotNull
  public String getName() {
    String myName = this.myName;
    if (myName == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return myName;
  }

  @Override
  @NotNull
  public String toString() {
    // Enum hashCode is identity-based, so the hex part can differ between runs; only the display
    // name is stable.
    String result = "DeobfuscatorType@" + Integer.toHexString(hashCode()) + '{' + myName + '}';
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  public static ObfuscatorType fromId(String id) {
    // Linear search over all constants by identifier; for example, fromId("rg") gives RETRO_GUARD.
    // An unknown or null id matches none and raises UnexpectedTypeException.
    for (ObfuscatorType eachType : values()) {
      if (eachType.getId().equals(id)) {
        ObfuscatorType type = eachType;
        if (type == null) {
          throw new IllegalStateException("Method must not return null");
        }
        return type;
      }
    }
    throw new UnexpectedTypeException(id);
  }

}
