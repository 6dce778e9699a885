/*
 * Keeps one flat table from renamed names to original names, with no class scope, and answers
 * lookups using the queried name itself as the fallback.
 */
package com.alvero.obfuscator;

import com.alvero.util.ObjectUtil;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public final class NameMappings {
    private @NotNull final HashMap<String, String> mappings =
            new HashMap<>();

    public @NotNull String mapName(@NotNull String obfuscated) {
        if (obfuscated == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // The queried name is handed to ObjectUtil.orDefault as the default, for names that have
        // no entry.
        String result = ObjectUtil.orDefault(mappings.get(obfuscated), obfuscated);
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result;
    }

    public void addMapping(@NotNull String originalName, @NotNull String obfuscatedName) {
        if (originalName == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (obfuscatedName == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        // Keyed by the renamed name, which is the second argument; adding the same renamed name
        // again overwrites the earlier original.
        mappings.put(obfuscatedName, originalName);
    }
}
